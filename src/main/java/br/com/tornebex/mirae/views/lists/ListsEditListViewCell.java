/*
 * Shows one row of the edit list: a stock code with a minus button, a remove button and a drag
 * handle. Tapping minus toggles the remove button and the handle between shown and hidden. Tapping
 * remove passes the row's code to the listener set by the owning adapter. setStockCode puts the
 * row back into its state with the handle shown and remove hidden, which matters when a row is
 * recycled for another code.
 */
package br.com.tornebex.mirae.views.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;

public class ListsEditListViewCell extends FrameLayout implements View.OnClickListener {
    
    private Button minusButton;
    private Button removeButton;
    private View handle;
    private String stockCode;

    private OnRemoveClickListener onRemoveClickListener;
    
    public ListsEditListViewCell(Context context, AttributeSet attrs) {
	super(context, attrs);
	LayoutInflater.from(context).inflate(R.layout.view_lists_edit_cell, this, true);
	this.minusButton = (Button) findViewById(R.id.minus_button);
	this.minusButton.setOnClickListener(this);
	this.removeButton = (Button) findViewById(R.id.remove_button);
	this.removeButton.setOnClickListener(this);
	this.handle = findViewById(R.id.handle);
    }
    
    public void setStockCode(String stockCode) {
	this.stockCode = stockCode;
	((TextView) findViewById(R.id.textview)).setText(stockCode);
        // Without this reset, a recycled row left showing remove would carry that state over to a
        // different code.
        this.removeButton.setVisibility(View.GONE);
        this.handle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
	switch (view.getId()) {
	case R.id.minus_button:
	    // The two views toggle independently. Starting from the reset state (remove hidden, handle
	    // shown), exactly one of them is visible at a time.
	    this.removeButton.setVisibility(removeButton.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	    handle.setVisibility(handle.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	    break;
	case R.id.remove_button:
	    // With no listener set, the remove tap is ignored.
	    if (getOnRemoveClickListener() != null) {
		getOnRemoveClickListener().onRemoveClick(this.stockCode);
	    }
	    break;
	}
	
    }

    public OnRemoveClickListener getOnRemoveClickListener() {
        return onRemoveClickListener;
    }

    public void setOnRemoveClickListener(OnRemoveClickListener onRemoveClickListener) {
        this.onRemoveClickListener = onRemoveClickListener;
    }
    
    
    public interface OnRemoveClickListener {
	public void onRemoveClick(String stockCode);
    }
}
