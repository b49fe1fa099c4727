/*
 * Hosts five account views: my position, balance, investment status, custody extract and brokerage
 * note. When the layout has a top bar, a tab bar swaps one of four views into content through
 * setCurrentView, and balance is laid over it as an extra child of this frame. Otherwise the views
 * sit in the four panels of a FourViewsPanelView, with my position and balance as tabs of the
 * top-left panel. The listener, request and connection callbacks are routed to the current phone
 * view or to the visible tablet views. refresh, an account change or a reconnect clear every view
 * before data is asked for again.
 */
package br.com.tornebex.mirae.views.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerConnectionComponent;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Account;
import br.com.tornebex.mirae.views.FourViewsPanelView;
import br.com.tornebex.mirae.views.TabBar;
import br.com.tornebex.mirae.views.TopBar;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.util.Helper;

public class AccountView extends FrameLayout implements HomeBrokerConnectionComponent, HomeBrokerDataComponent, HomeBrokerBusiness.OnCurrentAccountChangedListener, TabBar.OnTabSelectedListener {
    /**
     * Stays true only through the constructor's setCurrentView call, so the first view is attached
     * without registering listeners or requesting data; addListeners and requestData do that
     * later.
     */
    private boolean firstTime = true;
    /**
     * The four panels are set only in the tablet branch and stay null on phones.
     */
    private ViewsPanel topLeftViewsPanel;
    private ViewsPanel topRightViewsPanel;
    private ViewsPanel bottomLeftViewsPanel;
    private ViewsPanel bottomRightViewsPanel;
    private FourViewsPanelView fourViewsPanel;
    /**
     * Set only in the phone branch; the show methods test it to tell the two layouts apart.
     */
    private TabBar tabBar;
    private ViewGroup content;
    /**
     * Null on tablets, which sends addListeners, removeListeners and requestData to their tablet
     * branches.
     */
    private View currentView;
    private AccountMyPositionView myPosition;
    private AccountBalanceView balance;
    private AccountInvestmentsStatusView investmentStatus;
    private AccountCustodyPositionExtractView custodyExtract;
    private AccountBrokerageNoteView brokerageNote;

    public AccountView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Infla o layout
        LayoutInflater.from(context).inflate(R.layout.view_account, this, true);

        // Cria os componentes de conteúdo
        content = (ViewGroup) findViewById(R.id.content);
        balance = new AccountBalanceView(context, null);
        // Balance is linked back to this view and registers its listeners here, unlike the other
        // four views.
        balance.parent = this;
        balance.addListeners();
        myPosition = new AccountMyPositionView(context, null);
        investmentStatus = new AccountInvestmentsStatusView(context, null);
        custodyExtract = new AccountCustodyPositionExtractView(context, null);
        brokerageNote = new AccountBrokerageNoteView(context, null);

        // Se a UI não tem view de quatro potinhos
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        // The top bar's presence, not the screen size, picks the phone setup.
        if (topBar != null) {
            // Incia em smartphones
            topBar.setOnTopBarButtonClickListener(new OnTopBarButtonClickListener());
            tabBar = (TabBar) findViewById(R.id.tab_bar);
            tabBar.setOnTabSelectedListener(this);
            // Tab order gives the indexes that onTabSelected maps: 0 my position, 1 investment
            // status, 2 custody extract, 3 brokerage note; the show methods select tabs by these
            // same titles.
            tabBar.addTab(context.getString(R.string.title_account_my_position));
            tabBar.addTab(context.getString(R.string.title_account_investment_status));
            tabBar.addTab(context.getString(R.string.title_account_custody_position_extract));
            tabBar.addTab(context.getString(R.string.title_account_brokerage_note));
            Button button = (Button) findViewById(R.id.bt_balance);
            if (button != null) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The balance button clears and re-requests balance, then lays the overlay
                        // over the current view if it is not already there.
                        balance.clear();
                        balance.requestData();
                        showBalance();
                    }
                });
            }
            // With firstTime still true, this attaches my position and clears all views, but
            // registers nothing.
            setCurrentView(myPosition);
        }
        else {
            // Inicia em tablets
            fourViewsPanel = (FourViewsPanelView) findViewById(R.id.four_views_panel);
            topLeftViewsPanel = fourViewsPanel.getTopLeftViewsPanel();
            topLeftViewsPanel.addTab(R.string.title_account_my_position, myPosition);
            // Panels are handed to the views that open detail modals in them; custody extract gets
            // none.
            myPosition.setParentViewsPanel(topLeftViewsPanel);
            topLeftViewsPanel.addTab(R.string.title_account_balance, balance);
            topRightViewsPanel = fourViewsPanel.getTopRightViewsPanel();
            topRightViewsPanel.addTab(R.string.title_account_investment_status, investmentStatus);
            investmentStatus.setParentViewsPanel(topRightViewsPanel);
            bottomLeftViewsPanel = fourViewsPanel.getBottomLeftViewsPanel();
            bottomLeftViewsPanel.addTab(R.string.title_account_brokerage_note, brokerageNote);
            brokerageNote.setParentViewsPanel(bottomLeftViewsPanel);
            bottomRightViewsPanel = fourViewsPanel.getBottomRightViewsPanel();
            bottomRightViewsPanel.addTab(R.string.title_account_custody_position_extract, custodyExtract);
            fourViewsPanel.setListener(new AccountFourViewsPanelListener());
        }
    }

    /**
     * tabBar exists only in the phone layout. On tablets the other views always show in their
     * panels, and my position shares the top-left panel with balance.
     */
    public void showMyPosition() {
        if (tabBar != null) tabBar.selectTabWithTitle(getContext().getString(R.string.title_account_my_position));
        else topLeftViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_account_my_position));
    }

    public void showInvestments() {
        if (tabBar != null) tabBar.selectTabWithTitle(getContext().getString(R.string.title_account_investment_status));
    }

    public void showCustodyPositionExtract() {
        if (tabBar != null) tabBar.selectTabWithTitle(getContext().getString(R.string.title_account_custody_position_extract));
    }

    public void showBrokerageNote() {
        if (tabBar != null) tabBar.selectTabWithTitle(getContext().getString(R.string.title_account_brokerage_note));
    }

    /**
     * Always false on phones, where every panel is null.
     */
    public boolean isShowingModal() {
        return (topLeftViewsPanel != null && topLeftViewsPanel.isShowingModal()) ||
               (topRightViewsPanel != null && topRightViewsPanel.isShowingModal()) ||
               (bottomLeftViewsPanel != null && bottomLeftViewsPanel.isShowingModal()) ||
               (bottomRightViewsPanel != null && bottomRightViewsPanel.isShowingModal());
    }

    /**
     * Each open modal is hidden on its own, so several open at once are all closed.
     */
    public void hideModal() {
        if (topLeftViewsPanel != null && topLeftViewsPanel.isShowingModal())
            topLeftViewsPanel.hideModal();
        if (topRightViewsPanel != null && topRightViewsPanel.isShowingModal())
            topRightViewsPanel.hideModal();
        if (bottomLeftViewsPanel != null && bottomLeftViewsPanel.isShowingModal())
            bottomLeftViewsPanel.hideModal();
        if (bottomRightViewsPanel != null && bottomRightViewsPanel.isShowingModal())
            bottomRightViewsPanel.hideModal();
    }

    private void clear() {
        // Hides modals first, then empties all five views whatever is showing; the balance overlay
        // stays attached.
        hideModal();
        balance.clear();
        myPosition.clear();
        investmentStatus.clear();
        custodyExtract.clear();
        brokerageNote.clear();
    }

    public void refresh() {
        clear();
        requestData();
    }

    @Override
    public void onCurrentAccountChanged(Account newAccount) {
        // A new account clears every view before asking again for the new account's data.
        refresh();
    }

    // --------------------------------------------------------------------------------------------
    // HomeBrokerConnectionComponent
    // --------------------------------------------------------------------------------------------

    @Override
    public void reconnecting() {
        // While reconnecting everything is cleared; reconnected only requests again, relying on
        // that earlier clear.
        clear();
    }

    @Override
    public void reconnected() {
        requestData();
    }

    // --------------------------------------------------------------------------------------------
    // HomeBrokerDataComponent
    // --------------------------------------------------------------------------------------------

    @Override
    public void addListeners() {
        // Phones forward to the current view only, since currentView is set there from the
        // constructor on; tablets register the selected top-left view and all three other panel
        // views.
        HomeBrokerBusiness.getInstance(getContext()).addOnCurrentAccountChangedListener(this);
        if (currentView != null && currentView instanceof HomeBrokerDataComponent) {
           ((HomeBrokerDataComponent) currentView).addListeners();
        }
        else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            // My position and balance share one panel, and only the selected one listens, as in
            // onFourViewsPanelTabSelected.
            if (topLeftViewsPanel.getSelectedTabView() == myPosition) myPosition.addListeners();
            else if (topLeftViewsPanel.getSelectedTabView() == balance) balance.addListeners();
            investmentStatus.addListeners();
            brokerageNote.addListeners();
            custodyExtract.addListeners();
        }
    }

    @Override
    public void removeListeners() {
        HomeBrokerBusiness.getInstance(getContext()).removeOnCurrentAccountChangedListener(this);
        if (currentView != null && currentView instanceof HomeBrokerDataComponent) {
            ((HomeBrokerDataComponent) currentView).removeListeners();
        }
        else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            // On tablets all five views are unregistered, whichever top-left tab is selected.
            myPosition.removeListeners();
            balance.removeListeners();
            investmentStatus.removeListeners();
            brokerageNote.removeListeners();
            custodyExtract.removeListeners();
        }
    }

    @Override
    public void requestData() {
        if (currentView != null && currentView instanceof HomeBrokerDataComponent) {
            ((HomeBrokerDataComponent) currentView).requestData();
            // The phone's balance overlay, while open, is asked again too.
            if (balance.getParent() == this) balance.requestData();
        }
        else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            // Only the selected top-left view is asked, matching addListeners.
            if (topLeftViewsPanel.getSelectedTabView() == myPosition) myPosition.requestData();
            else if (topLeftViewsPanel.getSelectedTabView() == balance) balance.requestData();
            investmentStatus.requestData();
            brokerageNote.requestData();
            custodyExtract.requestData();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Métodos auxiliares
    // --------------------------------------------------------------------------------------------

    private void setCurrentView(View view) {
        // Selecting the shown view again does nothing. Otherwise all views are cleared, the old
        // view is detached and unregistered, and the new one registers before it requests so the
        // answers reach it.
        if (currentView != view) {
            clear();
            if (currentView != null) {
                content.removeAllViews();
                if (currentView instanceof HomeBrokerDataComponent) {
                    ((HomeBrokerDataComponent) currentView).removeListeners();
                }
            }
            currentView = view;
            if (currentView != null) {
                if (currentView instanceof HomeBrokerDataComponent && !firstTime) {
                    ((HomeBrokerDataComponent) currentView).addListeners();
                    ((HomeBrokerDataComponent) currentView).requestData();
                }
                // Cleared after the first view, so every later switch registers and requests.
                firstTime = false;
                content.addView(currentView);
            }
        }
    }

    public void showBalance() {
        // A view that already has a parent cannot be added again without IllegalStateException, so
        // balance is added only while detached; as a later child of this frame it sits on top of
        // content.
        if (balance.getParent() == null) {
            addView(balance);
        }
    }

    // --------------------------------------------------------------------------------------------
    // AccountFourViewsPanelListener class
    // --------------------------------------------------------------------------------------------

    public class AccountFourViewsPanelListener implements FourViewsPanelView.FourViewsPanelListener {
        @Override
        public void onFourViewsPanelTabSelected(ViewsPanel viewsPanel, View view) {
            // Only tab changes in the top-left panel matter: the view left is unregistered, and
            // the one chosen registers and requests, so only one of the two listens at a time.
            if (viewsPanel == topLeftViewsPanel) {
                if (view == myPosition) {
                    balance.removeListeners();
                    myPosition.addListeners();
                    myPosition.requestData();
                }
                else {
                    myPosition.removeListeners();
                    balance.addListeners();
                    balance.requestData();
                }
            }
        }

        @Override
        public void onFourViewsPanelEditView(ViewsPanel viewsPanel, View view) {
        }

        @Override
        public void onFourViewsPanelRefreshView(ViewsPanel viewsPanel, View view) {
            // Only the view whose panel asked for a refresh is cleared and requested; the others
            // are left alone.
            if (view == myPosition) {
                myPosition.refresh();
            }
            else if (view == balance) {
                balance.refresh();
            }
            else if (view == investmentStatus) {
                investmentStatus.refresh();
            }
            else if (view == brokerageNote) {
                brokerageNote.refresh();
            }
            else if (view == custodyExtract) {
                custodyExtract.refresh();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // OnTabSelectedListener
    // --------------------------------------------------------------------------------------------

    @Override
    public void onTabSelected(int tabIndex) {
        // Indexes follow the tab order in the constructor; any other index does nothing.
        switch (tabIndex) {
        case 0:
            setCurrentView(myPosition);
            break;
        case 1:
            setCurrentView(investmentStatus);
            break;
        case 2:
            setCurrentView(custodyExtract);
            break;
        case 3:
            setCurrentView(brokerageNote);
            break;
        }
    }

    // --------------------------------------------------------------------------------------------
    // OnTopBarButtonClickListener
    // --------------------------------------------------------------------------------------------

    private class OnTopBarButtonClickListener implements TopBar.OnTopBarButtonClickListener {
        @Override
        public void onTopBarButtonClick(TopBar.ButtonType buttonType) {
            // Only the Refresh button is handled; it refreshes all views through refresh.
            switch (buttonType) {
            case Refresh:
                refresh();
                break;
            }
        }
    }
}
