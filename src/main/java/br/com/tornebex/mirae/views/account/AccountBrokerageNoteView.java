/*
 * Shows a month's brokerage note for the current account: year and month spinners request the
 * available note dates, picking a day requests that day's note, and the note is rendered as label
 * and value rows. Answers arrive through answerReceived from the HomeBrokerBusiness singleton,
 * which sends date lists to populateDates and notes to populateData. The year, month and day
 * fields hold the current choice and are read by both request methods. addListeners must run
 * before spinner events do anything, since the shared listener drops every event while listening
 * is false.
 */
package br.com.tornebex.mirae.views.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.BrokerageNoteAnswer;
import br.com.tornebex.mirae.services.models.BrokerageNoteRealtimeAnswer;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.util.Helper;
import br.com.tornebex.util.TypeUtils;
import br.com.tornebex.util.UnitUtils;
import br.com.tornebex.widget.NoDataLoadingView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccountBrokerageNoteView extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {

    // fields
    private int year;
    /**
     * Zero-based, as Calendar.MONTH and the month spinner positions are; the request methods add
     * one and zero-pad, so 2 is sent as "03".
     */
    private int month;
    /**
     * Set only from the text of the selected day item, and sent only by daySelected.
     */
    private int day;
    private Spinner comboYear, comboMonth, comboDay;
    private LinearLayout content;
    private ScrollView scrollView;
    private NoDataLoadingView loadingView;
    /**
     * Note from the last populateData call, including a null or empty one.
     */
    private BrokerageNoteRealtimeAnswer brokerageNote;
    /**
     * True between addListeners and removeListeners; spinner events are ignored while it is false.
     */
    private boolean listening;
    /**
     * Used only on large screens when the trades row is clicked, so it must be set by then.
     */
    private ViewsPanel parentViewsPanel;

    public AccountBrokerageNoteView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_account_brokerage_note, this, true);

        // get current year, month and day
        final Calendar calendar = Calendar.getInstance();
        // Today's date seeds the first request: the current month is preselected below, and the
        // current year is at position 0 of the year list.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // setup combos
        comboYear = (Spinner) findViewById(R.id.combo_year);
        List<CharSequence> years = new ArrayList<>();
        // Position 0 is the current year and position i is i years back, so with current year Y
        // the list runs Y down to Y-99 and needs no setSelection.
        for (int i = 0; i < 100; i++) {
            years.add(Integer.toString(year - i));
        }
        ArrayAdapter<CharSequence> yearAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        comboYear.setAdapter(yearAdapter);
        // Each spinner gets its own listener instance, so the firstTime and selected state is kept
        // per spinner.
        comboYear.setOnItemSelectedListener(new OnDateSelectedListener());
        comboMonth = (Spinner) findViewById(R.id.combo_month);
        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(getContext(), R.array.months, android.R.layout.simple_spinner_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        comboMonth.setAdapter(monthAdapter);
        // Matches the zero-based month field, so the month shown agrees with the first request.
        comboMonth.setSelection(month);
        comboMonth.setOnItemSelectedListener(new OnDateSelectedListener());
        comboDay = (Spinner) findViewById(R.id.combo_day);
        // The day spinner has no adapter until populateDates gives it the dates from an answer.
        comboDay.setOnItemSelectedListener(new OnDateSelectedListener());
        content = (LinearLayout) findViewById(R.id.content);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        loadingView = (NoDataLoadingView) findViewById(R.id.list_loading);

    }

    public void setParentViewsPanel(ViewsPanel parentViewsPanel) {
        this.parentViewsPanel = parentViewsPanel;
    }

    @Override
    public void addListeners() {
        listening = true;
        // All three answer names reach answerReceived; a successful BrokerageNoteStatus answer is
        // ignored there, while a failed one clears the view like any failure.
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.BrokerageNote, this);
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.BrokerageNoteRealtime, this);
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.BrokerageNoteStatus, this);
    }

    @Override
    public void removeListeners() {
        listening = false;
        // One call removes every subscription this view made, then the view falls back to the
        // no-data state.
        HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
        clear();
    }

    @Override
    public void requestData() {
        // Content stays hidden behind the loading animation until populateData shows it, or until
        // a failure or empty result switches to no-data.
        scrollView.setVisibility(View.GONE);
        loadingView.setVisibility(VISIBLE);
        loadingView.startAnimating();
        final String accountNumber = HomeBrokerBusiness.getInstance(getContext()).getCurrentAccount().number;
        final String strYear = Integer.toString(year);
        String strMonth = Integer.toString(month + 1);
        if (strMonth.length() == 1) {
            strMonth = "0" + strMonth;
        }
        // Asks by year and month only; daySelected uses the four-argument form to add the day.
        HomeBrokerBusiness.getInstance(getContext()).getBrokerageNote(accountNumber, strYear, strMonth);
    }

    /**
     * Handles selection on all three spinners: a day pick loads that day's note, while a year or
     * month change reloads the date list for the month.
     */
    private class OnDateSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Last position that triggered a reload; -1 means none yet, so any first real pick counts
         * as a change.
         */
        private int selected = -1;
        /**
         * The first callback a year or month spinner reports while listening is swallowed, so the
         * automatic initial selection does not send a second month request.
         */
        private boolean firstTime = true;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Returning here does not consume firstTime, so the first event seen after
            // addListeners is still the one swallowed.
            if (!listening) {
                return;
            }
            // Day selections skip both the firstTime and the same-position checks, so every
            // reported day selection sends a request.
            if (parent == comboDay) {
                daySelected();
            } else {
                if (firstTime) {
                    firstTime = false;
                    return;
                }
                // Picking the same position again does nothing. Because the swallowed first event
                // never sets selected, re-picking the initial month later (selected -1, position
                // 2) still reloads.
                if (selected != position) {
                    selected = position;
                    datesChanged();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Reads both spinners, not only the one that changed, so year and month always come from the
     * current screen state.
     */
    private void datesChanged() {
        month = comboMonth.getSelectedItemPosition();
        // Parsed from the item text; the year spinner holds only integer strings, so this never
        // fails.
        year = Integer.valueOf(comboYear.getSelectedItem().toString());
        requestData();
    }

    private void daySelected() {
        scrollView.setVisibility(View.GONE);
        loadingView.setVisibility(VISIBLE);
        loadingView.startAnimating();
        // The day comes from the date list text, so every entry in the answer's dates must parse
        // as an integer or Integer.valueOf throws NumberFormatException.
        day = Integer.valueOf(comboDay.getSelectedItem().toString());
        final String accountNumber = HomeBrokerBusiness.getInstance(getContext()).getCurrentAccount().number;
        final String strYear = Integer.toString(year);
        String strMonth = Integer.toString(month + 1);
        if (strMonth.length() == 1) {
            strMonth = "0" + strMonth;
        }
        // Unlike the month, the day is not zero-padded: day 5 is sent as "5".
        final String strDay = Integer.toString(day);
        HomeBrokerBusiness.getInstance(getContext()).getBrokerageNote(accountNumber, strYear, strMonth, strDay);
    }

    @Override
    public void answerReceived(Answer answer) {
        // Any non-success answer of a subscribed name clears the view, whichever request it
        // belongs to.
        if (answer.result == Answer.Result.Success) {
            if (answer.name == Answer.Name.BrokerageNote) {
                populateDates((BrokerageNoteAnswer) answer);
            } else if (answer.name == Answer.Name.BrokerageNoteRealtime) {
                populateData((BrokerageNoteRealtimeAnswer) answer);
            }
        } else {
            clear();
        }
    }

    public void refresh() {
        // clear shows no-data first; requestData then switches the loading view to its animation.
        clear();
        requestData();
    }

    /**
     * Only hides the content; rows from an earlier note stay in content and reappear when the
     * scroll view is shown again.
     */
    public void clear() {
        scrollView.setVisibility(View.GONE);
        loadingView.setVisibility(VISIBLE);
        loadingView.showNoData();
    }

    private void populateDates(BrokerageNoteAnswer note) {
        // A null answer gives an empty day list. No day can then be selected and no note request
        // follows, so an empty list shows the no-data state.
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, note != null ? note.dates : new ArrayList<String>());
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        comboDay.setAdapter(dayAdapter);
        if (dayAdapter.isEmpty()) {
            clear();
        }
    }

    /**
     * Rebuilds the whole content area from the given note; a null note still produces every row,
     * with null text or formatted zeros.
     */
    private void populateData(BrokerageNoteRealtimeAnswer brokerageNote) {
        // Showing first and then possibly hiding below means a note without clientCPFOrSimilar
        // still ends in the no-data state.
        if (brokerageNote != null) {
            scrollView.setVisibility(View.VISIBLE);
            loadingView.stopAnimating();
            loadingView.setVisibility(GONE);
        }
        this.brokerageNote = brokerageNote;
        // A note lacking clientCPFOrSimilar is treated as empty, even though its other fields are
        // still rendered into the hidden content.
        if (this.brokerageNote == null || this.brokerageNote.clientCPFOrSimilar == null) {
            scrollView.setVisibility(View.GONE);
            loadingView.setVisibility(VISIBLE);
            loadingView.showNoData();
        }
        // Clearing first keeps repeated answers from stacking a second copy of the rows.
        content.removeAllViews();
        LinearLayout.LayoutParams vpLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout linearClient = new LinearLayout(getContext(), null);
        linearClient.setGravity(Gravity.CENTER);
        linearClient.setPadding(UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5));
        linearClient.setBackgroundColor(getResources().getColor(R.color.light_grey));
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(getContext(), null);
        textView.setTextSize(14);
        textView.setTextColor(getResources().getColor(R.color.dark_grey));
        textView.setText("Cliente: ");
        linearClient.addView(textView, llParams);
        textView = new TextView(getContext(), null);
        textView.setTextSize(14);
        textView.setTextColor(getResources().getColor(R.color.dark_grey));
        textView.setText(this.brokerageNote == null ? null : this.brokerageNote.clientName);
        linearClient.addView(textView, llParams);
        content.addView(linearClient, vpLParams);
        addValueLine("CPF/CNPJ/CVM/COB", this.brokerageNote == null ? null : this.brokerageNote.clientCPFOrSimilar);
        addValueLine("Código Cliente", this.brokerageNote == null ? null : this.brokerageNote.clientCode);
        addValueLine("Acessor", this.brokerageNote == null ? null : this.brokerageNote.clientAdviser);
        // Inflated against this view for layout params but not attached, since it is added to
        // content below.
        LinearLayout linearBT = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_account_brokerage_note_trades_bt, this, false);
        // The handler captures the note passed to this call, so each rebuild binds the trades row
        // to its own note.
        linearBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Large screens open the trades view as a modal inside parentViewsPanel; smaller
                // ones start ContainerActivity with the view class name and the note as extras.
                if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
                    AccountBrokerageNoteTradesView accountBrokerageNoteTradesView = new AccountBrokerageNoteTradesView(getContext(), null);
                    accountBrokerageNoteTradesView.setExtras(brokerageNote);
                    parentViewsPanel.showModal(getContext().getString(R.string.title_trades), accountBrokerageNoteTradesView);
                } else {
                    Intent intentContainer = new Intent(getContext(), ContainerActivity.class);
                    intentContainer.putExtra("EXTRA_VIEW_CLASS", AccountBrokerageNoteTradesView.class.getName());
                    intentContainer.putExtra("EXTRA_EXTRAS_VIEW", brokerageNote);
                    getContext().startActivity(intentContainer);
                }
            }
        });
        content.addView(linearBT, vpLParams);

        // Summary of business
        addTitle("Resumo de negócios");
        addValueLine("Debêntures", "0");
        // Each currency row falls back to formatting 0 when there is no note.
        addValueLine("Compras à vista", MiraeUtils.formatCurrency(this.brokerageNote == null ? 0 : TypeUtils.safeDoubleFromBigDecimal(this.brokerageNote.cashBuy)));
        addValueLine("Vendas à vista", MiraeUtils.formatCurrency(this.brokerageNote == null ? 0 : TypeUtils.safeDoubleFromBigDecimal(this.brokerageNote.cashSell)));
        addValueLine("Opções - compras", MiraeUtils.formatCurrency(this.brokerageNote == null ? 0 : TypeUtils.safeDoubleFromBigDecimal(this.brokerageNote.optionsBuy)));
        addValueLine("Opções - vendas", MiraeUtils.formatCurrency(this.brokerageNote == null ? 0 : TypeUtils.safeDoubleFromBigDecimal(this.brokerageNote.optionsSell)));
        addValueLine("Operações à termo", "0");
        addValueLine("Valor das oper. c/ títulos públ. (v. nom.)", "0");
        addValueLine("Valor das operações", MiraeUtils.formatCurrency(this.brokerageNote == null ? 0 : TypeUtils.safeDoubleFromBigDecimal(this.brokerageNote.totalOperations)));

        // Specifications
        addTitle("Especificações diversas");
        // Passes the field itself, or null with no note, instead of going through the 0 fallback
        // used by the other rows.
        addValueLine("IRRF Day-Trade : Base R$", MiraeUtils.formatCurrency(this.brokerageNote == null ? null : this.brokerageNote.IRRFDayTrade));
        addValueLine("Projeção R$", MiraeUtils.formatCurrency(this.brokerageNote == null ? 0 : TypeUtils.safeDoubleFromBigDecimal(this.brokerageNote.projectionInReais)));

        // Financial summary
        addTitle("Resumo Financeiro");
        // Rows with an empty value act as subheadings that group the tax rows below them.
        addValueLine("CBLC", "");
        addValueLine("Valor líquido das operações", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.totalLiquid));
        addValueLine("Taxa de liquidação", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.liquidationTax));
        addValueLine("Taxa de Registro", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.registerTax));
        addValueLine("Total CBLC", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.totalCBLC));
        addValueLine("Bovespa / Soma", "");
        addValueLine("Taxa de termo/opções", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.termOptionsTax));
        addValueLine("Taxa A.N.A.", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.ANATax));
        addValueLine("Emolumentos", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.feeTax));
        addValueLine("Total Bovespa / Soma", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.totalBovespa));
        addValueLine("Corretagem / Despesas", "");
        addValueLine("Corretagem", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.brokerage));
        addValueLine("ISS ( SÃO PAULO )", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.ISSTax));
        // The label carries the base amount and the value column carries the tax with its D/C
        // marker.
        addValueLine("I.R.R.F. s/ operações, base R$: " + MiraeUtils.formatCurrency(this.brokerageNote == null ? 0 : TypeUtils.safeDoubleFromBigDecimal(this.brokerageNote.IRRFWithoutOperations)), this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.IRRFWithoutOperationsReais));
        addValueLine("Outras", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.brokerageOthers));
        addValueLine("Total corretagem / Despesas", this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.totalBroker));
        // The label ends with the formatted settlement date; with no note, formatDate receives
        // null.
        addValueLine("Líquido para " + MiraeUtils.formatDate(this.brokerageNote == null ? null : this.brokerageNote.totalLiquidDate), this.brokerageNote == null ? null : valueWithChar(this.brokerageNote.totalLiquidReais));

    }

    /**
     * Formats the amount and appends a debit or credit marker: zero and positive values get "D",
     * negative ones "C", so -12.5 becomes the formatted -12.5 followed by " | C".
     */
    private String valueWithChar(BigDecimal bigDecimal) {
        final double value = TypeUtils.safeDoubleFromBigDecimal(bigDecimal);
        return MiraeUtils.formatCurrency(value)
                + " | " + (value >= 0 ? "D" : "C");
    }

    /**
     * Full-width section header; its 7dp vertical padding sets it apart from the 5dp value rows.
     */
    private void addTitle(String title) {
        TextView textView = new TextView(getContext(), null);
        textView.setTextSize(14);
        textView.setTextColor(getResources().getColor(R.color.dark_grey));
        textView.setBackgroundColor(getResources().getColor(R.color.light_grey));
        textView.setPadding(UnitUtils.dipToPx(5), UnitUtils.dipToPx(7), UnitUtils.dipToPx(5), UnitUtils.dipToPx(7));
        textView.setText(title);

        LinearLayout.LayoutParams vpLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(textView, vpLParams);

    }

    /**
     * Builds one row of two text views, a bold left-aligned label and a right-aligned value, and
     * follows it with a divider.
     */
    private void addValueLine(String label, String value) {
        LinearLayout linearLine = new LinearLayout(getContext(), null);
        linearLine.setGravity(Gravity.CENTER);
        linearLine.setPadding(UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5));
        // Both children share this params object with weight 1, so label and value each take half
        // of the row width.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        TextView textView = new TextView(getContext(), null);
        textView.setTextSize(12);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(getResources().getColor(R.color.dark_grey));
        textView.setText(label);
        textView.setTypeface(null, Typeface.BOLD);
        linearLine.addView(textView, llParams);
        textView = new TextView(getContext(), null);
        textView.setTextSize(12);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(getResources().getColor(R.color.dark_grey));
        textView.setText(value);
        linearLine.addView(textView, llParams);

        LinearLayout.LayoutParams vpLParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(linearLine, vpLParams);
        addDivider();
    }

    /**
     * The height of 1 is in raw pixels, not dp, so the line stays one pixel thick at any screen
     * density.
     */
    private void addDivider() {
        LinearLayout line = new LinearLayout(getContext());
        line.setBackgroundColor(getContext().getResources().getColor(R.color.light_grey));
        LinearLayout.LayoutParams linePrm = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        content.addView(line, linePrm);
    }
}
