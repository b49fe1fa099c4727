/*
 * Supplies an AbsListView with table rows: each row is a horizontal LinearLayout holding one
 * TextView per TableColumn. buildHeader makes a matching header row with the same widths and 1px
 * gaps, so the columns line up. Rows are built once and then recycled. For each position, getView
 * finds every cell's TextView by its column id and passes it, together with the data item, to the
 * TableColumnRowUpdater, which fills in the text. setData and setUpdater both call
 * notifyDataSetChanged, so either can come first.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.util.UnitUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class TableColumnAdapter<T> extends BaseAdapter {

    /**
     * Header height in dips, passed through UnitUtils.dipToPx by the no-argument buildHeader;
     * ROW_HEIGHT is the default cell height that TableColumn uses.
     */
    public static final int HEADER_HEIGHT = 17; // dips
    public static final int ROW_HEIGHT = 26; // dips

    private List<TableColumn> columns;
    private List<T> data;
    private TableColumnRowUpdater<T> updater;
    private boolean isMatchParent;
    private LayoutInflater inflater;
    /**
     * Weak, so getContext returns null once the context has been collected.
     */
    private WeakReference<Context> context;
    private boolean lineClickEnabled = true;

    public TableColumnAdapter(Context context, List<TableColumn> columns, List<T> data) {
        this.context = new WeakReference<Context>(context);
        inflater = LayoutInflater.from(context);
        this.columns = columns;
        // Computed once, so changing a column's width after construction does not change the
        // header's width mode.
        isMatchParent = isSomeColumnMatchParent(columns);
        setData(data);
    }

    public Context getContext() {
        return context.get();
    }

    public int columnsWidth() {
        // Sums the raw widths, so each -1 column subtracts one: widths 100, -1 and 50 give 149.
        int value = 0;
        for (TableColumn column : columns) {
            value += column.width;
        }
        return value;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        // Update the data and notify the view.
        this.data = data;
        // A null list is allowed; getCount then reports 0.
        notifyDataSetChanged();
    }

    public LinearLayout buildHeader() {
        return buildHeader(UnitUtils.dipToPx(HEADER_HEIGHT));
    }

    public LinearLayout buildHeader(int height) {
        LinearLayout layout = new LinearLayout(getContext());

        // Equivalent to setting "layout_width" to "match_parent" or "wrap_content" via XML.
        if (isMatchParent) {
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        else {
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        }

        layout.setOrientation(LinearLayout.HORIZONTAL);

        boolean first = true;
        for (TableColumn column : columns) {
            // Only the TextView with table_column_header_text is added, so it must be the inflated
            // root, or addView throws because it already has a parent.
            TextView textView = (TextView) inflater.inflate(R.layout.view_table_column_header_text, null).findViewById(R.id.table_column_header_text);
            textView.setId(column.id);
            textView.setText(column.title);
            // A width of -1 becomes width 0 with weight 1, so flexible columns share what the
            // fixed ones leave: widths 100 and -1 in a 301px header, minus the 1px gap, give the
            // flexible column 200px.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(column.width == -1 ? 0 : column.width, height, column.width == -1 ? 1 : 0);
            if (!first) {
                // Separate the columns by adding a 1px margin before every column but the first.
                layoutParams.setMargins(1, 0, 0, 0);
            }
            layout.addView(textView, layoutParams);
            first = false;
        }

        return layout;
    }

    public void setUpdater(TableColumnRowUpdater<T> updater) {
        this.updater = updater;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getData() != null ? getData().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the data item; the item is getData().get(position).
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        // Cells are built only for a new row, so recycled rows keep the cells they were first
        // built with.
        if (convertView == null) {
            layout = new LinearLayout(getContext());

            boolean first = true;
            for (TableColumn column : columns) {
                TextView textView = (TextView) inflater.inflate(R.layout.view_table_column_text, null);
                // This id is how the update loop below finds the cell again, so column ids must
                // differ from each other within a row.
                textView.setId(column.id);
                textView.setGravity(Gravity.CENTER);
                if (column.bold) {
                    textView.setTypeface(null, Typeface.BOLD);
                }
                // Same width rule as the header, but each cell uses its column's own height.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(column.width == -1 ? 0 : column.width, column.height, column.width == -1 ? 1 : 0);
                if (!first) {
                    // Separate the columns by adding a 1px margin before every column but the first.
                    layoutParams.setMargins(1, 0, 0, 0);
                }
                layout.addView(textView, layoutParams);
                first = false;
            }

            // Equivalent to setting "layout_width" and "layout_height" to "match_parent" via XML.
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            convertView = layout;
        }
        else {
            layout = (LinearLayout) convertView;
        }

        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        // Call 'updater' to update the current row.
        if (updater != null) {
            // Only read when an updater is set; with no updater, new rows stay empty and recycled
            // rows keep the previous item's text.
            T obj = getData().get(position);
            for (TableColumn column : columns) {
                TextView textView = (TextView) convertView.findViewById(column.id);
                updater.updateColumnRow(column.id, textView, obj);
            }
        }

        return layout;
    }

    public void setLineClickEnabled(boolean lineClickEnabled) {
        this.lineClickEnabled = lineClickEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        // One setting for every row: false makes all rows unclickable.
        return lineClickEnabled;
    }

    private static boolean isSomeColumnMatchParent(List<TableColumn> columns) {
        for (TableColumn column : columns) {
            // -1 is the flexible-width marker that the layout parameter code also checks.
            if (column.width == -1) {
                return true;
            }
        }
        return false;
    }
}
