/*
 * Lists the current account's position entries, with four total volumes above the list, filled
 * from asynchronous answers of the HomeBrokerBusiness singleton. addListeners registers for the
 * whole-position answer and for per-entry answers; requestData then shows the loading animation
 * and asks for the current account's position. A successful MyPosition answer empties the list,
 * and each MyPositionEntry answer goes to the front through addEntry. updateView then copies the
 * totals from the front entry and refreshes the adapter, which reads the same list. Tapping a row
 * opens AccountMyPositionDetailsView in a modal of the parent panel on large screens, or in a new
 * ContainerActivity on phones.
 */
package br.com.tornebex.mirae.views.account;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.MyPositionEntry;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.util.Helper;
import br.com.tornebex.widget.NoDataLoadingView;

import java.util.ArrayList;
import java.util.List;

public class AccountMyPositionView extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {
    /**
     * Newest answer first, because addEntry inserts at index 0; the adapter, the totals and the
     * click listener all read this list.
     */
    private List<MyPositionEntry> entries = new ArrayList<MyPositionEntry>();
    /**
     * The four total fields are filled from the front entry only and blanked with null when the
     * list is empty.
     */
    private TextView buyTotal;
    private TextView sellTotal;
    private TextView buyNonExecuted;
    private TextView sellNonExecuted;
    private ListView listView;
    /**
     * The table and loadingView swap visibility: one is GONE while the other is VISIBLE.
     */
    private LinearLayout table;
    private NoDataLoadingView loadingView;
    /**
     * Panel used for the tablet details modal; the owner must set it before a row can be tapped on
     * a large screen.
     */
    private ViewsPanel parentViewsPanel;

    public AccountMyPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Infla o layout
        LayoutInflater.from(context).inflate(R.layout.view_account_my_position, this, true);

        // Referencia elementos da UI
        buyTotal = (TextView) findViewById(R.id.buy_total);
        sellTotal = (TextView) findViewById(R.id.sell_total);
        buyNonExecuted = (TextView) findViewById(R.id.buy_non_executed);
        sellNonExecuted = (TextView) findViewById(R.id.sell_non_executed);
        listView = (ListView) findViewById(R.id.list_view);
        // The adapter is an inner class over entries, so notifyDataSetChanged in updateView is all
        // it needs.
        listView.setAdapter(new MyPositionListAdapter());
        listView.setOnItemClickListener(new OnItemClickListener());
        table = (LinearLayout) findViewById(R.id.table);
        loadingView = (NoDataLoadingView) findViewById(R.id.list_loading);
    }

    public void setParentViewsPanel(ViewsPanel parentViewsPanel) {
        this.parentViewsPanel = parentViewsPanel;
    }

    @Override
    public void addListeners() {
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.MyPosition, this);
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.MyPositionEntry, this);
    }

    @Override
    public void removeListeners() {
        // removeListener is given only this listener and no answer name, unlike the two
        // addListener calls; clear then resets the list and restarts the loading animation.
        HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
        clear();
    }

    @Override
    public void requestData() {
        // Requisita dados na controladora
        table.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimating();
        // getCurrentAccount must return an account here; its number selects the position that is
        // asked for.
        String account = HomeBrokerBusiness.getInstance(getContext()).getCurrentAccount().number;
        HomeBrokerBusiness.getInstance(getContext()).getMyPosition(account);
    }

    @Override
    public void answerReceived(Answer answer) {
        if (answer.result == Answer.Result.Success) {
            if (answer.name == Answer.Name.MyPosition) {
                // Each answer starts from an empty list, so late rows of a previous account do not stay.
                clear();
            }
            else if (answer.name == Answer.Name.MyPositionEntry) {
                // The per-entry answer object is itself the MyPositionEntry, so it is cast and
                // added as it is.
                MyPositionEntry entry = (MyPositionEntry) answer;
                addEntry(entry);
            }
        }
        else {
            if (answer.name == Answer.Name.MyPosition) {
                // Only a failed MyPosition request empties the list and shows no data. A failed
                // entry answer is ignored.
                clear();
                loadingView.showNoData();
            }
        }
    }

    public void refresh() {
        // clear already shows the loading state; requestData hides the table again and sends the
        // request.
        clear();
        requestData();
    }

    public void clear() {
        // Leaves the view in its waiting state: empty list, totals blanked by updateView, table
        // hidden and the loading animation running until the next entry or failure arrives.
        entries.clear();
        updateView();
        table.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimating();
    }

    /**
     * Shows the table first, then keeps the entry only while the list holds fewer than
     * entry.numEntries entries and the code is set; otherwise the no-data state replaces the
     * table. With numEntries 3, the first three entries with a code are added and a fourth turns
     * the view to no data; an entry with numEntries 0 or a null code shows no data at once.
     */
    public void addEntry(MyPositionEntry entry) {
        if (entry != null) {
            table.setVisibility(View.VISIBLE);
            loadingView.stopAnimating();
            loadingView.setVisibility(View.GONE);
        }
        if (entries.size() < entry.numEntries && entry.code != null) {
            // Inserting at the front reverses arrival order, so the totals shown come from the
            // last entry received.
            entries.add(0, entry);
            updateView();
        }
        else {
            table.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.showNoData();
        }
    }

    public void updateView() {
        MyPositionEntry entry = entries.size() > 0 ? entries.get(0) : null;
        buyTotal.setText(entry == null ? null : entry.executedBuyTotalVolume);
        buyNonExecuted.setText(entry == null ? null : entry.nonExecutedBuyTotalVolume);
        sellTotal.setText(entry == null ? null : entry.executedSellTotalVolume);
        sellNonExecuted.setText(entry == null ? null : entry.nonExecutedSellTotalVolume);
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    // --------------------------------------------------------------------------------------------
    // MyPositionListAdapter class
    // --------------------------------------------------------------------------------------------

    private class MyPositionListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when the list passes back an old view; only a new one is inflated,
            // and it is inflated without a parent.
            if (convertView == null) {
                convertView =  LayoutInflater.from(getContext()).inflate(R.layout.view_account_my_position_item, null);
            }
            TextView code = (TextView) convertView.findViewById(R.id.code);
            TextView averagePrice = (TextView) convertView.findViewById(R.id.average_price);
            TextView initialQuantity = (TextView) convertView.findViewById(R.id.initial_quantity);
            TextView finalQuantity = (TextView) convertView.findViewById(R.id.final_quantity);
            TextView profitLoss = (TextView) convertView.findViewById(R.id.profit_loss);
            MyPositionEntry entry = entries.get(position);
            code.setText(entry.code);
            averagePrice.setText(MiraeUtils.formatPrice(entry.averagePrice));
            // Quantities are turned to text and passed through shorten before display.
            initialQuantity.setText(MiraeUtils.shorten(Long.toString(entry.initialQuantity)));
            finalQuantity.setText(MiraeUtils.shorten(Long.toString(entry.currentQuantity)));
            // A null profit or loss leaves the cell blank; otherwise its string form is formatted
            // as currency.
            profitLoss.setText(entry.profitLoss == null ? null : MiraeUtils.formatCurrency(entry.profitLoss.toString()));
            return convertView;
        }
    }

    // --------------------------------------------------------------------------------------------
    // OnItemClickListener class
    // --------------------------------------------------------------------------------------------
    private class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Large screens keep the list visible and put the details over the parent panel;
            // smaller ones open a full screen.
            if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
                // Em tablet, carrega a view de detalhes em uma janela modal
                AccountMyPositionDetailsView detailsView = new AccountMyPositionDetailsView(getContext(), null);
                // setExtras fills the details at once; this view gets no container, so its buttons
                // finish nothing.
                detailsView.setExtras(entries.get(position));
                parentViewsPanel.showModal(getContext().getString(R.string.title_details), detailsView);
            }
            else {
                // Em smartphone, carrega a view de detalhes em uma nova tela
                Intent intent = new Intent(getContext(), ContainerActivity.class);
                // ContainerActivity receives the details view class by name and the tapped entry
                // under these two keys.
                intent.putExtra("EXTRA_VIEW_CLASS", AccountMyPositionDetailsView.class.getName());
                intent.putExtra("EXTRA_EXTRAS_VIEW", entries.get(position));
                getContext().startActivity(intent);
            }
        }
    }

}
