/*
 * Top bar that inflates its layout, marks its account selector as global, and opens either a menu
 * panel or a stock search panel, both closed by one shared close button. Opening either panel
 * shows the close button. Closing hides whichever panel is visible, checking search first. Menu
 * clicks hide the menu and are passed on to menuListener, and stock picks from the search view go
 * to searchListener; each call is dropped while its listener is null. A separate logout button
 * calls logout on the HomeBrokerBusiness instance.
 */
package br.com.tornebex.mirae.views.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.views.AccountSelectorView;
import br.com.tornebex.mirae.views.search.SearchStockView;

import java.util.List;

public class MainTopBar extends RelativeLayout implements MainTopBarMenu.MainTopBarMenuListener, SearchStockView.SearchStockViewListener {

    /**
     * Outer receivers of the events this bar relays from its child views; either may be null.
     */
    private MainTopBarMenu.MainTopBarMenuListener menuListener;
    private SearchStockView.SearchStockViewListener searchListener;

    private MainTopBarMenu menu;
    private SearchStockView searchView;
    private AccountSelectorView accountSelector;
    private Button closeButton;

    public MainTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_main_top_bar, this, true);

        accountSelector = (AccountSelectorView) findViewById(R.id.account_selector);
        accountSelector.setGlobalAccountSelector(true);

        menu = (MainTopBarMenu) findViewById(R.id.menu_tablet);
        menu.setListener(this);

        searchView = (SearchStockView) findViewById(R.id.search_view);
        searchView.setListener(this);

        ImageButton menuBt = (ImageButton) findViewById(R.id.bt_menu);
        menuBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeButton is assigned further down, but this runs only on a click, after the
                // constructor has finished, so the field is set by then.
                menu.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }
        });
        ImageButton searchBt = (ImageButton) findViewById(R.id.bt_search);
        searchBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.show();
                closeButton.setVisibility(View.VISIBLE);
            }
        });
        closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is checked first, so if both panels were visible only search is hidden on
                // this click; the close button is hidden either way.
                if (searchView.getVisibility() == View.VISIBLE) {
                    searchView.hide();
                } else if (menu.getVisibility() == View.VISIBLE) {
                    menu.setVisibility(View.INVISIBLE);
                }
                closeButton.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.bt_logout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeBrokerBusiness.getInstance(getContext()).logout();
            }
        });
    }

    public void showSearch() {
        searchView.show();
    }

    /**
     * Forwards the list unchanged to the search view's add mode.
     */
    public void showSearchToAdd(List<String> stocksToIgnore) {
        searchView.showSearchToAdd(stocksToIgnore);
    }

    public MainTopBarMenu.MainTopBarMenuListener getMenuListener() {
        return menuListener;
    }

    public void setMenuListener(MainTopBarMenu.MainTopBarMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public SearchStockView.SearchStockViewListener getSearchListener() {
        return searchListener;
    }

    public void setSearchListener(SearchStockView.SearchStockViewListener searchListener) {
        this.searchListener = searchListener;
    }

    // region MainTopBarMenuListener implementation
    @Override
    public void onTopBarMenuButtonClicked(View view) {
        // The menu is hidden before forwarding, so the listener gets the click after the menu is
        // gone; the close button's visibility is left as it is.
        menu.setVisibility(View.INVISIBLE);
        if (getMenuListener() != null) {
            getMenuListener().onTopBarMenuButtonClicked(view);
        }
    }
    // endregion

    // region SearchStockViewListener implementation
    @Override
    public void onSearchStockViewStockSelected(Stock stock, SearchStockView.Mode mode) {
        if (getSearchListener() != null) {
            getSearchListener().onSearchStockViewStockSelected(stock, mode);
        }
    }
    // endregion
}
