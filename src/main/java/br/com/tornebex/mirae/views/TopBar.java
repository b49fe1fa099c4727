/*
 * Title bar built from view_top_bar, whose XML attributes choose which normal buttons it uses,
 * plus Ok and Plus buttons for edit mode. The constructor wires a ButtonOnClickListener for each
 * chosen button and then calls setMode(Normal). That shows the chosen normal buttons and hides the
 * edit ones, and setMode(Edit) does the reverse. Search and Menu clicks go straight to the
 * MainActivity instance and Logout goes to HomeBrokerBusiness. Every other button type is passed
 * to the OnTopBarButtonClickListener if one is set.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.views.main.MainActivity;

public class TopBar extends FrameLayout {

    public interface OnTopBarButtonClickListener {
        public void onTopBarButtonClick(ButtonType buttonType);
    }

    public enum ButtonType {
        Back, Menu, Refresh, Edit, Search, Logout, Ok, Plus
    }

    public enum Mode {
        Normal, Edit
    }

    /**
     * Starts as null, so the constructor's setMode(Normal) passes the change check and applies
     * visibility.
     */
    private Mode mode;
    private OnTopBarButtonClickListener onTopBarButtonClickListener;
    /**
     * Read once from XML; a button whose flag is false gets no click handler and is never touched
     * by setMode, so it keeps the visibility its layout gives it.
     */
    private boolean hasBackButton;
    private boolean hasMenuButton;
    private boolean hasRefreshButton;
    private boolean hasEditButton;
    private boolean hasSearchButton;
    private boolean hasLogoutButton;

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate layout.
        LayoutInflater.from(context).inflate(R.layout.view_top_bar, this, true);

        // Parse custom XML attributes and set member variables.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TopBar);
        this.hasBackButton = typedArray.getBoolean(R.styleable.TopBar_hasBackButton, false);
        this.hasMenuButton = typedArray.getBoolean(R.styleable.TopBar_hasMenuButton, false);
        this.hasRefreshButton = typedArray.getBoolean(R.styleable.TopBar_hasRefreshButton, false);
        this.hasEditButton = typedArray.getBoolean(R.styleable.TopBar_hasEditButton, false);
        this.hasSearchButton = typedArray.getBoolean(R.styleable.TopBar_hasSearchButton, false);
        this.hasLogoutButton = typedArray.getBoolean(R.styleable.TopBar_hasLogoutButton, false);
        // getString returns null when the attribute is absent.
        String title = typedArray.getString(R.styleable.TopBar_title);
        typedArray.recycle();

        // Set title.
        ((TextView) findViewById(R.id.title_textview)).setText(title);

        // Configure the normal buttons that will be visible for the specified attributes.
        if (hasBackButton) {
            findViewById(R.id.back_button).setOnClickListener(new ButtonOnClickListener(ButtonType.Back));
        }
        if (hasMenuButton) {
            findViewById(R.id.menu_button).setOnClickListener(new ButtonOnClickListener(ButtonType.Menu));
        }
        if (hasRefreshButton) {
            findViewById(R.id.refresh_button).setOnClickListener(new ButtonOnClickListener(ButtonType.Refresh));
        }
        if (hasEditButton) {
            findViewById(R.id.edit_button).setOnClickListener(new ButtonOnClickListener(ButtonType.Edit));
        }
        if (hasSearchButton) {
            findViewById(R.id.search_button).setOnClickListener(new ButtonOnClickListener(ButtonType.Search));
        }
        if (hasLogoutButton) {
            findViewById(R.id.logout_button).setOnClickListener(new ButtonOnClickListener(ButtonType.Logout));
        }

        // Configure the edit mode buttons.
        findViewById(R.id.ok_button).setOnClickListener(new ButtonOnClickListener(ButtonType.Ok));
        findViewById(R.id.plus_button).setOnClickListener(new ButtonOnClickListener(ButtonType.Plus));

        // Set default mode.
        setMode(Mode.Normal);
    }

    public void setMode(Mode mode) {
        // Change value and update the view if it has changed.
        if (this.mode != mode) {
            this.mode = mode;
            setNormalButtonsVisible(mode == Mode.Normal);
            setEditButtonsVisible(mode == Mode.Edit);
        }
    }

    private void setNormalButtonsVisible(boolean visible) {
        if (hasBackButton) {
            // GONE rather than INVISIBLE, so hidden buttons take no space in the bar.
            findViewById(R.id.back_button).setVisibility(visible ? View.VISIBLE: View.GONE);
        }
        if (hasMenuButton) {
            findViewById(R.id.menu_button).setVisibility(visible ? View.VISIBLE: View.GONE);
        }
        if (hasRefreshButton) {
            findViewById(R.id.refresh_button).setVisibility(visible ? View.VISIBLE: View.GONE);
        }
        if (hasEditButton) {
            findViewById(R.id.edit_button).setVisibility(visible ? View.VISIBLE: View.GONE);
        }
        if (hasSearchButton) {
            findViewById(R.id.search_button).setVisibility(visible ? View.VISIBLE: View.GONE);
        }
        if (hasLogoutButton) {
            findViewById(R.id.logout_button).setVisibility(visible ? View.VISIBLE: View.GONE);
        }
    }

    private void setEditButtonsVisible(boolean visible) {
        findViewById(R.id.ok_button).setVisibility(visible ? View.VISIBLE: View.GONE);
        findViewById(R.id.plus_button).setVisibility(visible ? View.VISIBLE: View.GONE);
    }

    private class ButtonOnClickListener implements OnClickListener {
        private ButtonType buttonType;

        public ButtonOnClickListener(ButtonType buttonType) {
            this.buttonType = buttonType;
        }

        @Override
        public void onClick(View view) {
            // Handle search, menu and logout clicks directly.
            switch (buttonType) {
                case Search:
                    MainActivity.getInstance().showSearch();
                    break;

                case Menu:
                    MainActivity.getInstance().showMenu();
                    break;

                case Logout:
                    // getContext here is the enclosing TopBar's context.
                    HomeBrokerBusiness.getInstance(getContext()).logout();
                    break;

                default:
                    // Notify the listener.
                    if (getOnTopBarButtonClickListener() != null) {
                        getOnTopBarButtonClickListener().onTopBarButtonClick(buttonType);
                    }
            }
        }
    }

    public OnTopBarButtonClickListener getOnTopBarButtonClickListener() {
        return onTopBarButtonClickListener;
    }

    public void setOnTopBarButtonClickListener(OnTopBarButtonClickListener onTopBarButtonClickListener) {
        this.onTopBarButtonClickListener = onTopBarButtonClickListener;
    }
}
