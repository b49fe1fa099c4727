/*
 * Provides an editing panel for one group of stock codes: a title field that accepts only
 * alphanumeric text up to 12 characters, and a list of codes that can be reordered by dragging.
 * setGroup copies the group's stock keys into a shared Vector. The adapter, the drop listener, the
 * remove callback and addStockCode all read or change that Vector, and each change is followed by
 * notifyDataSetChanged so the list redraws. The edit button enables and focuses the title field,
 * and losing focus disables it again.
 */
package br.com.tornebex.mirae.views.lists;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.GroupAnswer;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.text.AlphaNumericInputFilter;

import com.commonsware.cwac.tlv.TouchListView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

public class ListsEditListView extends FrameLayout {
    private static final int TITLE_MAX_LENGTH = 12;
    private GroupAnswer group;
    /**
     * Working copy of the codes in display order. getEditedGroupStockCodes returns this same
     * object, so callers also see any later edits.
     */
    private Vector<String> stockCodes = new Vector<String>();
    private EditText titleEditText;
    private TouchListView listView;

    public ListsEditListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_lists_edit, this, true);
        findViewById(R.id.edit_title_button).setOnClickListener(
                new EditTitleOnClickListener());
        this.titleEditText = (EditText) findViewById(R.id.title_edittext);
        this.titleEditText.setFilters(new InputFilter[] { new AlphaNumericInputFilter(), new InputFilter.LengthFilter(TITLE_MAX_LENGTH)});
        this.titleEditText.setOnFocusChangeListener(new EditTileOnFocusChangeListener());
        this.listView = (TouchListView) findViewById(R.id.list_view);
        this.listView.setAdapter(new StockCodesAdapter());
        this.listView.setDropListener(new StockCodeDropListener());
    }
    
    /**
     * Each call adds another watcher, so calling it twice mirrors the title into two views.
     */
    public void setTitleTextView(TextView titleTextView) {
        
        this.titleEditText.addTextChangedListener(new TitleTextChangedListener(titleTextView));
    }
    
    
    private class EditTitleOnClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Runs later through the view's message queue instead of inside the click. The cursor
            // is then placed after the last character.
            post(new Runnable() {
                public void run() {
                    titleEditText.setEnabled(true);
                    titleEditText.requestFocus();
                    titleEditText.setSelection(titleEditText.length());
                }
            });
         }
        
    }
    
    private class EditTileOnFocusChangeListener implements android.view.View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                titleEditText.setEnabled(false);
            }
        }
        
    }
    
    private class StockCodeDropListener implements TouchListView.DropListener {

	@Override
	public void drop(int from, int to) {
	    // Removing first shifts later items down, so to is an index into the shortened list. For
	    // example, with A,B,C, drop(0,2) removes A to leave B,C, then inserts it at 2 to give
	    // B,C,A.
	    String stockCode = stockCodes.remove(from);
	    stockCodes.insertElementAt(stockCode, to);
	    ((StockCodesAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
	
    }
    
    public void setGroup(GroupAnswer group) {
        this.group = group;
        // Clearing first replaces the previous codes instead of appending to them. A null group
        // throws when group.stocks is read.
        this.stockCodes.clear();
        for (StockQuote quote: group.stocks) {
            stockCodes.add(quote.key);
        }
        titleEditText.setText(group.groupName);
        ((StockCodesAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
    
    public String getGroupCode() {
        return group == null ? null : group.groupCode;
    }
    
    /**
     * Has an effect only when a group is already set; otherwise nothing happens. Resetting the
     * field's text discards any unsaved title edit.
     */
    public void setGroupCode(String groupCode, String groupName) {
        if (group != null) {
            group.groupCode = groupCode;
            group.groupName = groupName;
            titleEditText.setText(group.groupName);
        }
    }
    
    public String getEditedGroupName() {
        return titleEditText.getText().toString();
    }
    
    public List<String> getEditedGroupStockCodes() {
        return stockCodes;
    }
    
    private class StockCodesAdapter extends BaseAdapter implements ListsEditListViewCell.OnRemoveClickListener {

	@Override
	public int getCount() {
	    return stockCodes == null ? 0 : stockCodes.size();
	}

	@Override
	public Object getItem(int position) {
	    return stockCodes.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    
	    // Recycled rows are rebound here, and setStockCode resets their button and handle state.
	    ListsEditListViewCell cell = (ListsEditListViewCell) convertView;
	    if (cell == null) {
		cell = new ListsEditListViewCell(getContext(), null);
		cell.setOnRemoveClickListener(this);
	    }
	    cell.setStockCode(stockCodes.get(position));
	    return cell;
	}

	@Override
	public void onRemoveClick(String stockCode) {
	    // Removes the first element equal to stockCode, not the tapped position. For example, with
	    // A,B,A, tapping the third row removes the first A.
	    stockCodes.remove(stockCode);
	    notifyDataSetChanged();
	}
	
    }
    
    public EditText getTitleEditText() {
        return titleEditText;
    }

    private static class TitleTextChangedListener implements TextWatcher {
	
	/**
	 * A weak reference, so the watcher does not keep the title view alive; once it is collected,
	 * updates are skipped.
	 */
	private WeakReference<TextView> titleTextView;

	public TitleTextChangedListener(TextView titleTextView) {
	    this.titleTextView = new WeakReference<TextView>(titleTextView);
	}

	@Override
	public void afterTextChanged(Editable s) {
	    if (titleTextView.get() != null) {
		this.titleTextView.get().setText(s != null ? s.toString() : null);
	    }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	    
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {
	}
	
    }

    /**
     * Appends at the end without checking for duplicates.
     */
    public void addStockCode(String key) {
        stockCodes.add(key);
        ((StockCodesAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

}
