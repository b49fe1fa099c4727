/*
 * Builds an on-screen form for creating or editing a stock order and carries it through entry,
 * confirmation and result. The constructor inflates a shared frame, puts a content layout chosen
 * by the subclass into its scroll view and wires whichever fields that layout contains, so every
 * optional field is null-checked before use. Quotes fill the lot and market labels and a default
 * quantity, and typing in quantity or price refreshes the computed value. Subclasses override send
 * and confirm, call setValidated to switch between the entry and confirmation button bars, and
 * call finishTransaction to replace the form with the result panel. Clear, or OK on the result
 * panel, then resets the form or navigates away, depending on setupButtons.
 */
package br.com.tornebex.mirae.views.orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.OrderType;
import br.com.tornebex.mirae.services.models.StockOrderAnswer;
import br.com.tornebex.mirae.services.models.StockOrderValidity;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.util.ActivityHelper;
import br.com.tornebex.util.TypeUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class OrderView extends LinearLayout implements View.OnClickListener
{
    public static enum ButtonColor {Blue, Green, Purple, Red}
    public static enum ButtonType {Clear, Orders, Custody}
    
    // Constants
    private static final int DIALOG_ID_FORM_ERROR              = 0;
    private static final int DIALOG_ID_QUANTITY_ROUND_LOG_ERROR = 1;

    // Date formats
    private static DateFormat inDateFormat = new SimpleDateFormat("yyyyMMdd-hh:mm:ss");
    /**
     * Day/month/year text shown on the date button.
     */
    private static DateFormat outDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    
    // Properties
    private OrderType orderType;
    private Calendar calendar = GregorianCalendar.getInstance();  // Just in case for newly created orders
    /**
     * True while the form waits for confirmation; setValidated keeps this flag, the enabled state
     * and the visible button bar in step.
     */
    private boolean validated;
    private ButtonType clearButtonType;
    private OrderViewListener listener;
    private String resultOrderNumber;     // keeps track of which order has just been sent and is showing the result
    /**
     * The quote for the shown stock; updateQuote merges a quote with the same key into it and
     * replaces it otherwise.
     */
    protected StockQuote quote;
    /**
     * Order being edited, or null for a new order; setOrder and clear set it.
     */
    protected StockOrderAnswer order;
    
    private ActivityHelper activityHelper;
    
    // UI outlets
    private LinearLayout formLayout;
    private ScrollView  contentScrollView;
    private View        contentView;
    private TextView    stockLotTextView;
    private TextView    stockMarketTextView;
    private TextView    orderNumberTextView;
    private TextView    offerTypeTextView;
    /**
     * These fields are protected so subclasses can read and validate them; each is null when the
     * content layout does not contain it.
     */
    protected Spinner   validitySpinner;
    protected Button    dateButton;
    protected EditText  quantityEditText;
    protected EditText  triggerPriceEditText;
    protected EditText  priceEditText;
    protected EditText  triggerPriceGainEditText;
    protected EditText  priceGainEditText;
    /**
     * A subclass sets this before showAlertWithMessage; when the form-error dialog is dismissed
     * the view gets focus and the field is reset to null.
     */
    protected View      nextFocusedView;
    private   TextView  valueTextView;
    private   LinearLayout buttonsLayout;
    private   LinearLayout confirmButtonsLayout;
    private   LinearLayout resultOrderNumberLayout;
    private   TextView  resultOrderNumberTextView;
    
    public OrderView(Context context)
    {
        super(context);
    }

    protected OrderView(Context context, OrderType orderType, int contentLayoutId, int contentBackgroundColorId)
    {
        super(context);

        this.orderType = orderType;
        
        // The context must be an Activity, or this cast throws ClassCastException.
        activityHelper = new ActivityHelper((Activity)getContext());
        activityHelper.setDialogClickListener(new ErrorDialogClickListener());
        
        // Attaching to this view lets the findViewById calls below search both the shared frame
        // and, once added, the content layout.
        LayoutInflater.from(context).inflate(R.layout.view_order, this, true);
        
        formLayout          = (LinearLayout)findViewById(R.id.form_layout);
        contentScrollView   = (ScrollView)findViewById(R.id.content_scrollview);
        contentScrollView.setBackgroundResource(contentBackgroundColorId);
        
        // Inflated without a parent, then added with wrap-content, horizontally centred
        // parameters.
        contentView = LayoutInflater.from(getContext()).inflate(contentLayoutId, null);
        contentView.setBackgroundResource(contentBackgroundColorId);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        contentScrollView.addView(contentView, layoutParams);
        
        stockLotTextView        = (TextView)findViewById(R.id.stock_lot_textview);
        stockMarketTextView     = (TextView)findViewById(R.id.stock_market_textview);
        orderNumberTextView     = (TextView)findViewById(R.id.order_number_textview);
        offerTypeTextView       = (TextView)findViewById(R.id.offer_type_textview);
        validitySpinner         = (Spinner)findViewById(R.id.validity_spinner);
        if (validitySpinner != null)
        {
            // STOP orders use their own label array; getValidityAtPosition picks the matching
            // value array, so each label array must list its entries in the same order as its
            // value array.
            int validitiesArrayId = orderType == OrderType.STOP ? R.array.stock_stop_order_validities : R.array.stock_order_validities;
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), validitiesArrayId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            validitySpinner.setAdapter(adapter);
            validitySpinner.setOnItemSelectedListener(new ValidityOnItemSelectedListener());
        }
        dateButton              = (Button)findViewById(R.id.date_button);
        if (dateButton != null)
        {
            dateButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { showDateDialog(); }});
        }
        quantityEditText        = (EditText)findViewById(R.id.quantity_edittext);
        if (quantityEditText != null)
        {
            quantityEditText.setOnFocusChangeListener(new QuantityFocusChangeListener());
            quantityEditText.addTextChangedListener(new QuantityTextWatcher());
        }
        triggerPriceEditText    = (EditText)findViewById(R.id.trigger_price_edittext);
        if (triggerPriceEditText != null)
        {
            triggerPriceEditText.setOnFocusChangeListener(new PriceFocusChangeListener());
            triggerPriceEditText.addTextChangedListener(new PriceTextWatcher(triggerPriceEditText));
        }
        priceEditText           = (EditText)findViewById(R.id.price_edittext);
        if (priceEditText != null)
        {
            priceEditText.setOnFocusChangeListener(new PriceFocusChangeListener());
            priceEditText.addTextChangedListener(new PriceTextWatcher(priceEditText));
        }
        triggerPriceGainEditText= (EditText)findViewById(R.id.trigger_price_gain_edittext);
        if (triggerPriceGainEditText != null)
        {
            triggerPriceGainEditText.setOnFocusChangeListener(new PriceFocusChangeListener());
            triggerPriceGainEditText.addTextChangedListener(new PriceTextWatcher(triggerPriceGainEditText));
        }
        priceGainEditText       = (EditText)findViewById(R.id.price_gain_edittext);
        if (priceGainEditText != null)
        {
            priceGainEditText.setOnFocusChangeListener(new PriceFocusChangeListener());
            priceGainEditText.addTextChangedListener(new PriceTextWatcher(priceGainEditText));
        }
        // Looked up only inside the content layout, unlike the other fields.
        valueTextView           = (TextView)contentView.findViewById(R.id.value_textview);
        buttonsLayout           = (LinearLayout)findViewById(R.id.buttons_layout);
        confirmButtonsLayout    = (LinearLayout)findViewById(R.id.confirm_buttons_layout);
        // Confirm and cancel stay hidden until setValidated(true).
        confirmButtonsLayout.setVisibility(View.GONE);
        resultOrderNumberLayout = (LinearLayout)findViewById(R.id.result_order_number_layout);
        findViewById(R.id.result_order_number_content).setBackgroundResource(contentBackgroundColorId);
        resultOrderNumberTextView = (TextView)findViewById(R.id.result_order_number_textview);
        
        // All five buttons go to onClick, which dispatches on the view id.
        findViewById(R.id.bt_clear).setOnClickListener(this);
        findViewById(R.id.bt_send).setOnClickListener(this);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        findViewById(R.id.bt_confirm).setOnClickListener(this);
        findViewById(R.id.bt_ok).setOnClickListener(this);
    }
    
    /** Sets the action of the left button and the backgrounds of the buttons */
    protected void setupButtons(ButtonType clearButtonType, ButtonColor buttonColor)
    {
        // onClick switches on this value for the clear and OK buttons, so setupButtons must run
        // before either is pressed, or the switch on a null enum throws NullPointerException.
        this.clearButtonType = clearButtonType;
        
        int clearResourceId = 0;
        switch (clearButtonType)
        {
        case Clear:     clearResourceId = R.drawable.bt_orders_gray_clear; break;
        case Orders:    clearResourceId = R.drawable.bt_orders_gray_orders; break;
        case Custody:   clearResourceId = R.drawable.bt_orders_gray_custody; break;
        }
        findViewById(R.id.bt_clear).setBackgroundResource(clearResourceId);
        
        int sendResourceId = 0;
        int confirmResourceId = 0;
        switch (buttonColor)
        {
        case Blue:      sendResourceId = R.drawable.bt_orders_blue_send;    confirmResourceId = R.drawable.bt_orders_blue_confirm; break;
        case Green:     sendResourceId = R.drawable.bt_orders_green_send;   confirmResourceId = R.drawable.bt_orders_green_confirm; break;
        case Purple:    sendResourceId = R.drawable.bt_orders_purple_send;  confirmResourceId = R.drawable.bt_orders_purple_confirm; break;
        case Red:       sendResourceId = R.drawable.bt_orders_red_send;     confirmResourceId = R.drawable.bt_orders_red_confirm; break;
        }
        findViewById(R.id.bt_send).setBackgroundResource(sendResourceId);
        findViewById(R.id.bt_confirm).setBackgroundResource(confirmResourceId);
    }
    
    // ---------------------------------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------------------------------

    public OrderViewListener getListener() { return listener; }
    public void setListener(OrderViewListener listener) { this.listener = listener; }
    public boolean isValidated() { return validated; }
    
    /**
     * true locks every content field and shows only cancel and confirm; false unlocks them and
     * shows the entry buttons again.
     */
    protected void setValidated(boolean validated)
    {
        this.validated = validated;
        
        setViewAndSubviewsEnabled(contentView, !validated);
        
        buttonsLayout.setVisibility(validated ? View.GONE : View.VISIBLE);
        confirmButtonsLayout.setVisibility(validated ? View.VISIBLE : View.GONE);
    }
    
    /** Also used on the shared views a form embeds, which take the state of the form they move into. */
    public static void setViewAndSubviewsEnabled(View view, boolean enabled)
    {
    	// Disabling a group alone leaves its children enabled, so the call recurses into every
    	// descendant.
    	view.setEnabled(enabled);
    	if (view instanceof ViewGroup)
    	{
    		ViewGroup viewGroup = (ViewGroup)view;
    		for (int i = 0 ; i < viewGroup.getChildCount() ; i++)
    		{
    			setViewAndSubviewsEnabled(viewGroup.getChildAt(i), enabled);
    		}
    	}
    }
    
    /**
     * quote must not be null: with no earlier quote it becomes this.quote and the roundLot read
     * below throws.
     */
    public void updateQuote(StockQuote quote)
    {
        if (this.quote != null && this.quote.key.equals(quote.key))
        {
            // Same stock: merge into the held quote instead of replacing it.
            this.quote.updateWith(quote);
        }
        else
        {
            this.quote = quote;
            // New stock: reset the labels first, so a quote without lot or market shows "-" and
            // not the previous stock's values.
            if (stockLotTextView    != null) { stockLotTextView.setText("-"); }
            if (stockMarketTextView != null) { stockMarketTextView.setText("-"); }
        }
        if (stockLotTextView    != null && this.quote.roundLot != null) { stockLotTextView.setText(this.quote.roundLot); }
        if (stockMarketTextView != null && this.quote.type    != null) { stockMarketTextView.setText(this.quote.type); }
        if ((orderType != null && quantityEditText != null)
        && (this.quote != null))
        {
            if (this.quote.roundLot != null)
            {
                // The lot becomes the default quantity only when the field is empty or "0", so a
                // quantity the user typed is kept.
                if (quantityEditText.length() == 0 || quantityEditText.getText().toString().equals("0"))
                {
                    quantityEditText.setText(this.quote.roundLot);
                }
            }
            
        }
    }
    
    public void setPrice(String price)
    {
        // PriceTextWatcher recomputes the value only when it reformats the text, so the value is
        // computed again here.
        if (priceEditText != null) { priceEditText.setText(price); calculateFieldsValues(); }
    }
    
    /** This method will populate the order view to be ready for editing an existing order */
    public void setOrder(StockOrderAnswer order)
    {
        this.order = order;
        if (order != null)
        {
            if (orderNumberTextView != null) { orderNumberTextView.setText(order.sequentialOrderNumber()); }
            if (offerTypeTextView   != null) { offerTypeTextView.setText(order.translatedOfferType()); }
            // Selects the position whose value array entry is the order's validity, as
            // getValidityAtPosition reads it back.
            for (int i = 0; validitySpinner != null && i < validitySpinner.getCount(); i++)
            {
                // There is no break, so if several positions map to the same validity the last one
                // is selected.
                if (getValidityAtPosition(i) == order.validity) { validitySpinner.setSelection(i); }
            }
            if (dateButton != null)
            {
                Date date = null;
                if (order.validityDate != null && order.validityDate.length() > 0)
                {
                    try
                    {
                        date = inDateFormat.parse(order.validityDate);
                    }
                    catch (ParseException e)
                    {
                        // On a parse failure date stays null and the calendar is reset to now
                        // below.
                        System.err.println("Couldn't parse the date: " + order.validityDate);
                        e.printStackTrace();
                    }
                }
                if (date != null) calendar.setTimeInMillis(date.getTime()); else calendar = GregorianCalendar.getInstance();
                updateDateButtonText();
            }
            // Setting the text fires QuantityTextWatcher, which recomputes the value.
            if (quantityEditText != null) { quantityEditText.setText(String.valueOf(order.remainingQuanity)); }
            if (priceEditText != null) { priceEditText.setText(MiraeUtils.currencyStringFromString(order.price)); }
        }
        else
        {
            clear();
        }
    }
    
    public void clear()
    {
        // Leaves confirmation mode first, so the reset fields are editable.
        setValidated(false);
        
        contentScrollView.scrollTo(0, 0);
        resultOrderNumber = null;
        order = null;
        // The quote of a stock no longer current is dropped, so the new stock's quote fills the lot.
        if (quote != null && !HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(quote.key)) { quote = null; }
        if (stockLotTextView    != null) { stockLotTextView.setText((quote != null && quote.roundLot != null) ? quote.roundLot : "-"); }
        if (stockMarketTextView != null) { stockMarketTextView.setText((quote != null && quote.type != null)   ? quote.type     : "-"); }
        if (orderNumberTextView != null) { orderNumberTextView.setText("-"); }
        if (offerTypeTextView   != null) { offerTypeTextView.setText("-"); }
        if (validitySpinner     != null) { validitySpinner.setSelection(0); }
        if (dateButton          != null)
        {
            calendar = GregorianCalendar.getInstance();
            updateDateButtonText();
        }
        // With no lot or no order type the quantity is emptied.
        if (quantityEditText    != null) { quantityEditText.setText((quote != null && quote.roundLot != null && orderType != null) ? quote.roundLot : null); }
        // "0,00" is the zero that the currency formatting produces, so PriceTextWatcher leaves it
        // unchanged.
        if (triggerPriceEditText!= null) { triggerPriceEditText.setText("0,00"); }
        if (priceEditText       != null) { priceEditText.setText("0,00"); }
        if (triggerPriceGainEditText != null) { triggerPriceGainEditText.setText("0,00"); }
        if (priceGainEditText   != null) { priceGainEditText.setText("0,00"); }
        if (valueTextView       != null) { valueTextView.setText("0,00"); }
        
        // Shows the form again and hides the result panel shown by finishTransaction.
        formLayout.setVisibility(View.VISIBLE);
        resultOrderNumberLayout.setVisibility(View.GONE);
    }

    public void finishTransaction(String orderNumber)
    {
        // Kept so isShowingTransactionFinish can tell which order the result panel is showing.
        resultOrderNumber = orderNumber;
        formLayout.setVisibility(View.GONE);
        resultOrderNumberLayout.setVisibility(View.VISIBLE);
        resultOrderNumberTextView.setText(StockOrderAnswer.sequentialOrderNumber(orderNumber));
    }

    public boolean isShowingTransactionFinish(String orderNumber)
    {
        // orderNumber must not be null; the method is false whenever the panel is hidden, even if
        // the number matches.
        return (resultOrderNumberLayout.getVisibility() == View.VISIBLE) && orderNumber.equals(resultOrderNumber);
    }

    public long getQuantity()
    {
        // A form without the field reports 0; text is parsed by TypeUtils.safeLongFromString.
        return (quantityEditText == null) ? 0 : TypeUtils.safeLongFromString(quantityEditText.getText().toString());
    }

    public double getTriggerPrice()
    {
        return (triggerPriceEditText == null) ? 0 : MiraeUtils.doubleFromCurrency(triggerPriceEditText.getText().toString());
    }

    public double getPrice()
    {
        return (priceEditText == null) ? 0 : MiraeUtils.doubleFromCurrency(priceEditText.getText().toString());
    }

    public double getTriggerPriceGain()
    {
        return (triggerPriceGainEditText == null) ? 0 : MiraeUtils.doubleFromCurrency(triggerPriceGainEditText.getText().toString());
    }

    public double getPriceGain()
    {
        return (priceGainEditText == null) ? 0 : MiraeUtils.doubleFromCurrency(priceGainEditText.getText().toString());
    }

    public StockOrderValidity getValidity()
    {
        // If nothing is selected the spinner reports position -1, which fails the range check in
        // getValidityAtPosition and yields null.
        return (validitySpinner == null) ? null : getValidityAtPosition(validitySpinner.getSelectedItemPosition());
    }

    public Date getDate()
    {
        // A new Date each call, so callers cannot change the form's calendar through it.
        return new Date(calendar.getTimeInMillis());
    }

    protected void showOrders()
    {
        MainActivity.getInstance().showOrders();
    }

    protected void showCustody()
    {
        MainActivity.getInstance().showMyPosition();
    }

    /**
     * Subclasses override this to validate the fields and call setValidated(true); the base
     * version only logs.
     */
    protected void send()
    {
        System.err.println("You should overload send() in you subclass");
    }

    protected void cancel()
    {
        // Returns from confirmation to editing with the entered values kept.
        setValidated(false);
    }

    protected void confirm()
    {
        // Subclasses override this to submit the order; the base version only logs.
        System.err.println("You should overload send() in you subclass");
    }

    // ---------------------------------------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------------------------------------

    protected StockOrderValidity getValidityAtPosition(int position)
    {
    	int validitiesValueArrayId;
    	if (orderType == OrderType.STOP)
    	{
    		validitiesValueArrayId = R.array.stock_stop_order_validities_value;
    	}
    	else
    	{
    		validitiesValueArrayId = R.array.stock_order_validities_value;
    	}

        // Each entry of the value array is used as an ordinal into StockOrderValidity.values(): if
        // position 2 holds 3, the fourth constant is returned; a position outside the array yields
        // null.
        int validitesValue[] = getContext().getResources().getIntArray(validitiesValueArrayId);
        return (validitesValue != null && position >= 0 && position < validitesValue.length) ? StockOrderValidity.values()[validitesValue[position]] : null;
    }
    
    // ---------------------------------------------------------------------------------------------
    // UI events
    // ---------------------------------------------------------------------------------------------
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // OK on the result panel does the same as the left button: it clears, opens orders or
        // opens custody.
        case R.id.bt_ok:
        case R.id.bt_clear:
            switch (clearButtonType)
            {
            case Clear:
                System.out.println(">>>>> CLEAR");
                clear();
                break;
            case Orders:
                System.out.println(">>>>> ORDERS");
                showOrders();
                break;
            case Custody:
                System.out.println(">>>>> CUSTODY");
                showCustody();
                break;
            }
            break;
            
        case R.id.bt_send:
            send();
            break;
        case R.id.bt_cancel:
            cancel();
            break;
        case R.id.bt_confirm:
            confirm();
            break;
        }
    }
    
    private class ValidityOnItemSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            StockOrderValidity validity = getValidityAtPosition(position);
            // Only ValidToDate uses a date; layouts that have the validity spinner must also have
            // the date button, since it is used here without a null check.
            dateButton.setEnabled(validity == StockOrderValidity.ValidToDate);
            // Alpha 122 of 255 dims the disabled button to about half opacity.
            dateButton.getBackground().setAlpha(dateButton.isEnabled() ? 255 : 122);
        }

        @Override public void onNothingSelected(AdapterView<?> parent) {}
    }
    
    protected void showDateDialog()
    {
        // Calendar.MONTH is zero-based and DatePickerDialog also takes a zero-based month, so it
        // is passed as is; Calendar.DATE is the day of the month.
        Dialog dialog = new DatePickerDialog(getContext(), new DateOnDateSetListener(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dialog.show();
    }
    
    private void updateDateButtonText()
    {
        Date date = getDate();
        dateButton.setText(outDateFormat.format(date));
    }
    
    private class DateOnDateSetListener implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // Only year, month and day change; the calendar keeps its time of day.
            calendar.set(year, monthOfYear, dayOfMonth);
            updateDateButtonText();
        }
    }
    
    private class QuantityTextWatcher implements TextWatcher
    {
        @Override public void afterTextChanged(Editable s) { }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Runs on every edit, so the value follows each keystroke.
            calculateFieldsValues();
        }
    }
    
    private class QuantityFocusChangeListener implements OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (!hasFocus)
            {
                // On leaving the field the quantity must be positive and a multiple of the lot:
                // with lot 100, 300 passes, while 250 (remainder 50) or 0 shows the error.
                long quantity = TypeUtils.safeLongFromString(quantityEditText.getText().toString());
                // The quote's roundLot must be numeric text, or Long.valueOf throws
                // NumberFormatException.
                long roundLot = (quote != null && quote.roundLot != null) ? Long.valueOf(quote.roundLot) : 1;
                if (quantity <= 0 || (quantity % roundLot) != 0)
                {
                    String message = String.format(getContext().getString(R.string.error_quantity_must_respect_round_lot), roundLot);
                    activityHelper.showDialog(message, getContext().getString(android.R.string.ok), null, DIALOG_ID_QUANTITY_ROUND_LOG_ERROR);
                    // Posted so focus returns to the field after the current focus change has
                    // finished.
                    post(new Runnable() { @Override public void run() { quantityEditText.requestFocus(); } });
                }
            }
        }
    }
    
    private class PriceFocusChangeListener implements OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
            {
                EditText editText = ((EditText)v);
                // Puts the caret at the end, where PriceTextWatcher also leaves it after
                // reformatting.
                editText.setSelection(editText.length());
            }
        }
        
    }
    
    private class PriceTextWatcher implements TextWatcher
    {
        private EditText editText;
        
        public PriceTextWatcher(EditText editText)
        {
            this.editText = editText;
        }
        
        @Override public void afterTextChanged(Editable s) { }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String string = s.toString();
            String formattedString = MiraeUtils.currencyStringFromString(string);
            // setText below fires this method again with the formatted text; the loop stops only
            // because formatting that text returns it unchanged.
            if (!formattedString.equals(string))
            {
                editText.setText(formattedString);
                editText.setSelection(editText.length());
                // Only the main price feeds the computed value; trigger and gain prices do not.
                if (editText == priceEditText)
                {
                    calculateFieldsValues();
                }
            }
        }
    }
    
    private void calculateFieldsValues()
    {
        if (valueTextView != null)
        {
            // Quantity times price, then divided by the quote's quantity when that is above 1:
            // quantity 200 at price 10,00 with quote quantity "100" gives 2000 / 100 = 20.0.
            double value = getQuantity() * getPrice();
            if (value == 0.0)
            {
                valueTextView.setText("0,00");
            }
            else
            {
                // The quote's quantity must be numeric text, or Integer.valueOf throws
                // NumberFormatException.
                int roundLot = (quote != null && quote.quantity != null) ? Integer.valueOf(quote.quantity) : 1;
                if (roundLot > 1)
                {
                    value /= roundLot;
                }
                valueTextView.setText(MiraeUtils.formatCurrency(value));
            }
        }
    }

    protected void showAlertWithMessage(String message)
    {
        // Uses the form-error id, so dismissing this dialog moves focus to nextFocusedView.
        activityHelper.showDialog(message, getContext().getString(android.R.string.ok), null, DIALOG_ID_FORM_ERROR);
    }

    public class ErrorDialogClickListener implements ActivityHelper.DialogClickListener
    {
        @Override
        public void dialogButtonClicked(ActivityHelper.DialogClickListener.ButtonType buttonType, int dialogId)
        {
            // The quantity dialog needs nothing here, because its focus change listener already
            // posted the refocus.
            switch (dialogId)
            {
                case DIALOG_ID_FORM_ERROR:
                    if (nextFocusedView != null)
                    {
                        // Posted so the field gets focus after the dialog has closed; clearing the
                        // field stops a later alert from reusing it.
                        post(new Runnable() { @Override public void run() { nextFocusedView.requestFocus(); nextFocusedView = null; }});
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
