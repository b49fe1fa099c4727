/*
 * Callback that fills one cell's TextView for a row's data item, keyed by column id.
 */
package br.com.tornebex.mirae.views;

import android.widget.TextView;

public interface TableColumnRowUpdater<T> {
    public void updateColumnRow(int columnId, TextView textView, T object);
}
