/*
 * Shows the details of one position entry as a vertical list of bold title and right-aligned value
 * rows, grouped by thin dividers, with two buttons that leave for the quote or the sell screen of
 * that entry's code. The entry arrives through setExtras, called by the phone container or the
 * tablet modal. showMyPositionEntry fills the rows and also stores the code that the buttons read.
 * On phones the host ContainerActivity is set through setContainer and is finished after a button
 * opens the next screen; in a modal it stays null.
 */
package br.com.tornebex.mirae.views.account;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.MyPositionEntry;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.ContainerView;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.util.UnitUtils;

public class AccountMyPositionDetailsView extends LinearLayout implements ContainerView {
    public static final String EXTRA_ENTRY = "EXTRA_ENTRY";

    /**
     * Stock code of the last entry shown; both button handlers read it, so it is null until
     * showMyPositionEntry has run.
     */
    private String code;
    /**
     * Container inside the inflated layout; every row and divider is appended here.
     */
    private LinearLayout content;
    /** The ContainerActivity hosting this view on phones, finished when a button leaves it; null in a tablet modal. */
    private ContainerActivity container;

    public AccountMyPositionDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Infla o layout
        LayoutInflater.from(context).inflate(R.layout.view_account_my_position_details, this, true);

        // Referencia elementos da UI
        content = (LinearLayout) findViewById(R.id.content);

        // Associa comportamento aos botões
        findViewById(R.id.bt_quotes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().showQuote(code);
                // Finishing the phone container after showQuote leaves the quote screen in front
                // instead of these details.
                if (container != null) container.finish();
            }
        });
        findViewById(R.id.bt_sell).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores a Stock built from the code alone as the shared current stock first;
                // showSell itself is passed null.
                HomeBrokerBusiness.getInstance(getContext()).setCurrentStock(new Stock(code, null));
                MainActivity.getInstance().showSell(null);
                if (container != null) container.finish();
            }
        });
    }

    /**
     * Appends rows in a fixed order and never removes earlier ones, so a second call adds a second
     * full set below the first. The entry, its currentPrice and its preClosingPrice must be
     * non-null, since all three are dereferenced.
     */
    public void showMyPositionEntry(MyPositionEntry entry) {
        code = entry.code;

        // Código
        addValue("Código", entry.code);
        addDivider();

        // Preço médio
        addValue("Preço médio", MiraeUtils.formatPrice(entry.averagePrice));
        addDivider();

        // Quantidades
        addValue("Quantidade inicial", Long.toString(entry.initialQuantity));
        addValue("Quantidade final", Long.toString(entry.currentQuantity));
        addDivider();

        // Saldo de quantidade de dias
        addValue("D+0", entry.d0);
        addValue("D+1", entry.d1);
        addValue("D+2", entry.d2);
        addValue("D+3", entry.d3);
        addDivider();

        // Quantidades executadas
        addValue("Qtd. executada - compra", Long.toString(entry.executedBuyQuantity));
        addValue("Qtd. executada - venda", Long.toString(entry.executedSellQuantity));
        addDivider();

        // Quantidades não executadas
        addValue("Qtd. não executada - compra", Long.toString(entry.nonExecutedBuyQuantity));
        addValue("Qtd. não executada - venda", Long.toString(entry.nonExecutedSellQuantity));
        addDivider();

        // Preços
        addValue("Preço - último", MiraeUtils.formatCurrency(entry.currentPrice.doubleValue()));
        addValue("Preço - fechamento", MiraeUtils.formatCurrency(entry.preClosingPrice.doubleValue()));
    }

    /**
     * Builds one horizontal row and appends it to content. Title and value share one params object
     * of weight 1, so they split the row width evenly, with the title on the left and the value on
     * the right.
     */
    private void addValue(String title, String value) {
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        // 5 dp of padding on the outer side, top and bottom only, converted to pixels; the value
        // mirrors this on its right side.
        titleView.setPadding(UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), 0, UnitUtils.dipToPx(5));
        titleView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));

        TextView valueView = new TextView(getContext());
        valueView.setText(value);
        valueView.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        valueView.setPadding(0, UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5));
        valueView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));

        LinearLayout line = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        line.addView(titleView, params);
        line.addView(valueView, params);
        // A fresh params object without weight is needed for the row itself inside the vertical
        // content.
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content.addView(line, params);
    }

    private void addDivider() {
        LinearLayout divider = new LinearLayout(getContext());
        divider.setBackgroundColor(getContext().getResources().getColor(R.color.light_grey));
        // Full width and 1 dp high, so the light grey background reads as a line.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UnitUtils.dipToPx(1));
        content.addView(divider, params);
    }

    // --------------------------------------------------------------------------------------------
    // ContainerView
    // --------------------------------------------------------------------------------------------

    @Override
    public void setContainer(ContainerActivity container) {
        this.container = container;
    }

    @Override
    public void setExtras(Parcelable extras) {
        // Any Parcelable that is not a MyPositionEntry throws ClassCastException here.
        showMyPositionEntry((MyPositionEntry) extras);
    }
}
