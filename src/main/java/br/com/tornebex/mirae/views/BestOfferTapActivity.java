/*
 * Shows a tapped value in a small panel laid over the view that was tapped, and lets the user
 * answer with Buy or Sell. startWithValue records the view's window position and size, flags
 * MainActivity as showing a modal, and starts this activity for a result. On resume the extras are
 * checked, and any missing one cancels the activity. Once layout has measured the panel,
 * updatePosition centers it over the recorded rectangle. Either button returns RESULT_OK with the
 * displayed value and a StockTapActivity.ReturnAction.
 */
package br.com.tornebex.mirae.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.util.ModalActivity;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.util.Helper;

public class BestOfferTapActivity extends ModalActivity {

	public static final String EXTRA_KEY_TARGET_RECT = "EXTRA_KEY_TARGET_RECT";
	public static final String EXTRA_KEY_VALUE = "EXTRA_KEY_VALUE";
	public static final String EXTRA_KEY_RETURN_ACTION = "RETURN_ACTION";
	/**
	 * The caller's onActivityResult matches on this code.
	 */
	public static final int REQUEST_CODE = 987;
	
	public static void startWithValue(Activity activity, View view, String value) {
		// Layout is {x, y, width, height}: getLocationInWindow fills slots 0 and 1, and the view
		// size goes into slots 2 and 3. For example, a view at (100, 300) that is 80x40 gives
		// {100, 300, 80, 40}.
		int[] rect = new int[4];
		view.getLocationInWindow(rect);
		rect[2] = view.getWidth();
		rect[3] = view.getHeight();
		MainActivity.getInstance().setShowingModal(true);
		Intent intent = new Intent(activity.getApplicationContext(), BestOfferTapActivity.class);
		intent.putExtra(EXTRA_KEY_TARGET_RECT, rect);
		intent.putExtra(EXTRA_KEY_VALUE, value);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private RelativeLayout root;
	private RelativeLayout tapView;
	private int[] rect;
	private TextView valueView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_best_offer_tap);
		
		root = (RelativeLayout) findViewById(R.id.root);
		tapView = (RelativeLayout) findViewById(R.id.tap_view);
		valueView = (TextView) findViewById(R.id.value_textview);
		
		ImageButton buyButton = (ImageButton) findViewById(R.id.bt_buy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// Returns the text as displayed, which is the value passed in through the extras.
				returnIntent.putExtra(EXTRA_KEY_VALUE, valueView.getText().toString());
				returnIntent.putExtra(EXTRA_KEY_RETURN_ACTION, StockTapActivity.ReturnAction.ShowBuy);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
		ImageButton sellButton = (ImageButton) findViewById(R.id.bt_sell);
		sellButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(EXTRA_KEY_VALUE, valueView.getText().toString());
				returnIntent.putExtra(EXTRA_KEY_RETURN_ACTION, StockTapActivity.ReturnAction.ShowSell);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// cancel() comes from ModalActivity; each missing or unusable extra below ends the
		// activity the same way.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			cancel();
		} else {
			rect = extras.getIntArray(EXTRA_KEY_TARGET_RECT);
			if (rect == null || rect.length < 2) {
				cancel();
			} else {
				String value = extras.getString(EXTRA_KEY_VALUE);
				if (value == null) {
					cancel();
				} else {
					valueView.setText(value);
					
					// Positioning must wait for a layout pass, because tapView reports a width and
					// height of 0 before it is measured.
					ViewTreeObserver vto = tapView.getViewTreeObserver(); 
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					    @Override 
					    public void onGlobalLayout() { 
					    	ViewTreeObserver vto = root.getViewTreeObserver(); 
					        // Unregisters after the first call, so the panel is placed once for
					        // each resume.
					        vto.removeGlobalOnLayoutListener(this);
					        updatePosition();
					    } 
					}); 
				}
			}
		}
	}

	/**
	 * The View parameter matches the click-handler signature; the view itself is not used.
	 */
	public void cancel(View view) {
		cancel();
	}
	
	private void updatePosition() {
		// Centers the panel on the target. With rect {100, 300, 80, 40}, a 200x120 panel and a 50
		// px status bar: left = 100 + (80 - 200) / 2 = 40, and top = 300 - 50 + (40 - 120) / 2 =
		// 210. The status bar height is subtracted from the window y.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tapView.getWidth(), tapView.getHeight());
		params.leftMargin = rect[0] + (rect[2] - tapView.getWidth()) / 2;
		params.topMargin = rect[1] - Helper.getStatusBarHeight(this) + (rect[3] - tapView.getHeight()) / 2;
		root.updateViewLayout(tapView, params);
	}
	
}
