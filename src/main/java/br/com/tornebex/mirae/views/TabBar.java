/*
 * Shows a row or a column of text buttons as tabs inside a scroll container, keeps at most one of
 * them selected and reports the selected index to a listener. The constructor inflates one of two
 * layouts based on the orientation attribute, and addTab inflates the matching button layout, so
 * orientation decides every layout, size and scroll choice. Selection can come from a click, from
 * addTab for the first tab, or from the select methods. Each of these goes through
 * selectTabButton, which flips the selected state, scrolls the button into view and then notifies
 * the listener.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.util.UnitUtils;

import java.util.ArrayList;
import java.util.List;

public class TabBar extends FrameLayout implements View.OnClickListener {

    public interface OnTabSelectedListener {
        public void onTabSelected(int tabIndex);
    }

    public enum Orientation {
        Horizontal, Vertical
    }

    /**
     * Gap placed before every horizontal tab except the first, passed through UnitUtils.dipToPx
     * where it is used, so three tabs get left margins of 0, 2 and 2 dips.
     */
    private static final int BUTTONS_SPACING = 2; // dips

    private Orientation orientation;
    /**
     * Tabs in insertion order; a tab's position in this list is the index given to the listener
     * and used by the select and index methods.
     */
    List<Button> tabButtons = new ArrayList<Button>();
    /**
     * Null until the first tab is added, and null again after clear, which makes
     * getSelectedTabIndex return -1.
     */
    Button selectedTabButton;
    /**
     * Held as a FrameLayout but cast to HorizontalScrollView or ScrollView in selectTabButton, so
     * each layout must put the matching scroll view type at R.id.scrollview.
     */
    FrameLayout scrollView;
    LinearLayout scrollTabButtons;
    private OnTabSelectedListener onTabSelectedListener;

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain XML attributes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabBar);
        // The default is Horizontal's ordinal; the int is then used as an index into
        // Orientation.values(), so any value other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        int orientationInt = typedArray.getInt(R.styleable.TabBar_orientation, Orientation.Horizontal.ordinal());
        typedArray.recycle();

        // Get orientation from XML attribute.
        orientation = Orientation.values()[orientationInt];

        // Inflate the correct layout depending on the orientation.
        switch (orientation) {
            case Horizontal:
                LayoutInflater.from(context).inflate(R.layout.view_tab_bar, this, true);
                break;

            case Vertical:
                LayoutInflater.from(context).inflate(R.layout.view_tab_bar_vertical, this, true);
                break;
        }

        // Set member variables.
        scrollView = (FrameLayout) findViewById(R.id.scrollview);
        // Tab buttons go into this inner layout, not into scrollView directly.
        scrollTabButtons = (LinearLayout) findViewById(R.id.scroll_tab_buttons);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Update this and its subviews.
        super.setEnabled(enabled);
        for (Button tabButton : tabButtons) {
            tabButton.setEnabled(enabled);
            // Only buttons already added are dimmed, so a tab added after disabling keeps its
            // layout's default state and alpha; each button's background must be non-null here.
            tabButton.getBackground().setAlpha(enabled ? 255 : 122);
        }
    }

    public void clear() {
        // Remove all tabs.
        scrollTabButtons.removeAllViews();
        tabButtons.clear();
        // The listener is not told about the reset; the next addTab treats its tab as the first
        // one, selects it and notifies the listener.
        selectedTabButton = null;
    }

    public void addTab(String title) {
        // Inflate the correct layout depending on the orientation.
        View view = null;
        switch (orientation) {
            case Horizontal:
                // Inflated without a parent because only the button is added below; the button
                // must be the layout's root, since a view that already has a parent makes addView
                // throw.
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_tab_bar_button, null);
                break;

            case Vertical:
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_tab_bar_button_vertical, null);
                break;
        }

        // Configure the button.
        Button tabButton = (Button) view.findViewById(R.id.tab_bar_button);
        tabButton.setText(title);
        tabButton.setOnClickListener(this);

        // Determine the appropriate layout parameters for the button, adding margins between tabs
        // depending on the orientation.
        LinearLayout.LayoutParams params = null;
        switch (orientation) {
            case Horizontal:
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                break;

            case Vertical:
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
        }

        if (orientation == Orientation.Horizontal) {
            if (!tabButtons.isEmpty()) {
                // Left margin before every tab but the first; vertical tabs get no spacing.
                params.setMargins(UnitUtils.dipToPx(BUTTONS_SPACING), 0, 0, 0);
            }
        }

        // Add the button to the layout.
        scrollTabButtons.addView(tabButton, params);

        // Add to tab buttons array.
        tabButtons.add(tabButton);

        // Select it if it's the first one.
        if (tabButtons.size() == 1) {
            // The first tab is selected right away, so a listener set before addTab hears index 0
            // here, and one set later does not.
            selectTabButton(tabButton);
        }
    }

    public int getSelectedTabIndex() {
        // indexOf gives -1 when nothing is selected.
        return tabButtons.indexOf(selectedTabButton);
    }

    public String getSelectedTabTitle() {
        if (selectedTabButton != null) {
            return selectedTabButton.getText().toString();
        }

        return null;
    }

    public boolean selectTabAtIndex(int index) {
        if (index >= 0 && index < tabButtons.size()) {
            Button tabButton = tabButtons.get(index);
            // An out-of-range index and the already selected tab both return false without
            // notifying the listener.
            if (!tabButton.isSelected()) {
                selectTabButton(tabButton);
                return true;
            }
        }

        return false;
    }

    public boolean selectTabWithTitle(String title) {
        // Only the first button with an equal title counts; a null title matches nothing.
        for (Button tabButton : tabButtons) {
            String buttonTitle = tabButton.getText().toString();
            if (buttonTitle.equals(title)) {
                if (!tabButton.isSelected()) {
                    selectTabButton(tabButton);
                    return true;
                }

                // A match that is already selected stops the search and returns false.
                return false;
            }
        }

        return false;
    }

    private void selectTabButton(Button tabButton) {
        // Deselect previously selected button.
        if (selectedTabButton != null) {
            // Clearing the old button's state first keeps at most one button selected.
            selectedTabButton.setSelected(false);
        }

        // Select button.
        selectedTabButton = tabButton;
        if (selectedTabButton != null) {

            // Update the state.
            selectedTabButton.setSelected(true);

            // Scroll the button into view if it's not entirely visible.
            switch (orientation) {
                case Horizontal:
                    HorizontalScrollView hScrollView = (HorizontalScrollView) scrollView;
                    // Example: left 300 with scrollX 350 scrolls to 300, aligning left edges;
                    // right 900 with scrollX 200 and width 600 passes 800, so it scrolls to 300,
                    // aligning right edges. Before layout, all coordinates are 0, so nothing
                    // scrolls.
                    if (tabButton.getLeft() < hScrollView.getScrollX()) {
                        hScrollView.smoothScrollTo(tabButton.getLeft(), 0);
                    }
                    else if (tabButton.getRight() > hScrollView.getScrollX() + hScrollView.getWidth()) {
                        hScrollView.smoothScrollTo(tabButton.getRight() - hScrollView.getWidth(), 0);
                    }
                    break;

                case Vertical:
                    ScrollView vScrollView = (ScrollView) scrollView;
                    if (tabButton.getTop() < vScrollView.getScrollY()) {
                        vScrollView.smoothScrollTo(0, tabButton.getTop());
                    }
                    else if (tabButton.getBottom() > vScrollView.getScrollY() + vScrollView.getHeight()) {
                        vScrollView.smoothScrollTo(0, tabButton.getBottom() - vScrollView.getHeight());
                    }
                    break;
            }
        }

        // Notify 'onTabSelectedListener'.
        if (getOnTabSelectedListener() != null) {
            // Runs even when the clicked tab was already selected, because onClick does not check
            // isSelected.
            getOnTabSelectedListener().onTabSelected(tabButtons.indexOf(tabButton));
        }
    }

    @Override
    public void onClick(View v) {
        // Only tab buttons register this listener, so the cast holds.
        selectTabButton((Button) v);
    }


    public OnTabSelectedListener getOnTabSelectedListener() {
        return onTabSelectedListener;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }
}
