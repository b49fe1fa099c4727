/*
 * One stock order as reported back, extending TransactionAnswer with order identity, type, side,
 * validity, prices and quantities, and Parcelable so it can pass between Android components.
 * Display helpers turn the side and status into Portuguese labels, and isCancelable and isEditable
 * derive the allowed actions from status and order type. writeToParcel first writes the
 * TransactionAnswer part through super and then this class's fields. The Parcel constructor reads
 * them back in that same order after super(in).
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StockOrderAnswer extends TransactionAnswer implements Parcelable {

    /**
     * Status constants keyed by the code string that fromCode matches. Parceling stores ordinal(),
     * so inserting or reordering constants changes which constant an index maps to.
     */
    public enum OrderStatus {
        New("0"), PartiallyFilled("1"), Filled("2"), Canceled("4"), Modified("5"), PartiallyCanceled("6"), Rejected("8"), Suspendend("9"), PendingNew("A"), Expired("C"), Restated("D"), ModificationPending("E"), Negotiated("F"), OrderStatus_("I"), Received("R"), Triggered("L");
        
        private String code;
        
        private OrderStatus(String code) {
            this.code = code;
        }
        
        /**
         * Matches ignoring case and returns null for a code that is not listed, including null.
         */
        public static OrderStatus fromCode(String code) {
            for (OrderStatus status : values()) {
                if (status.code.equalsIgnoreCase(code)) {
                    return status;
                }
            }
            
            return null;
        }
    }
    
    public String transactionOmsg;
    public String transactionOrderNumber;
    public String targetOmsg;
    public String targetOrderNumber;
    public OrderType orderType;
    public OrderStatus status;
    public String time;
    public String stock;
    public OfferType offerType;
    public StockOrderValidity validity;
    public String validityDate;
    public String triggerPrice;
    public String price;
    public String triggerPriceGain;
    public String priceGain;
    public long quantity;
    public long executedQuantity;
    public long remainingQuanity;
    public String executedPrice;
    
    public StockOrderAnswer(Result result, Command command) {
        super(Name.StockOrderResult, result, command);
    }
    
    /**
     * True unless the status is one of the five listed end states; a null status also counts as
     * cancelable.
     */
    public boolean isCancelable() {
        return !(status == OrderStatus.Rejected || status == OrderStatus.Canceled || status == OrderStatus.Expired || status == OrderStatus.PartiallyCanceled || status == OrderStatus.Filled);
    }
    
    /**
     * Only LIMITED orders that can still be canceled may be edited.
     */
    public boolean isEditable() {
        return isCancelable() && orderType == OrderType.LIMITED;
    }
    
    /**
     * Gives "C" for a buy and "V" for a sell, with an "S" in front for STOP orders. offerType must
     * be non-null, because switching on a null enum throws NullPointerException.
     */
    public String translatedAbbreviatedOfferType() {
        String output = null;
        
        switch (offerType) {
            case BUY:
                output = orderType == OrderType.STOP ? "SC" : "C";
                break;
            case SELL:
                output = orderType == OrderType.STOP ? "SV" : "V";
                break;
        }
        
        return output;
    }
    
    /**
     * Full label for the side, with the same non-null precondition on offerType.
     */
    public String translatedOfferType() {
        String output = null;
        
        switch (offerType) {
            case BUY:
                output = "Compra";
                break;
            case SELL:
                output = "Venda";
                break;
        }
        
        return output;
    }
    
    /**
     * Short label for each status constant; status must be non-null for the same reason.
     */
    public String translatedAcronymStatus() {
        String output = null;
        
        switch (status) {
            case New:
                output = "Nova";
                break;
            case PartiallyFilled:
                output = "Parc.Exec";
                break;
            case Filled:
                output = "Executada";
                break;
            case Canceled:
                output = "Cancelada";
                break;
            case Modified:
                output = "Modificada";
                break;
            case PartiallyCanceled:
                output = "Parc.Can.";
                break;
            case Rejected:
                output = "Rejeitada";
                break;
            case Suspendend:
                output = "Suspensa";
                break;
            case PendingNew:
                output = "Pendente";
                break;
            case Expired:
                output = "Expirada";
                break;
            case Restated:
                output = "Reexecut.";
                break;
            case ModificationPending:
                output = "Mud.Pen.";
                break;
            case Negotiated:
                output = "Negociada";
                break;
            case OrderStatus_:
                output = "Status";
                break;
            case Received:
                output = "Recebida";
                break;
            case Triggered:
                output = "Ativada";
                break;
        }
        
        return output;
    }
    
    /**
     * Applies the static form to the orderNumber inherited from TransactionAnswer.
     */
    public String sequentialOrderNumber() {
        return sequentialOrderNumber(orderNumber);
    }
    
    // formato: DATA (8 caracteres) + NUMERO SEQUENCIAL
    public static String sequentialOrderNumber(String orderNumber) {
        String output = orderNumber;
        
        // A 12-character number returns its last 4 characters; null or a value of 8 or fewer
        // characters comes back unchanged.
        if (orderNumber != null && orderNumber.length() > 8) {
            output = orderNumber.substring(8);
        }
        
        return output;
    }

    /**
     * Returns 0 because none of the written values is a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, since Parcel stores no
     * names.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        
        out.writeString(transactionOmsg);
        out.writeString(transactionOrderNumber);
        out.writeString(targetOmsg);
        out.writeString(targetOrderNumber);
        // Enums travel as ordinals and null is written as 0, so a null orderType, status,
        // offerType or validity comes back as the first constant of its enum, such as MARKET, New
        // or SELL.
        out.writeInt(orderType == null ? 0 : orderType.ordinal());
        out.writeInt(status == null ? 0 : status.ordinal());
        out.writeString(time);
        out.writeString(stock);
        out.writeInt(offerType == null ? 0 : offerType.ordinal());
        out.writeInt(validity == null ? 0 : validity.ordinal());
        out.writeString(validityDate);
        out.writeString(triggerPrice);
        out.writeString(price);
        out.writeString(triggerPriceGain);
        out.writeString(priceGain);
        out.writeLong(quantity);
        out.writeLong(executedQuantity);
        out.writeLong(remainingQuanity);
        out.writeString(executedPrice);
    }

    /**
     * Static CREATOR that Android looks up by name to rebuild orders and typed arrays.
     */
    public static final Parcelable.Creator<StockOrderAnswer> CREATOR = new Parcelable.Creator<StockOrderAnswer>() {
        public StockOrderAnswer createFromParcel(Parcel in) {
            return new StockOrderAnswer(in);
        }

        public StockOrderAnswer[] newArray(int size) {
            return new StockOrderAnswer[size];
        }
    };

    /**
     * super(in) must run first so the TransactionAnswer fields are read before these.
     */
    private StockOrderAnswer(Parcel in) {
        super(in);
        
        transactionOmsg = in.readString();
        transactionOrderNumber = in.readString();
        targetOmsg = in.readString();
        targetOrderNumber = in.readString();
        // values()[index] relies on writer and reader sharing the same constant order; an
        // out-of-range int throws ArrayIndexOutOfBoundsException.
        orderType = OrderType.values()[in.readInt()];
        status = OrderStatus.values()[in.readInt()];
        time = in.readString();
        stock = in.readString();
        offerType = OfferType.values()[in.readInt()];
        validity = StockOrderValidity.values()[in.readInt()];
        validityDate = in.readString();
        triggerPrice = in.readString();
        price = in.readString();
        triggerPriceGain = in.readString();
        priceGain = in.readString();
        quantity = in.readLong();
        executedQuantity = in.readLong();
        remainingQuanity = in.readLong();
        executedPrice = in.readString();
    }

}
