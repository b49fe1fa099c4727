/*
 * Menu view that builds one titled block per entry in the sections table when it is constructed,
 * laying out each block's entries as buttons three to a row. Every button carries its MenuEntry as
 * its tag and uses this view as its click listener. A click returns that entry to the hosting
 * ContainerActivity as an OK result under EXTRA_KEY_MENU_ENTRY and finishes it, so setContainer
 * must run before any click. setExtras ignores its argument and only scrolls the content back to
 * the top.
 */
package br.com.tornebex.mirae.views.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.ContainerView;
import br.com.tornebex.util.UnitUtils;

public class MenuView extends FrameLayout implements ContainerView, View.OnClickListener {

    public static final int REQUEST_CODE_GO_TO = 621;
    /**
     * Intent key for the chosen MenuEntry, which onClick stores as a Serializable enum.
     */
    public static final String EXTRA_KEY_MENU_ENTRY = "MENU_ENTRY";

    /**
     * Static description of the menu: a section has a title string resource and an ordered array
     * of entries, each pairing a button label resource with the MenuEntry reported when that
     * button is clicked.
     */
    private static class Section {

        private static class Entry {
            int titleId;
            MenuEntry entry;
            public Entry(int titleId, MenuEntry entry) {
                super();
                this.titleId = titleId;
                this.entry = entry;
            }
        }

        int titleId;
        Entry[] entries;
        public Section(int titleId, Entry[] entries) {
            super();
            this.titleId = titleId;
            this.entries = entries;
        }
    }

    /**
     * Names which destination a menu button stands for; this value is what callers read back from
     * the result intent.
     */
    public enum MenuEntry {
        QuotesBestOffers, QuotesTradingPrices, QuotesPriceHistory, QuotesOffers,
        OrdersBuy, OrdersSell, OrdersEdit, OrdersCancel, OrdersStopBuy, OrdersStopSell,
        AccountMyPosition, AccountInvestments, AccountCustodyPositionExtract, AccountBrokerageNote,
        ListsLists, ListsRankOfRise, ListsRankOfFall,
        NewsNews
    }

    private ScrollView contentScrollView;
    private LinearLayout contentLayout;
    private ContainerActivity container;

    /**
     * Order here is the display order: sections top to bottom and, within each section, entries
     * left to right and then row by row.
     */
    Section[] sections = new Section[] {
        new Section(R.string.title_quotes, new Section.Entry[] { new Section.Entry(R.string.title_best_offers, MenuEntry.QuotesBestOffers),
                                                        new Section.Entry(R.string.title_trading_price, MenuEntry.QuotesTradingPrices),
                                                        new Section.Entry(R.string.title_price_history, MenuEntry.QuotesPriceHistory),
                                                        new Section.Entry(R.string.title_offers, MenuEntry.QuotesOffers),
        }),
        new Section(R.string.title_orders, new Section.Entry[] { new Section.Entry(R.string.title_orders_buy, MenuEntry.OrdersBuy),
                                                        new Section.Entry(R.string.title_orders_sell, MenuEntry.OrdersSell),
                                                        new Section.Entry(R.string.title_orders_edit, MenuEntry.OrdersEdit),
                                                        new Section.Entry(R.string.title_orders_cancel, MenuEntry.OrdersCancel),
                                                        new Section.Entry(R.string.title_orders_stop_buy, MenuEntry.OrdersStopBuy),
                                                        new Section.Entry(R.string.title_orders_stop_sell, MenuEntry.OrdersStopSell),
        }),
        new Section(R.string.title_account, new Section.Entry[] { new Section.Entry(R.string.title_account_my_position, MenuEntry.AccountMyPosition),
                                                        new Section.Entry(R.string.title_account_investment_status, MenuEntry.AccountInvestments),
                                                        new Section.Entry(R.string.title_account_custody_position_extract, MenuEntry.AccountCustodyPositionExtract),
                                                        new Section.Entry(R.string.title_account_brokerage_note, MenuEntry.AccountBrokerageNote),
        }),
        new Section(R.string.title_lists, new Section.Entry[] { new Section.Entry(R.string.title_lists, MenuEntry.ListsLists),
                                                        new Section.Entry(R.string.rank_of_rise, MenuEntry.ListsRankOfRise),
                                                        new Section.Entry(R.string.rank_of_fall, MenuEntry.ListsRankOfFall),
        }),
        new Section(R.string.title_news, new Section.Entry[] { new Section.Entry(R.string.title_news, MenuEntry.NewsNews),
        }),
    };

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_menu, this, true);

        contentScrollView = (ScrollView) findViewById(R.id.content_scrollview);
        contentLayout = (LinearLayout) findViewById(R.id.content);

        // Runs after contentLayout is found, since the builders add to it and read its child
        // count.
        buildSections();
    }

    private void buildSections() {
        for (Section section : sections) {
            ViewGroup sectionLayout = buildSection(section);
            // The alpha byte is zero, so this background is fully transparent.
            sectionLayout.setBackgroundColor(0x0000ff00);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each section is attached only after it is built, so buildSection sees just the
            // earlier sections in contentLayout.
            contentLayout.addView(sectionLayout, params);
        }
    }

    private ViewGroup buildSection(Section section) {
        LinearLayout sectionLayout = new LinearLayout(getContext());
        sectionLayout.setOrientation(LinearLayout.VERTICAL);

        // The separator goes only above sections after the first: while the first section is built
        // contentLayout has 0 children, for the second it has 1, and so on.
        if (contentLayout.getChildCount() > 0) {
            View separator = new View(getContext());
            separator.setBackgroundColor(0xff909090);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitUtils.dipToPx(1));
            sectionLayout.addView(separator, params);
        }

        TextView titleView = new TextView(getContext());
        titleView.setText(getContext().getString(section.titleId));
        titleView.setText(section.titleId);
        titleView.setTextColor(0xff0078c1);
        titleView.setTextSize(15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(UnitUtils.dipToPx(7), UnitUtils.dipToPx(7), UnitUtils.dipToPx(7), UnitUtils.dipToPx(7));
        sectionLayout.addView(titleView, params);

        ViewGroup entriesLayout = buildSectionEntries(section.entries);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // No top margin here because the title above already has a 7dp bottom margin.
        params1.setMargins(UnitUtils.dipToPx(7), 0, UnitUtils.dipToPx(7), UnitUtils.dipToPx(7));
        sectionLayout.addView(entriesLayout, params1);

        return sectionLayout;
    }

    /**
     * Returns a table with ceil(n/3) rows of exactly three cells; an empty array yields an empty
     * table. index advances with i even past the end, and out-of-range slots get a blank View so
     * each row keeps three equal cells. Example with 4 entries: row one holds indices 0 to 2, row
     * two holds button 3 plus blanks for 4 and 5, then index is 6 and the loop stops.
     */
    private ViewGroup buildSectionEntries(Section.Entry[] entries) {
        TableLayout entriesLayout = new TableLayout(getContext());
        int index = 0;
        while (index < entries.length) {
            TableRow row = new TableRow(getContext());
            for (int i = 0; i < 3; i++, index++) {
                View view;
                if (index < entries.length) {
                    Section.Entry entry = entries[index];
                    Button entryButton = new Button(getContext());
                    entryButton.setTextColor(getResources().getColor(R.color.dark_grey));
                    entryButton.setTextSize(12);
                    entryButton.setText(entry.titleId);
                    entryButton.setEllipsize(TextUtils.TruncateAt.END);
                    entryButton.setSingleLine(true);
                    // The tag is how onClick learns which entry was pressed, so it must be a
                    // MenuEntry.
                    entryButton.setTag(entry.entry);
                    entryButton.setBackgroundResource(R.drawable.bt_menu_entry);
                    entryButton.setOnClickListener(this);
                    view = entryButton;
                } else {
                    view = new View(getContext());
                }
                // Zero width with weight 1 splits the row width equally between the three
                // 26dp-high cells; cells after the first get a 4dp gap on the left.
                TableRow.LayoutParams params = new TableRow.LayoutParams(0, UnitUtils.dipToPx(26), 1);
                if (i > 0) {
                    params.setMargins(UnitUtils.dipToPx(4), 0, 0, 0);
                }
                row.addView(view, params);
            }
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            // Rows after the first get a 3dp top gap, judged by how many rows the table already
            // holds.
            if (entriesLayout.getChildCount() > 0) {
                params.setMargins(0, UnitUtils.dipToPx(3), 0, 0);
            }
            entriesLayout.addView(row, params);
        }
        return entriesLayout;
    }

    // region ContainerView implementation
    @Override
    public void setExtras(Parcelable extras) {
        // The extras are not read; showing the menu again only resets the scroll to the top.
        contentScrollView.scrollTo(0, 0);
    }

    @Override
    public void setContainer(ContainerActivity container) {
        this.container = container;
    }
    // endregion

    // region OnClickListener implementation
    @Override
    public void onClick(View v) {
        // The cast holds because only entry buttons, each tagged with a MenuEntry in
        // buildSectionEntries, use this listener.
        MenuEntry entry = (MenuEntry) v.getTag();
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_KEY_MENU_ENTRY, entry);
        // container stays null until setContainer runs, so a click before that would throw here.
        container.setResult(Activity.RESULT_OK, returnIntent);
        container.finish();
    }
    // endregion
}
