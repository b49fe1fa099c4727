package br.com.tornebex.mirae.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Button;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.util.UnitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel that shows either the selected tab's view or one custom content view. It has header
 * buttons and a single modal that can cover the current view.
 */
public class ViewsPanel extends FrameLayout implements TabBar.OnTabSelectedListener {

    public interface ViewsPanelListener {
        public void onViewsPanelTabSelected(View view);
        public void onViewsPanelEditView(View view);
        public void onViewsPanelRefreshView(View view);
    }

    private TabBar tabBar;
    private ViewGroup contentView, controlsLayout, modalLayout;
    private TextView modalTitleTextView;
    private List<View> views = new ArrayList<View>();
    /**
     * Index of the tab view currently inside contentView, or -1 before the first selection.
     */
    private int selectedTab = -1;
    private ViewsPanelListener listener;
    private View modalView;
    private View content;

    public ViewsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate layout.
        LayoutInflater.from(context).inflate(R.layout.view_views_panel, this, true);

        // Parse custom XML attributes and set member variables.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewsPanel);
        // The edit button defaults to hidden and the refresh button to shown.
        boolean hasEditButton = typedArray.getBoolean(R.styleable.ViewsPanel_hasEditButton, false);
        boolean hasRefreshButton = typedArray.getBoolean(R.styleable.ViewsPanel_hasRefreshButton, true);
        typedArray.recycle();

        // Get buttons and configure them.
        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideModal();
            }
        });
        Button editButton = (Button) findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    // With no content set, this needs a selected tab. With none, the index is -1
                    // and views.get throws; the refresh button below has the same rule.
                    if (content == null) {
                        // This view's popular use case is a tab bar, so if we have one, 'content'
                        // should be null, and an easy way to retrieve the currently selected view
                        // is through the 'views' array using the tab bar's selected tab index.
                        getListener().onViewsPanelEditView(views.get(tabBar.getSelectedTabIndex()));
                    }
                    else {
                        // If a view has been set as the content, simply relay it to listener.
                        getListener().onViewsPanelEditView(content);
                    }
                }
            }
        });
        if (!hasEditButton) {
            editButton.setVisibility(View.GONE);
        }
        Button refreshButton = (Button) findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    if (content == null) {
                        // This view's popular use case is a tab bar, so if we have one, 'content'
                        // should be null, and an easy way to retrieve the currently selected view
                        // is through the 'views' array using the tab bar's selected tab index.
                        getListener().onViewsPanelRefreshView(views.get(tabBar.getSelectedTabIndex()));
                    }
                    else {
                        // If a view has been set as the content, simply relay it to listener.
                        getListener().onViewsPanelRefreshView(content);
                    }
                }
            }
        });
        if (!hasRefreshButton) {
            refreshButton.setVisibility(View.GONE);
        }

        // Get views and configure them.
        controlsLayout = (ViewGroup) findViewById(R.id.controls_layout);
        modalLayout = (ViewGroup) findViewById(R.id.modal_layout);
        modalTitleTextView = (TextView) findViewById(R.id.modal_title_textview);
        tabBar = (TabBar) findViewById(R.id.tab_bar);
        // The panel relies on this listener to swap tab views, so setting another listener on the
        // tab bar stops the swapping.
        tabBar.setOnTabSelectedListener(this);
        contentView = (ViewGroup) findViewById(R.id.content);
    }

    public ViewsPanelListener getListener() {
        return listener;
    }

    public void setListener(ViewsPanelListener listener) {
        this.listener = listener;
    }

    public void setEditButtonVisible(boolean visible) {
        findViewById(R.id.edit_button).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRefreshButtonVisible(boolean visible) {
        findViewById(R.id.refresh_button).setVisibility(visible ? VISIBLE : GONE);
    }

    public void addTab(int titleResId, View view) {
        addTab(getContext().getString(titleResId), view);
    }

    public void addTab(String title, View view) {
        // Force the correct dimensions on the view and add it to the views array.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This must come before tabBar.addTab, because the first tab is selected inside that call
        // and onTabSelected reads views.get(0) right away.
        views.add(view);

        // Add the tab to the TabBar.
        tabBar.addTab(title);
    }

    public void selectTabWithTitle(String title) {
        tabBar.selectTabWithTitle(title);
    }

    public View getSelectedTabView() {
        int tabIndex = tabBar.getSelectedTabIndex();
        if (tabIndex >= 0 && tabIndex < views.size()) {
            return views.get(tabIndex);
        }
        return null;
    }

    /**
     * Each call removes and re-adds contentView, moving it to the end of its parent's children so
     * it draws above its siblings. Each call also adds another child, so repeated calls stack
     * views. The parent must be a FrameLayout.
     */
    public void setContent(View view) {
        // Save internally the custom content.
        content = view;

        // Re-add 'contentView' to its parent with margins.
        FrameLayout parent = (FrameLayout) contentView.getParent();
        parent.removeView(contentView);
        contentView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins are 4 dips left and right and 3 dips top and bottom.
        params.setMargins(UnitUtils.dipToPx(4), UnitUtils.dipToPx(3), UnitUtils.dipToPx(4), UnitUtils.dipToPx(3));
        parent.addView(contentView, params);

        // Inside 'contentView', add the custom view.
        contentView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isShowingModal() {
        return modalView != null;
    }

    public void showModal(String title, View modalView) {
        // A second modal is only logged, and the first one stays.
        if (isShowingModal()) {
            System.err.println("ViewsPanel: Trying to show a modal while already showing another");
        }
        else {
            // Save internally modal's view.
            this.modalView = modalView;
            this.modalView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Hide the controls layout, and show the modal layout instead.
            controlsLayout.setVisibility(INVISIBLE);
            modalLayout.setVisibility(VISIBLE);

            // Set title of the modal.
            modalTitleTextView.setText(title);

            // Hide the currently selected view, if there's any selected.
            View selectedView = getSelectedTabView();
            if (selectedView != null) {
                selectedView.setVisibility(INVISIBLE);
            }

            // And finally, add the view to the panel.
            contentView.addView(modalView);
        }
    }

    public void hideModal() {
        if (!isShowingModal()) {
            System.err.println("ViewsPanel: Trying to hide a non-existing modal");
        }
        else {
            // Show the controls layout, and hide the modal layout.
            controlsLayout.setVisibility(VISIBLE);
            modalLayout.setVisibility(INVISIBLE);

            // Remove the modal from the panel.
            contentView.removeView(modalView);
            modalView = null;

            // Show the currently selected view again, if there's any selected.
            View selectedView = getSelectedTabView();
            if (selectedView != null) {
                selectedView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onTabSelected(int tabIndex) {
        // Remove the currently selected tab view, if there's any selected.
        if (selectedTab != -1) {
            // Only the selected tab's view is kept in contentView, and the others are detached.
            contentView.removeView(views.get(selectedTab));
        }

        // Add the selected tab view to the beginning of 'contentView'.
        selectedTab = tabIndex;
        // Index 0 keeps the tab view below any modal or content already in contentView.
        // Reselecting the same tab removes the view and adds it back.
        contentView.addView(getSelectedTabView(), 0);

        // Notify listener, if there's any attached.
        if (getListener() != null) {
            // Also called again when the current tab is tapped.
            getListener().onViewsPanelTabSelected(views.get(selectedTab));
        }
    }
}
