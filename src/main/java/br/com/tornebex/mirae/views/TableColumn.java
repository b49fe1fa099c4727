/*
 * Plain holder for one table column's header text, view id, bold flag and pixel sizes, read by
 * TableColumnAdapter when it builds headers and rows.
 */
package br.com.tornebex.mirae.views;

import br.com.tornebex.util.UnitUtils;

public class TableColumn {
    public String title;
    public int id;
    public boolean bold;
    /**
     * Pixels, or -1 to make the column take a share of the leftover width.
     */
    public int width;
    public int height;

    public TableColumn() {
    }

    public TableColumn(String title, int id, boolean bold, int width) {
        this.title = title;
        this.id = id;
        this.bold = bold;
        this.width = width;
        this.height = UnitUtils.dipToPx(TableColumnAdapter.ROW_HEIGHT);
    }

    public TableColumn(String title, int id, boolean bold, int width, int height) {
        this.title = title;
        this.id = id;
        this.bold = bold;
        this.width = width;
        this.height = height;
    }
}
