/*
 * Inflates a layout holding four ViewsPanel children and forwards each child's tab-selected, edit
 * and refresh callbacks to one FourViewsPanelListener, tagged with the panel that raised them.
 * Each child gets its own ViewsPanelListener that remembers its panel, so the outer listener can
 * tell the four quadrants apart by the sender argument. The outer listener is read through
 * getListener() when an event fires, so it may be set or replaced after construction, and events
 * are dropped while it is null.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import br.com.tornebex.mirae.R;

public class FourViewsPanelView extends LinearLayout {

	private FourViewsPanelListener	listener;
	private ViewsPanel				topLeftViewsPanel;
	private ViewsPanel				topRightViewsPanel;
	private ViewsPanel				bottomLeftViewsPanel;
	private ViewsPanel				bottomRightViewsPanel;

	public FourViewsPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attaching the inflated layout to this view (attachToRoot true) lets the findViewById
		// calls below find its children; the casts require those ids to be ViewsPanel instances in
		// the layout.
		LayoutInflater.from(context).inflate(R.layout.view_four_views_panel, this, true);

		topLeftViewsPanel = (ViewsPanel) findViewById(R.id.top_left_views_panel);
		topLeftViewsPanel.setListener(new ViewsPanelListener(topLeftViewsPanel));

		topRightViewsPanel = (ViewsPanel) findViewById(R.id.top_right_views_panel);
		topRightViewsPanel.setListener(new ViewsPanelListener(topRightViewsPanel));

		bottomLeftViewsPanel = (ViewsPanel) findViewById(R.id.bottom_left_views_panel);
		bottomLeftViewsPanel.setListener(new ViewsPanelListener(bottomLeftViewsPanel));

		bottomRightViewsPanel = (ViewsPanel) findViewById(R.id.bottom_right_views_panel);
		bottomRightViewsPanel.setListener(new ViewsPanelListener(bottomRightViewsPanel));
	}

	public FourViewsPanelListener getListener() {
		return listener;
	}

	public void setListener(FourViewsPanelListener listener) {
		this.listener = listener;
	}

	public ViewsPanel getTopLeftViewsPanel() {
		return topLeftViewsPanel;
	}

	public ViewsPanel getTopRightViewsPanel() {
		return topRightViewsPanel;
	}

	public ViewsPanel getBottomLeftViewsPanel() {
		return bottomLeftViewsPanel;
	}

	public ViewsPanel getBottomRightViewsPanel() {
		return bottomRightViewsPanel;
	}

	/**
	 * It is a non-static inner class so it can reach the enclosing view's getListener(); the
	 * stored panel is what becomes the sender in every forwarded call.
	 */
	public class ViewsPanelListener implements ViewsPanel.ViewsPanelListener {

		private ViewsPanel	viewsPanel;

		public ViewsPanelListener(ViewsPanel viewsPanel) {
			this.viewsPanel = viewsPanel;
		}

		@Override
		public void onViewsPanelTabSelected(View selectedView) {
			// The null check covers events that arrive before setListener is called or after it is
			// set to null.
			if (getListener() != null)
				getListener().onFourViewsPanelTabSelected(viewsPanel, selectedView);
		}

		@Override
		public void onViewsPanelEditView(View editedView) {
			if (getListener() != null)
				getListener().onFourViewsPanelEditView(viewsPanel, editedView);
		}

		@Override
		public void onViewsPanelRefreshView(View refreshedView) {
			if (getListener() != null)
				getListener().onFourViewsPanelRefreshView(viewsPanel, refreshedView);
		}
	}

	/**
	 * The sender is the ViewsPanel whose listener fired, so it is the same object one of the four
	 * getters returns.
	 */
	public interface FourViewsPanelListener {
		void onFourViewsPanelTabSelected(ViewsPanel sender, View selectedView);

		void onFourViewsPanelEditView(ViewsPanel sender, View editedView);

		void onFourViewsPanelRefreshView(ViewsPanel sender, View refreshedView);
	}

}
