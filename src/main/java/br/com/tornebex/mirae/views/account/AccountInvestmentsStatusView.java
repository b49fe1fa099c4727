/*
 * Lists the current account's investments as of a chosen date, grouped by fund name, with a
 * subtotal for each group and an overall total. The date button opens a DatePickerDialog. Picking
 * a date stores day, month and year, updates the button text, and calls requestData, which sends
 * the account and date to HomeBrokerBusiness. setupData rebuilds the investments map and the keys
 * list from the answer, and the adapter reads both to draw one row per fund. Tapping a line opens
 * its details in a modal on large screens or in a ContainerActivity otherwise.
 */
package br.com.tornebex.mirae.views.account;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Investment;
import br.com.tornebex.mirae.services.models.InvestmentsStatusAnswer;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.util.Helper;
import br.com.tornebex.widget.NoDataLoadingView;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class AccountInvestmentsStatusView extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {
    /**
     * Maps a fund name to its investments. keys keeps the names in first-seen order, because the
     * Hashtable has none, and the adapter maps a position to a fund through keys.
     */
    private Hashtable<String, List<Investment>> investments = new Hashtable<String, List<Investment>>();
    private List<String> keys = new ArrayList<String>();
    private ListView listView;
    private Button dateButton;
    private TextView total;
    /**
     * month is 0-based, as both Calendar and DatePickerDialog use it.
     */
    private int month, year, day;
    private NoDataLoadingView loadingView;
    /**
     * Needed only for the modal on large screens, so it must be set before a line is tapped there.
     */
    private ViewsPanel parentViewsPanel;

    public AccountInvestmentsStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_account_investment_status, this, true);

        dateButton = (Button) findViewById(R.id.date_button);
        dateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        Calendar c = Calendar.getInstance();

        day = c.get(Calendar.DAY_OF_MONTH);
        month = c.get(Calendar.MONTH);
        year = c.get(Calendar.YEAR);

        // Shows today's date in day/month/year form.
        updateDateButtonText();

        total = (TextView) findViewById(R.id.total);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new InvestmentsStatusListAdapter());

        loadingView = (NoDataLoadingView) findViewById(R.id.list_loading);
    }

    public void setParentViewsPanel(ViewsPanel parentViewsPanel) {
        this.parentViewsPanel = parentViewsPanel;
    }

    @Override
    public void addListeners() {
        // Only this one answer name is registered, using its spelling as it appears in
        // Answer.Name.
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.InsvestmentsStatus, this);
    }

    @Override
    public void removeListeners() {
        HomeBrokerBusiness.getInstance(getContext()).removeListener(this);

        clear();
    }

    @Override
    public void requestData() {
        listView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        loadingView.startAnimating();

        String account = HomeBrokerBusiness.getInstance(getContext()).getCurrentAccount().number;
        // GregorianCalendar takes the 0-based month as stored, and the time falls at local
        // midnight of that day.
        GregorianCalendar c = new GregorianCalendar(year, month, day);
        Date date = new Date(c.getTimeInMillis());

        HomeBrokerBusiness.getInstance(getContext()).getInvestmentsStatus(account, date);
    }

    @Override
    public void answerReceived(Answer answer) {
        // Answers with other names are ignored. Any failure of this one empties the list and shows
        // no data.
        if(answer.name == Answer.Name.InsvestmentsStatus) {
            if(answer.result == Answer.Result.Success) {
                setupData((InvestmentsStatusAnswer)answer);
            } else {
                setupData(null);
            }
        }
    }

    public void refresh() {
        clear();
        requestData();
    }

    public void clear() {
        setupData(null);

        listView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        loadingView.startAnimating();
    }

    public void setupData(InvestmentsStatusAnswer answer) {
        // A non-null answer makes the list visible before the data is rebuilt.
        if(answer != null) {
            listView.setVisibility(VISIBLE);
            loadingView.stopAnimating();
            loadingView.setVisibility(GONE);
        }

        if(investments != null) {
            investments.clear();
        } else {
            investments = new Hashtable<String, List<Investment>>();
        }

        if(keys != null) {
            keys.clear();
        } else {
            keys = new ArrayList<String>();
        }

        double totalValue = 0;
        if(answer != null && answer.investments != null) {
            for(Investment iv : answer.investments) {
                // Groups by name in answer order. For example, answers A, B, A give keys [A, B],
                // with A holding two investments.
                if(investments.keySet().contains(iv.name)) {
                    investments.get(iv.name).add(iv);
                } else {
                    List<Investment> list = new ArrayList<Investment>();
                    list.add(iv);
                    investments.put(iv.name, list);
                    keys.add(iv.name);
                }

                // investmentValue is a string parsed with Double.valueOf, so a non-numeric value
                // throws NumberFormatException. For example, "100.5" and "200" add up to 300.5.
                totalValue += Double.valueOf(iv.investmentValue);
            }
        }

        // Set on every call, so a null answer shows a total of zero.
        total.setText(MiraeUtils.formatCurrency(totalValue));

        // With no groups the no-data message replaces the list, while the total still reads zero.
        if(investments.size() > 0) {
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        } else {
            listView.setVisibility(GONE);
            loadingView.setVisibility(VISIBLE);
            loadingView.showNoData();
        }
    }

    private void updateDateButtonText() {
        // The month is shown 1-based with no padding. For example, day 5 with month 0 gives "5/1/"
        // followed by the year.
        dateButton.setText(new StringBuilder().append(day)
                .append("/").append(month + 1)
                .append("/").append(year));
    }

    private void showDatePicker() {
        // The dialog opens on the stored date.
        DatePickerDialog datePicker = new DatePickerDialog(getContext(), new OnDateSet(), year, month, day);
        datePicker.show();
    }

    private class OnDateSet implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Qualified because the parameters shadow these fields.
            AccountInvestmentsStatusView.this.year = year;
            AccountInvestmentsStatusView.this.month = monthOfYear;
            AccountInvestmentsStatusView.this.day = dayOfMonth;

            updateDateButtonText();

            // Requests at once without calling clear, so the old rows stay visible until the
            // answer arrives.
            requestData();
        }
    }

    private class InvestmentsStatusListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return investments.size();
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
            // position leads to keys and then to that fund's list. The cast holds because
            // setupData stores only ArrayList instances, and each list holds at least one
            // investment, so get(0) below is valid.
            final ArrayList<Investment> list = (ArrayList<Investment>)investments.get(keys.get(position));

            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_account_investment_status_item, null);
            }

            TextView title = (TextView)convertView.findViewById(R.id.title);
            title.setText(list.get(0).name);

            LinearLayout lines = (LinearLayout)convertView.findViewById(R.id.content);
            // Clearing first keeps a recycled row from keeping the lines of another fund.
            lines.removeAllViews();

            for(final Investment investment : list) {
                final LinearLayout line = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.view_account_investment_status_item_line, null);
                // The investment rides on the tag, and the click handler reads it back from there.
                line.setTag(investment);
                line.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInvestmentDetails((Investment)line.getTag());
                    }
                });

                TextView investmentValue = (TextView)line.findViewById(R.id.investment_value);
                investmentValue.setText(MiraeUtils.formatCurrency(investment.investmentValue));

                TextView grossValue = (TextView)line.findViewById(R.id.gross_value);
                grossValue.setText(MiraeUtils.formatCurrency(investment.currentGrossValue));

                TextView netValue = (TextView)line.findViewById(R.id.net_value);
                netValue.setText(MiraeUtils.formatCurrency(investment.currentNetValue));

                lines.addView(line);
            }

            // Subtotals are parsed again from the strings. For example, lines of "100" and "50"
            // give an investment subtotal of 150.
            double investmentValueTotal = 0.0, grossValueTotal = 0.0, netValueTotal = 0.0;
            for(Investment investment : list) {
                investmentValueTotal += Double.valueOf(investment.investmentValue);
                grossValueTotal += Double.valueOf(investment.currentGrossValue);
                netValueTotal += Double.valueOf(investment.currentNetValue);
            }

            TextView investmentValue = (TextView)convertView.findViewById(R.id.subtotal_investment_value);
            investmentValue.setText(MiraeUtils.formatCurrency(investmentValueTotal));

            TextView grossValue = (TextView)convertView.findViewById(R.id.subtotal_gross_value);
            grossValue.setText(MiraeUtils.formatCurrency(grossValueTotal));

            TextView netValue = (TextView)convertView.findViewById(R.id.subtotal_net_value);
            netValue.setText(MiraeUtils.formatCurrency(netValueTotal));

            return convertView;
        }
    }

    private void showInvestmentDetails(Investment investment) {
        // On large screens the modal needs parentViewsPanel. Otherwise the detail view's class
        // name and the investment travel as intent extras to ContainerActivity.
        if(Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            // se telas grandes exibe modal com os dados.
            AccountInvestmentsStatusDetailsView detailsView = new AccountInvestmentsStatusDetailsView(getContext(), null);
            detailsView.setExtras(investment);
            parentViewsPanel.showModal(getContext().getString(R.string.title_details), detailsView);
        } else {
            // se telas pequenas mostra dados em nova tela
            Intent intent = new Intent(getContext(), ContainerActivity.class);
            intent.putExtra("EXTRA_VIEW_CLASS", AccountInvestmentsStatusDetailsView.class.getName());
            intent.putExtra("EXTRA_EXTRAS_VIEW", investment);
            getContext().startActivity(intent);
        }
    }
}
