/*
 * Shows every field of one Investment as a vertical list of label/value rows with thin dividers
 * between them. A container passes the Investment to setExtras, which calls showInvestment; that
 * clears the content and adds one row per field in a fixed order under Portuguese labels. In each
 * row the bold label sits on the left and the value on the right, and each takes half the width.
 */
package br.com.tornebex.mirae.views.account;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.Investment;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.ContainerView;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.util.UnitUtils;

public class AccountInvestmentsStatusDetailsView extends LinearLayout implements ContainerView {
    /**
     * The container inside the inflated layout that receives the rows and dividers.
     */
    private LinearLayout content;

    public AccountInvestmentsStatusDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_account_investment_status_details, this, true);

        content = (LinearLayout)findViewById(R.id.content);
    }

    public void showInvestment(Investment investment) {
        // Clearing first makes a repeat call replace the rows instead of appending to them.
        content.removeAllViews();

        addValueLine("Fdo. de investimento", investment.name);
        // Only the date is formatted. Every other value is shown as the string given.
        addValueLine("Data de aplica\u00e7\u00e3o", MiraeUtils.formatDate(investment.investmentDate));
        addValueLine("Qtd de cotas", investment.shareQuantity);
        addValueLine("Valor cota na data da aplic.", investment.shareInvestmentDateValue);
        addValueLine("Valor da aplica\u00e7\u00e3o", investment.investmentValue);
        addValueLine("Valor da cota atual", investment.shareCurrentValue);
        addValueLine("Valor financeiro atual (bruto)", investment.currentGrossValue);
        addValueLine("I.R.", investment.irValue);
        addValueLine("I.O.F.", investment.iofValue);
        addValueLine("Valor financeiro atual (l\u00edq.)", investment.currentNetValue);
        addValueLine("Rendimento bruto (%)", investment.currentGrossIncomePercentage);
    }

    private void addValueLine(String title, String value) {
        LinearLayout line = new LinearLayout(getContext(), null);
        line.setGravity(Gravity.CENTER);
        line.setPadding(UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5));

        // Both text views share this weight of 1, so the label and the value each get half the
        // line.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1);

        TextView textView = new TextView(getContext(), null);
        textView.setGravity(Gravity.LEFT);
        textView.setText(title);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(getResources().getColor(R.color.dark_grey));
        line.addView(textView, params);

        textView = new TextView(getContext(), null);
        textView.setGravity(Gravity.RIGHT);
        textView.setText(value);
        textView.setTextColor(getResources().getColor(R.color.dark_grey));
        line.addView(textView, params);

        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        content.addView(line, lineParams);

        // A divider follows every row, including the last one.
        addDivider();
    }

    private void addDivider() {
        LinearLayout divider = new LinearLayout(getContext());
        divider.setBackgroundColor(getContext().getResources().getColor(R.color.light_grey));

        // A full-width bar one dip high.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, UnitUtils.dipToPx(1));

        content.addView(divider, params);
    }

    @Override
    public void setExtras(Parcelable extras) {
        // The extras must be an Investment, or this cast fails.
        showInvestment((Investment)extras);
    }

    @Override
    public void setContainer(ContainerActivity container) {
        // Do nothing.
    }
}
