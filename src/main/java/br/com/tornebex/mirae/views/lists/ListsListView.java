/*
 * Shows stock quotes as a horizontally scrolling table, either for a group or for a rank, in one
 * of two layouts picked by a mode attribute. The constructor inflates the layout, looks up the
 * views and builds one TableColumnAdapter per table, both given the same quotes list and both
 * using ListRowUpdater to fill cells. showGroup and showRank refill that shared list, show one
 * table and hide the other, reset scrolling and notify the visible adapter. updateStockQuote
 * merges a single live quote into its matching row, and tapping a row opens StockTapActivity with
 * that row's quote.
 */
package br.com.tornebex.mirae.views.lists;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.GroupAnswer;
import br.com.tornebex.mirae.services.models.MarketRankAnswer;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.StockTapActivity;
import br.com.tornebex.mirae.views.TableColumn;
import br.com.tornebex.mirae.views.TableColumnAdapter;
import br.com.tornebex.mirae.views.TableColumnRowUpdater;
import br.com.tornebex.util.Helper;
import br.com.tornebex.util.UnitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * At most one of group and rank is non-null after showGroup or showRank, and isShowingGroup
 * decides which adapter a live update refreshes.
 */
public class ListsListView extends FrameLayout {

    /**
     * Read from the mode XML attribute by ordinal, so 0 gives Normal and 1 gives Small; any other
     * integer makes Mode.values() throw ArrayIndexOutOfBoundsException in the constructor.
     */
    public enum Mode {
        Normal,
        Small,
    }

    public GroupAnswer getGroup() {
        return group;
    }

    public MarketRankAnswer getRank() {
        return rank;
    }

    /**
     * Set by showGroup and cleared by showRank; clear() leaves group and rank as they were, so
     * this can still report true after clear().
     */
    public boolean isShowingGroup() {
        return group != null;
    }

    public boolean isShowingRank() {
        return rank != null;
    }

    /**
     * Owned by this view and never reassigned, only cleared and refilled, so both adapters keep
     * the same list instance. It holds the caller's StockQuote objects themselves, so
     * updateStockQuote changes those objects in place.
     */
    private List<StockQuote> quotes = new ArrayList<>();
    private GroupAnswer group;
    private MarketRankAnswer rank;
    /**
     * Fixed once in the constructor; setupGroupListView and setupRankListView read it to choose
     * column widths.
     */
    private Mode mode;

    private static final boolean SUPPORTS_SCROLL_SYNC = false;

    /**
     * Set to null by setupStockCodesListView, so every later null check on it skips the scroll
     * reset and refresh.
     */
    private ListView stockCodesListView;

    /**
     * findViewById returns null when the inflated layout has no view with that id; the visibility
     * code then toggles the content layout instead of the scroll view.
     */
    private HorizontalScrollView groupScrollView;
    private LinearLayout groupContent;
    private ListView groupListView;

    private HorizontalScrollView rankScrollView;
    private LinearLayout rankContent;
    private ListView rankListView;

    public ListsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes come from the ListsListView styleable, so the mode can be set per instance in
        // layout XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListsListView);
        // A missing attribute falls back to Normal.
        int modeInt = a.getInt(R.styleable.ListsListView_mode, Mode.Normal.ordinal());
        // Important: a.recycle() must be called after consuming the attributes:
        a.recycle();

        // Example: an attribute value of 1 gives Mode.Small and inflates view_lists_list_small.
        mode = Mode.values()[modeInt];

        // Both layouts must contain stock_codes_content, group_content, group_list, rank_content
        // and rank_list, since those are used without null checks.
        switch (mode) {
            case Normal:
                LayoutInflater.from(context).inflate(R.layout.view_lists_list, this, true);
                break;
            case Small:
                LayoutInflater.from(context).inflate(R.layout.view_lists_list_small, this, true);
                break;
        }

        stockCodesListView = (ListView) findViewById(R.id.stock_codes_list);

        groupScrollView = (HorizontalScrollView) findViewById(R.id.group_scroll);
        groupContent = (LinearLayout) findViewById(R.id.group_content);
        groupListView = (ListView) findViewById(R.id.group_list);

        rankScrollView = (HorizontalScrollView) findViewById(R.id.rank_scroll);
        rankContent = (LinearLayout) findViewById(R.id.rank_content);
        rankListView = (ListView) findViewById(R.id.rank_list);

        // Must run after the findViewById calls above, because each setup method reads those
        // fields.
        setupStockCodesListView();
        setupGroupListView();
        setupRankListView();
    }

    /**
     * Row height in dip, converted to pixels per column; only the Código and Último columns
     * receive it as a fifth constructor argument.
     */
    private static final int ROW_HEIGHT = 45;

    /**
     * Call only once in constructor. Hides the stock codes column and drops its list.
     */
    private void setupStockCodesListView() {
        // Hiding this layout removes the stock codes column from the screen.
        LinearLayout stockCodesContent = (LinearLayout) findViewById(R.id.stock_codes_content);

        stockCodesContent.setVisibility(View.GONE);
        stockCodesListView = null;
    }

    /**
     * Builds the group table's nine columns. Small mode is tested first, so it wins even on
     * screens where isScreenLayoutSizeBiggerThanLarge is true. Each column id is a
     * GroupTableColumnId ordinal, which ListRowUpdater turns back into the enum.
     */
    private void setupGroupListView() {
        List<TableColumn> columns = new ArrayList<>();

        if (mode == Mode.Small) {
            // Small widths add up to 80+70+60+70+70+70+90+90+110 = 710 dip per row.
            columns.add(new TableColumn("Código", GroupTableColumnId.Code.ordinal(), false, UnitUtils.dipToPx(80), UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("Último", GroupTableColumnId.LastPrice.ordinal(), false, UnitUtils.dipToPx(70), UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("%", GroupTableColumnId.ChangeInPct.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Abertura", GroupTableColumnId.PriceOpen.ordinal(), false, UnitUtils.dipToPx(70)));
            columns.add(new TableColumn("Máximo", GroupTableColumnId.DayHigh.ordinal(), false, UnitUtils.dipToPx(70)));
            columns.add(new TableColumn("Mínimo", GroupTableColumnId.DayLow.ordinal(), false, UnitUtils.dipToPx(70)));
            columns.add(new TableColumn("Qtd. Total", GroupTableColumnId.Quantity.ordinal(), false, UnitUtils.dipToPx(90)));
            columns.add(new TableColumn("Volume R$", GroupTableColumnId.Volume.ordinal(), false, UnitUtils.dipToPx(90)));
            columns.add(new TableColumn("Status", GroupTableColumnId.Status.ordinal(), false, UnitUtils.dipToPx(110)));
        }

        else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            // On these screens every column passes -1 as its width instead of a converted dip
            // size.
            columns.add(new TableColumn("Código", GroupTableColumnId.Code.ordinal(), false, -1, UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("Último", GroupTableColumnId.LastPrice.ordinal(), false, -1, UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("%", GroupTableColumnId.ChangeInPct.ordinal(), false, -1));
            columns.add(new TableColumn("Abertura", GroupTableColumnId.PriceOpen.ordinal(), false, -1));
            columns.add(new TableColumn("Máximo", GroupTableColumnId.DayHigh.ordinal(), false, -1));
            columns.add(new TableColumn("Mínimo", GroupTableColumnId.DayLow.ordinal(), false, -1));
            columns.add(new TableColumn("Qtd. Total", GroupTableColumnId.Quantity.ordinal(), false, -1));
            columns.add(new TableColumn("Volume R$", GroupTableColumnId.Volume.ordinal(), false, -1));
            columns.add(new TableColumn("Status", GroupTableColumnId.Status.ordinal(), false, -1));
        }

        else {
            // Default widths add up to 70+60+50+60+60+60+80+80+100 = 620 dip per row.
            columns.add(new TableColumn("Código", GroupTableColumnId.Code.ordinal(), false, UnitUtils.dipToPx(70), UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("Último", GroupTableColumnId.LastPrice.ordinal(), false, UnitUtils.dipToPx(60), UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("%", GroupTableColumnId.ChangeInPct.ordinal(), false, UnitUtils.dipToPx(50)));
            columns.add(new TableColumn("Abertura", GroupTableColumnId.PriceOpen.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Máximo", GroupTableColumnId.DayHigh.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Mínimo", GroupTableColumnId.DayLow.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Qtd. Total", GroupTableColumnId.Quantity.ordinal(), false, UnitUtils.dipToPx(80)));
            columns.add(new TableColumn("Volume R$", GroupTableColumnId.Volume.ordinal(), false, UnitUtils.dipToPx(80)));
            columns.add(new TableColumn("Status", GroupTableColumnId.Status.ordinal(), false, UnitUtils.dipToPx(100)));
        }

        // The adapter is built over the shared quotes list, which is empty until showGroup or
        // showRank fills it.
        TableColumnAdapter<StockQuote> adapter = new TableColumnAdapter<>(getContext(), columns, quotes);
        adapter.setUpdater(new ListRowUpdater());

        // The header goes in as the first child of the content layout, not as a list header
        groupContent.addView(adapter.buildHeader(), 0);
        // Because the header is not a ListView header, list positions line up with indexes in
        // quotes.
        groupListView.setAdapter(adapter);

        // The listener reads quotes by position, so it relies on this list showing the shared
        // quotes list.
        groupListView.setOnItemClickListener(new OnItemClickListener());
    }

    /**
     * Same construction as the group table, but the columns include Venda and Compra and leave out
     * Volume R$ and Status.
     */
    private void setupRankListView() {
        List<TableColumn> columns = new ArrayList<>();

        if (mode == Mode.Small) {
            // Small widths add up to 80+70+60+90+70+70+70+70+70 = 650 dip per row.
            columns.add(new TableColumn("Código", GroupTableColumnId.Code.ordinal(), false, UnitUtils.dipToPx(80), UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("Último", GroupTableColumnId.LastPrice.ordinal(), false, UnitUtils.dipToPx(70), UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("%", GroupTableColumnId.ChangeInPct.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Qtd. Total", GroupTableColumnId.Quantity.ordinal(), false, UnitUtils.dipToPx(90)));
            columns.add(new TableColumn("Venda", GroupTableColumnId.SellPrice.ordinal(), false, UnitUtils.dipToPx(70)));
            columns.add(new TableColumn("Compra", GroupTableColumnId.BuyPrice.ordinal(), false, UnitUtils.dipToPx(70)));
            columns.add(new TableColumn("Abertura", GroupTableColumnId.PriceOpen.ordinal(), false, UnitUtils.dipToPx(70)));
            columns.add(new TableColumn("Máximo", GroupTableColumnId.DayHigh.ordinal(), false, UnitUtils.dipToPx(70)));
            columns.add(new TableColumn("Mínimo", GroupTableColumnId.DayLow.ordinal(), false, UnitUtils.dipToPx(70)));
        }

        else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            columns.add(new TableColumn("Código", GroupTableColumnId.Code.ordinal(), false, -1, UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("Último", GroupTableColumnId.LastPrice.ordinal(), false, -1, UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("%", GroupTableColumnId.ChangeInPct.ordinal(), false, -1));
            columns.add(new TableColumn("Qtd. Total", GroupTableColumnId.Quantity.ordinal(), false, -1));
            columns.add(new TableColumn("Venda", GroupTableColumnId.SellPrice.ordinal(), false, -1));
            columns.add(new TableColumn("Compra", GroupTableColumnId.BuyPrice.ordinal(), false, -1));
            columns.add(new TableColumn("Abertura", GroupTableColumnId.PriceOpen.ordinal(), false, -1));
            columns.add(new TableColumn("Máximo", GroupTableColumnId.DayHigh.ordinal(), false, -1));
            columns.add(new TableColumn("Mínimo", GroupTableColumnId.DayLow.ordinal(), false, -1));
        }

        else {
            // Default widths add up to 70+60+50+80+60+60+60+60+60 = 560 dip per row.
            columns.add(new TableColumn("Código", GroupTableColumnId.Code.ordinal(), false, UnitUtils.dipToPx(70), UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("Último", GroupTableColumnId.LastPrice.ordinal(), false, UnitUtils.dipToPx(60), UnitUtils.dipToPx(ROW_HEIGHT)));
            columns.add(new TableColumn("%", GroupTableColumnId.ChangeInPct.ordinal(), false, UnitUtils.dipToPx(50)));
            columns.add(new TableColumn("Qtd. Total", GroupTableColumnId.Quantity.ordinal(), false, UnitUtils.dipToPx(80)));
            columns.add(new TableColumn("Venda", GroupTableColumnId.SellPrice.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Compra", GroupTableColumnId.BuyPrice.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Abertura", GroupTableColumnId.PriceOpen.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Máximo", GroupTableColumnId.DayHigh.ordinal(), false, UnitUtils.dipToPx(60)));
            columns.add(new TableColumn("Mínimo", GroupTableColumnId.DayLow.ordinal(), false, UnitUtils.dipToPx(60)));
        }

        TableColumnAdapter<StockQuote> adapter = new TableColumnAdapter<>(getContext(), columns, quotes);
        adapter.setUpdater(new ListRowUpdater());

        // The header goes in as the first child of the content layout, not as a list header
        rankContent.addView(adapter.buildHeader(), 0);
        // Shares the quotes list with the group adapter, so only the visible table reflects each
        // showGroup or showRank.
        rankListView.setAdapter(adapter);

        rankListView.setOnItemClickListener(new OnItemClickListener());
    }

    /**
     * One instance is attached to each table; both index the same shared list.
     */
    public class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast throws ClassCastException unless this view was inflated with an Activity as
            // its context.
            Activity activity = (Activity) getContext();
            // Position maps straight to an index in quotes because no header view sits inside the
            // ListView; example: tapping the third row opens quotes.get(2).
            StockQuote quote = quotes.get(position);
            StockTapActivity.startWithQuote(activity, view, quote);
        }
    }

    /**
     * Empties the shared list and hides both tables. Neither adapter is notified here, and group
     * and rank keep their values.
     */
    public void clear() {
        setStocks(null);

        if (groupScrollView != null) {
            groupScrollView.setVisibility(View.GONE);
        } else {
            groupContent.setVisibility(View.GONE);
        }
        if (rankScrollView != null) {
            rankScrollView.setVisibility(View.GONE);
        } else {
            rankContent.setVisibility(View.GONE);
        }
    }

    /**
     * Copies element references into quotes in place; null or an empty list leaves quotes empty.
     */
    private void setStocks(List<StockQuote> stocks) {
        quotes.clear();

        if (stocks != null && stocks.size() > 0) {
            for (StockQuote quote : stocks) {
                quotes.add(quote);
            }
        }
    }

    /**
     * Fills one cell per call: columnId picks the field, valueView receives the text, and data is
     * the row's quote.
     */
    public class ListRowUpdater implements TableColumnRowUpdater<StockQuote> {
        @Override
        public void updateColumnRow(int columnId, TextView valueView, StockQuote data) {
            // The column id must be a valid GroupTableColumnId ordinal; any other value makes
            // values() throw.
            switch (GroupTableColumnId.values()[columnId]) {
                case Code:
                    // Code, Quantity, Volume and Status set only text, never a text color.
                    valueView.setText(data.key);
                    break;
                case LastPrice:
                    // Price cells are formatted by formatPrice and coloured by colorToValue
                    // applied to the same raw value.
                    valueView.setText(MiraeUtils.formatPrice(data.price));
                    valueView.setTextColor(MiraeUtils.colorToValue(data.price));
                    break;
                case ChangeInPct:
                    // The percentage is shown as delivered, without formatPrice.
                    valueView.setText(data.changeInPct);
                    valueView.setTextColor(MiraeUtils.colorToValue(data.changeInPct));
                    break;
                case PriceOpen:
                    valueView.setText(MiraeUtils.formatPrice(data.priceOpen));
                    valueView.setTextColor(MiraeUtils.colorToValue(data.priceOpen));
                    break;
                case DayHigh:
                    valueView.setText(MiraeUtils.formatPrice(data.dayHigh));
                    valueView.setTextColor(MiraeUtils.colorToValue(data.dayHigh));
                    break;
                case DayLow:
                    valueView.setText(MiraeUtils.formatPrice(data.dayLow));
                    valueView.setTextColor(MiraeUtils.colorToValue(data.dayLow));
                    break;
                case Quantity:
                    // Quantity and Volume go through shorten instead of formatPrice.
                    valueView.setText(MiraeUtils.shorten(data.tradingQuantity));
                    break;
                case Volume:
                    valueView.setText(MiraeUtils.shorten(data.tradingVolume));
                    break;
                case Status:
                    valueView.setText(data.statusName);
                    break;
                case SellPrice:
                    valueView.setText(MiraeUtils.formatPrice(data.sellPrice));
                    valueView.setTextColor(MiraeUtils.colorToValue(data.sellPrice));
                    break;
                case BuyPrice:
                    valueView.setText(MiraeUtils.formatPrice(data.buyPrice));
                    valueView.setTextColor(MiraeUtils.colorToValue(data.buyPrice));
                    break;
            }
        }
    }

    /**
     * Switches to the group table. group must be non-null, since group.stocks is read right away.
     * Steps run in this order: replace the data, switch visibility, reset scrolling, then notify
     * the adapter so it redraws from the new list.
     */
    public void showGroup(GroupAnswer group) {
        this.group = group;
        // Clearing rank makes isShowingGroup true and isShowingRank false, so later live updates
        // refresh the group adapter.
        this.rank = null;

        setStocks(group.stocks);

        if (groupScrollView != null) {
            groupScrollView.setVisibility(View.VISIBLE);
        } else {
            groupContent.setVisibility(View.VISIBLE);
        }
        if (rankScrollView != null) {
            rankScrollView.setVisibility(View.GONE);
        } else {
            rankContent.setVisibility(View.GONE);
        }

        // Reset the scroll
        if (stockCodesListView != null) {
            stockCodesListView.scrollTo(0, 0);
        }
        if (groupScrollView != null) {
            // Moves the horizontal scroll back to the leftmost column so a new group does not open
            // mid-table.
            groupScrollView.scrollTo(0, 0);
        }
        // Moves the list back to its first row.
        groupListView.setSelection(0);

        // Refresh the data
        if (stockCodesListView != null) {
            ((BaseAdapter)stockCodesListView.getAdapter()).notifyDataSetChanged();
        }
        ((BaseAdapter)groupListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Mirror of showGroup for the rank table; rank must be non-null, since rank.rank is read right
     * away.
     */
    public void showRank(MarketRankAnswer rank) {
        this.rank = rank;
        // Clearing group makes isShowingGroup false, so live updates refresh the rank adapter.
        this.group = null;

        setStocks(rank.rank);

        if (groupScrollView != null) {
            groupScrollView.setVisibility(View.GONE);
        } else {
            groupContent.setVisibility(View.GONE);
        }
        if (rankScrollView != null) {
            rankScrollView.setVisibility(View.VISIBLE);
        } else {
            rankContent.setVisibility(View.VISIBLE);
        }

        // Reset the scroll
        if (stockCodesListView != null) {
            stockCodesListView.scrollTo(0, 0);
        }
        if (rankScrollView != null) {
            rankScrollView.scrollTo(0, 0);
        }
        rankListView.setSelection(0);

        // Refresh the data
        if (stockCodesListView != null) {
            ((BaseAdapter)stockCodesListView.getAdapter()).notifyDataSetChanged();
        }
        ((BaseAdapter)rankListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Scans quotes for the first row whose key equals the incoming key, merges the new values into
     * that row and refreshes the visible table. Example: with row keys A, B and C, an update for B
     * changes only the second row, then the loop stops. A key that matches no row changes nothing.
     */
    public void updateStockQuote(StockQuote quote) {
        for (StockQuote rowQuote: quotes) {
            if (rowQuote.key.equals(quote.key)) {
                // Changes the stored object in place, so no list rebuild is needed before the
                // refresh.
                rowQuote.updateWith(quote);

                // When neither a group nor a rank has been shown, this takes the else branch and
                // notifies the rank adapter.
                if (isShowingGroup()) {
                    ((BaseAdapter)groupListView.getAdapter()).notifyDataSetChanged();
                } else {
                    ((BaseAdapter)rankListView.getAdapter()).notifyDataSetChanged();
                }

                // Stops after the first match, so a duplicate key further down the list is never
                // updated.
                break;
            }
        }
    }

    /**
     * Column ids are these ordinals, so a constant's position decides the id both setup methods
     * pass and ListRowUpdater reads; the group table uses the first nine constants, the rank table
     * uses SellPrice and BuyPrice and leaves out Volume and Status.
     */
    enum GroupTableColumnId {
        Code,
        LastPrice,
        ChangeInPct,
        PriceOpen,
        DayHigh,
        DayLow,
        Quantity,
        Volume,
        Status,
        SellPrice,
        BuyPrice,
    }
}
