/*
 * Modal balloon shown next to a tapped view, displaying a stock's quote and offering actions that
 * go back to the caller as an Intent result. Callers start it with startWithOrder or
 * startWithQuote, which pass the tapped view's window rectangle plus either an order or a quote.
 * onResume reads these, picks the matching control set, requests a fresh quote and positions the
 * balloon after the first layout pass. Quote answers update the info panel until a non-real-time
 * quote arrives. finish() stops listening and requests best offers again for the stock that was
 * current before the modal opened.
 */
package br.com.tornebex.mirae.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.StockOrderAnswer;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.ModalActivity;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.util.Helper;
import br.com.tornebex.util.UnitUtils;

public class StockTapActivity extends ModalActivity implements HomeBrokerDataComponent, HomeBrokerAnswerListener {

	/**
	 * Callers match this code in onActivityResult; results carry EXTRA_KEY_STOCK or
	 * EXTRA_KEY_ORDER together with EXTRA_KEY_RETURN_ACTION.
	 */
	public static final int			REQUEST_CODE			= 364;
	public static final String		EXTRA_KEY_TARGET_RECT	= "LOCATION";
	public static final String		EXTRA_KEY_ORDER			= "ORDER";
	public static final String		EXTRA_KEY_QUOTE			= "QUOTE";
	public static final String		EXTRA_KEY_STOCK			= "STOCK";
	public static final String		EXTRA_KEY_RETURN_ACTION	= "RETURN_ACTION";

	private static final int		FRAME_BORDER			= 10;
	/**
	 * The value is in dp, converted with UnitUtils.dipToPx. It is how far the balloon overlaps the
	 * tapped view, and also the margin kept above root's bottom edge.
	 */
	private static final int		BALLOON_INSET			= 10;

	public static enum ReturnAction {
		ShowBestOffers, ShowBuy, ShowSell, ShowCancel, ShowEdit
	}

	private RelativeLayout			root;
	private LinearLayout			balloon;
	private StockInfoPanel			stockInfo;
	private String					originalStockKey;
	/**
	 * Holds the tapped view's left and top in window coordinates, then its width and height, as
	 * built by the start methods.
	 */
	private int[]					rect;
	private int						offsetX;
	private StockOrderAnswer		order;
	private StockQuote				quote;

	public static void startWithOrder(Activity activity, View viewInTheFrame, StockOrderAnswer order) {
		// getLocationInWindow fills only indices 0 and 1, so width and height go into 2 and 3 to
		// complete the rectangle that updatePosition reads.
		int[] rect = new int[4];
		viewInTheFrame.getLocationInWindow(rect);
		rect[2] = viewInTheFrame.getWidth();
		rect[3] = viewInTheFrame.getHeight();

		MainActivity.getInstance().setShowingModal(true);

		Intent intent = new Intent(activity.getApplicationContext(), StockTapActivity.class);
		intent.putExtra(EXTRA_KEY_TARGET_RECT, rect);
		intent.putExtra(EXTRA_KEY_ORDER, order);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public static void startWithQuote(Activity activity, View viewInTheFrame, StockQuote quote) {
		int[] rect = new int[4];
		viewInTheFrame.getLocationInWindow(rect);
		rect[2] = viewInTheFrame.getWidth();
		rect[3] = viewInTheFrame.getHeight();

		MainActivity.getInstance().setShowingModal(true);

		Intent intent = new Intent(activity.getApplicationContext(), StockTapActivity.class);
		intent.putExtra(EXTRA_KEY_TARGET_RECT, rect);
		intent.putExtra(EXTRA_KEY_QUOTE, quote);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_stock_tap);

		this.root = (RelativeLayout) findViewById(R.id.root);
		this.balloon = (LinearLayout) findViewById(R.id.balloon);
		this.stockInfo = (StockInfoPanel) findViewById(R.id.stock_info);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// State is rebuilt from the launching intent on every resume, so coming back to this
		// activity redraws from the same extras.
		offsetX = 0;
		originalStockKey = null;

		order = null;
		quote = null;

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			cancel();
		} else {
			rect = extras.getIntArray(EXTRA_KEY_TARGET_RECT);
			// Without a full four-value rectangle the balloon cannot be placed, so the modal
			// cancels.
			if (rect == null || rect.length < 4) {
				cancel();
			} else {
				stockInfo.clear();

				// An order extra takes precedence. Otherwise the quote extra is assumed, shown at
				// once and refreshed by requestData.
				if (extras.containsKey(EXTRA_KEY_ORDER)) {
					order = extras.getParcelable(EXTRA_KEY_ORDER);
					setControlsVisible(R.id.offer_controls);
					ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
					cancelButton.setEnabled(order.isCancelable());
					// Disabled buttons are drawn at alpha 122 out of 255.
					cancelButton.setAlpha(cancelButton.isEnabled() ? 255 : 122);
					ImageButton editButton = (ImageButton) findViewById(R.id.edit_button);
					editButton.setEnabled(order.isEditable());
					editButton.setAlpha(editButton.isEnabled() ? 255 : 122);
				} else {
					quote = extras.getParcelable(EXTRA_KEY_QUOTE);
					setControlsVisible(R.id.stock_controls);
					stockInfo.setStockQuote(quote);
				}

				// The current stock is saved so that restoreOriginalStockUpdates can request its
				// best offers again after this modal's quote request.
				originalStockKey = HomeBrokerBusiness.getInstance(this).getCurrentStockKey();

				addListeners();
				requestData();

				// The balloon's height is not known until layout, so positioning waits for a
				// global layout pass and then unregisters to run once.
				ViewTreeObserver vto = balloon.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver vto = root.getViewTreeObserver();
						vto.removeGlobalOnLayoutListener(this);
						updatePosition();
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		removeListeners();
	}

	@Override
	public void finish() {
		// restoreOriginalStockUpdates clears originalStockKey. If answerReceived has already
		// restored it, this call sends no second request.
		removeListeners();
		restoreOriginalStockUpdates();
		super.finish();
	}

	public void cancel(View view) {
		cancel();
	}

	private String stockKey() {
		// The order takes precedence over the quote; the result is null when neither was supplied,
		// and then requestData sends nothing.
		return order != null ? order.stock : quote != null ? quote.key : null;
	}

	private void restoreOriginalStockUpdates() {
		if (originalStockKey != null && originalStockKey.length() > 0) {
			HomeBrokerBusiness.getInstance(this).getStockBestOffers(originalStockKey);
			originalStockKey = null;
		}
	}

	/**
	 * Best offers return the stock of either the order or the quote, while buy and sell return
	 * only a quote's key; cancel and edit return the order itself.
	 */
	public void showBestOffers(View view) {
		Intent returnIntent = new Intent();
		if (order != null) {
			returnIntent.putExtra(EXTRA_KEY_STOCK, order.stock);
		} else if (quote != null) {
			returnIntent.putExtra(EXTRA_KEY_STOCK, quote.key);
		}
		returnIntent.putExtra(EXTRA_KEY_RETURN_ACTION, ReturnAction.ShowBestOffers);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public void showBuy(View view) {
		Intent returnIntent = new Intent();
		if (quote != null) {
			returnIntent.putExtra(EXTRA_KEY_STOCK, quote.key);
		}
		returnIntent.putExtra(EXTRA_KEY_RETURN_ACTION, ReturnAction.ShowBuy);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public void showSell(View view) {
		Intent returnIntent = new Intent();
		if (quote != null) {
			returnIntent.putExtra(EXTRA_KEY_STOCK, quote.key);
		}
		returnIntent.putExtra(EXTRA_KEY_RETURN_ACTION, ReturnAction.ShowSell);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public void showCancel(View view) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(EXTRA_KEY_ORDER, order);
		returnIntent.putExtra(EXTRA_KEY_RETURN_ACTION, ReturnAction.ShowCancel);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public void showEdit(View view) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(EXTRA_KEY_ORDER, order);
		returnIntent.putExtra(EXTRA_KEY_RETURN_ACTION, ReturnAction.ShowEdit);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void setControlsVisible(int visibleControlsId) {
		// The requested group is shown and the other is set to GONE, so it takes no space in the
		// balloon.
		findViewById(R.id.stock_controls).setVisibility(R.id.stock_controls == visibleControlsId ? View.VISIBLE : View.GONE);
		findViewById(R.id.offer_controls).setVisibility(R.id.offer_controls == visibleControlsId ? View.VISIBLE : View.GONE);
	}

	private void updatePosition() {
		int offsetY;
		// Below the view, the balloon's top sits BALLOON_INSET above the view's bottom edge. Above
		// the view, its bottom sits BALLOON_INSET below the view's top edge and the flipped
		// background is used.
		if (ballonFitsBelow()) {
			offsetY = rect[3] - UnitUtils.dipToPx(BALLOON_INSET);
			balloon.setBackgroundResource(R.drawable.bg_stocktapview);
		} else {
			offsetY = UnitUtils.dipToPx(BALLOON_INSET) - balloon.getHeight();
			balloon.setBackgroundResource(R.drawable.bg_stocktapview_flipped);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(balloon.getWidth(), balloon.getHeight());
		// Only on larger screens is the balloon lined up with the tapped view horizontally;
		// otherwise it is pinned to root's left edge.
		if (Helper.isScreenLayoutSizeBiggerThanLarge(this)) {
			params.leftMargin = rect[0] + offsetX;
		} else {
			params.leftMargin = 0;
		}
		// rect is in window coordinates, so the status bar height is subtracted to get a margin
		// within root; for example, top 300, status bar 50 and offsetY 70 give a topMargin of 320.
		params.topMargin = rect[1] - Helper.getStatusBarHeight(this) + offsetY;

		root.updateViewLayout(balloon, params);
	}

	private boolean ballonFitsBelow() {
		// For example, with an inset of 10 px, a view at top 400 with height 80, a balloon height
		// of 300 and a root height of 1000 give 400+80+300-10 = 770, which is at most 990, so the
		// balloon goes below.
		return rect[1] + rect[3] + balloon.getHeight() - UnitUtils.dipToPx(BALLOON_INSET) <= root.getHeight()
				- UnitUtils.dipToPx(BALLOON_INSET);
	}

	@Override
	public void addListeners() {
		HomeBrokerBusiness.getInstance(this).addListener(Answer.Name.StockQuote, this);
	}

	@Override
	public void removeListeners() {
		HomeBrokerBusiness.getInstance(this).removeListener(this);
	}

	@Override
	public void requestData() {
		String stockKey = stockKey();
		if (stockKey != null) {
			HomeBrokerBusiness.getInstance(this).getStockQuote(stockKey);
		}
	}

	@Override
	public void answerReceived(Answer a) {
		// Only quotes for the stock shown here are applied, and other StockQuote answers are
		// ignored.
		if (a.name == Answer.Name.StockQuote && a.result == Answer.Result.Success) {
			StockQuoteAnswer answer = (StockQuoteAnswer) a;
			StockQuote quote = answer.quote;

			if ((order != null && order.stock.equals(quote.key)) || this.quote != null && this.quote.key.equals(quote.key)) {
				stockInfo.setStockQuote(quote);

				// A non-real-time quote is treated as final: listening stops and the original
				// stock's best offers are requested again.
				if (!quote.isRealTimeUpdate()) {
					removeListeners();
					restoreOriginalStockUpdates();
				}
			}
		}
	}

}
