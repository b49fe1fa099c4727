/*
 * Shows one month's custody position extract for the current account as a list of groups, each
 * drawn as a header of field names above rows of values. Month and year spinners start at today's
 * date. While listening is on, changing either spinner makes updateDate read both spinners, and
 * requestData then asks HomeBrokerBusiness for that month with a zero-padded month string. The
 * reply reaches answerReceived and then setupData, which either swaps the loading view for the
 * list or shows the no-data state. The adapter builds each row from the shared extract through
 * headerToGroup and valueToGroup.
 */
package br.com.tornebex.mirae.views.account;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.CustodyExtract;
import br.com.tornebex.util.UnitUtils;
import br.com.tornebex.widget.NoDataLoadingView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccountCustodyPositionExtractView extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {
    /**
     * The last extract given to setupData. The adapter reads it on every call, and null means the
     * list has no rows.
     */
    private CustodyExtract extract;
    private ListView listView;
    private NoDataLoadingView loadingView;
    private Spinner comboMonth;
    private Spinner comboYear;
    /**
     * month is 0-based (0 to 11), as Calendar.MONTH gives it, and doubles as the month spinner
     * position. year is the full year number.
     */
    private int month, year;
    /**
     * True only between addListeners and removeListeners. Spinner callbacks send a request only
     * while it is true, so selections made before registration, such as the initial setSelection,
     * send nothing.
     */
    private boolean listening;

    public AccountCustodyPositionExtractView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_account_custody_position_extract, this, true);

        Calendar c = Calendar.getInstance();
        month = c.get(Calendar.MONTH);
        year = c.get(Calendar.YEAR);

        comboMonth = (Spinner)findViewById(R.id.combo_month);
        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(getContext(), R.array.months, android.R.layout.simple_spinner_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        comboMonth.setAdapter(monthAdapter);
        // The spinner position is used directly as the 0-based month here and in updateDate, so
        // the months array must list the months in calendar order.
        comboMonth.setSelection(month);
        comboMonth.setOnItemSelectedListener(new OnDateSelectedListener());

        comboYear = (Spinner)findViewById(R.id.combo_year);
        List<CharSequence> years = new ArrayList<CharSequence>();
        // the current year and the 99 years before it
        for(int i = 0; i < 100; i++) {
            // Position 0 is the current year Y, followed by Y-1 down to Y-99. No selection is set,
            // so the spinner starts on position 0, the current year.
            years.add(Integer.toString(year - i));
        }
        ArrayAdapter<CharSequence> yearAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        comboYear.setAdapter(yearAdapter);
        comboYear.setOnItemSelectedListener(new OnDateSelectedListener());

        listView = (ListView)findViewById(R.id.list_view);
        // The adapter reads the extract field rather than a copy, so setupData must call
        // notifyDataSetChanged after replacing it.
        listView.setAdapter(new CustodyExtractListAdapter());

        loadingView = (NoDataLoadingView)findViewById(R.id.list_loading);
    }

    @Override
    public void addListeners() {
        listening = true;
        // listening is set before registering, so spinner changes after this point send requests.
        // Both the extract and its status answer are routed to answerReceived.
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.CustodyPositionExtract, this);
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.CustodyPositionExtractStatus, this);
    }

    @Override
    public void removeListeners() {
        listening = false;
        // Unregisters this view from every answer name. clear then resets it to the loading state,
        // so stale rows are not shown when it is attached again.
        HomeBrokerBusiness.getInstance(getContext()).removeListener(this);

        clear();
    }

    @Override
    public void requestData() {
        // The loading view stays up until an answer reaches setupData.
        listView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        loadingView.startAnimating();

        String account = HomeBrokerBusiness.getInstance(getContext()).getCurrentAccount().number;
        String yearString = Integer.toString(year);
        String monthString = Integer.toString(month + 1); // faz plus 1 pq os meses contam de 0 a 11 (invés de 1 a 12)
        // Pads to two digits: month 2 becomes "3" and then "03", while month 11 becomes "12" and
        // stays as it is.
        if(monthString.length() == 1) {
            monthString = "0" + monthString;
        }

        HomeBrokerBusiness.getInstance(getContext()).getCustodyPositionExtract(account, yearString, monthString);
    }

    @Override
    public void answerReceived(Answer answer) {
        // Only a successful CustodyPositionExtract answer fills the list. A failed extract or
        // status answer shows no data. A successful status answer changes nothing.
        if(answer.result == Answer.Result.Success) {
            if(answer.name == Answer.Name.CustodyPositionExtract) {
                // The cast requires a successful CustodyPositionExtract answer to be a
                // CustodyExtract instance.
                setupData((CustodyExtract)answer);
            }
        } else {
            setupData(null);
        }
    }

    /**
     * Puts the view back into the animating loading state, then asks again for the month and year
     * already selected.
     */
    public void refresh() {
        clear();
        requestData();
    }

    public void clear() {
        // The null call switches to no-data, and the lines below turn that back into the animating
        // loading state.
        setupData(null);

        listView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        loadingView.startAnimating();
    }

    /**
     * A non-null extract makes the list visible first. setupEntries runs before groups is read,
     * and the empty check below can still fall back to no-data, for example for an extract with
     * zero groups.
     */
    public void setupData(CustodyExtract ce) {
        if(ce != null) {
            listView.setVisibility(VISIBLE);
            loadingView.stopAnimating();
            loadingView.setVisibility(GONE);
        }

        extract = ce;
        if(extract != null) {
            extract.setupEntries();
        }

        // A null extract, null groups or an empty groups list all end in the no-data message
        // rather than the loading animation.
        if(extract == null || extract.groups == null || extract.groups.size() <= 0) {
            listView.setVisibility(GONE);
            loadingView.setVisibility(VISIBLE);
            loadingView.showNoData();
        } else {
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void updateDate() {
        month = comboMonth.getSelectedItemPosition();
        // The month comes from the spinner position, and the year is parsed from the selected
        // item's text.
        year = Integer.valueOf(comboYear.getSelectedItem().toString());

        // Each change requests at once without calling clear, so the old rows stay until the
        // answer arrives.
        requestData();
    }

    /**
     * Builds a vertical block: the group name as a full-width title, then a horizontal row with
     * one equal-weight cell per field name. It reads extract.groups, so extract must be non-null
     * and location must be below the group count.
     */
    public LinearLayout headerToGroup(int location) {
        CustodyExtract.CustodyExtractGroup group = extract.groups.get(location);

        LinearLayout layout = new LinearLayout(getContext(), null);
        layout.setOrientation(VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1);

        TextView title = new TextView(getContext(), null);
        title.setBackgroundColor(getResources().getColor(R.color.light_grey));
        title.setTextColor(getResources().getColor(R.color.dark_grey));
        title.setPadding(0, UnitUtils.dipToPx(3), 0, UnitUtils.dipToPx(3));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(12);
        title.setMaxLines(1);
        title.setText(group.name);
        layout.addView(title, params);

        LinearLayout columns = new LinearLayout(getContext(), null);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1);
        for(String name : group.fieldNames) {
            TextView title1 = new TextView(getContext(), null);
            title1.setBackgroundColor(getResources().getColor(R.color.light_grey));
            title1.setTextColor(getResources().getColor(R.color.dark_grey));
            title1.setPadding(0, UnitUtils.dipToPx(3), 0, UnitUtils.dipToPx(3));
            title1.setGravity(Gravity.CENTER);
            title1.setTextSize(12);
            title1.setMaxLines(1);
            title1.setText(name);
            columns.addView(title1, params1);

            params1.setMargins(UnitUtils.dipToPx(1), 0, 0, 0);
        }

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1);
        params2.setMargins(0, UnitUtils.dipToPx(1), 0, 0);
        layout.addView(columns, params2);

        return layout;
    }

    /**
     * Adds one horizontal line per item and one equal-weight cell per value. The columns line up
     * with the header only when each item holds as many values as the group has field names.
     */
    public LinearLayout valueToGroup(int location) {
        CustodyExtract.CustodyExtractGroup group = extract.groups.get(location);

        LinearLayout layout = new LinearLayout(getContext(), null);
        layout.setOrientation(VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1);

        for(List<String> item : group.items) {
            LinearLayout line = new LinearLayout(getContext(), null);
            for(String value : item) {
                TextView title = new TextView(getContext(), null);
                title.setTextColor(getResources().getColor(R.color.dark_grey));
                title.setPadding(0, UnitUtils.dipToPx(3), 0, UnitUtils.dipToPx(3));
                title.setGravity(Gravity.CENTER);
                title.setTextSize(12);
                title.setMaxLines(1);
                title.setText(value);
                line.addView(title, params);
            }
            layout.addView(line, params);
        }

        return layout;
    }

    /**
     * Shared by both spinners, so a change to either one re-reads both values in updateDate.
     */
    private class OnDateSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(listening) {
                updateDate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    private class CustodyExtractListAdapter extends BaseAdapter {
        @Override
        public boolean isEnabled(int position) {
            // Rows are display-only and cannot be selected or clicked.
            return false;
        }

        @Override
        public int getCount() {
            // One row per group, and zero while there is no extract.
            return extract != null ? extract.groups.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the index itself, because getView looks the group up by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles the row container if one is given, otherwise creates it.
            if(convertView == null) {
                convertView = new LinearLayout(getContext(), null);
            }

            LinearLayout layout = (LinearLayout)convertView;
            // Recycled rows are emptied and rebuilt with fresh header and value blocks on every
            // call.
            layout.removeAllViews();
            layout.setOrientation(VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

            layout.addView(headerToGroup(position), params);
            layout.addView(valueToGroup(position), params);

            return convertView;
        }
    }
}
