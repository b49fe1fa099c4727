/*
 * Holds one stock quote as 27 public String fields, all nullable, so it can be filled from a full
 * snapshot or patched by partial updates. updateWith merges another quote into this one field by
 * field and keeps any current value that the incoming quote leaves null or empty. The quote also
 * travels as a Parcelable. writeToParcel and the Parcel constructor must walk the fields in the
 * same fixed order, and CREATOR links the two.
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StockQuote implements Parcelable {
    /**
     * Every field is kept as raw text and nothing here parses or checks it. A new field must also
     * be added to updateWith, writeToParcel and the Parcel constructor.
     */
    public String key;
    public String keyLong;
    public String previousTradingQuantity;
    public String tradingQuantity;
    public String tradingVolume;
    public String average;
    public String buyBroker;
    public String sellBroker;
    public String priceOpen;
    public String dayHigh;
    public String dayLow;
    public String orderTime;
    public String changeInPct;
    public String executeSize;
    public String sellPrice;
    public String buyPrice;
    public String price;
    public String changeInReais;
    public String theoreticianPrice;
    public String theoreticianQuantity;
    public String statusName;
    public String roundLot;
    public String type;
    public String quantity;
    public String previousClose;
    public String totalListedNumber;
    public String marketCapitalization;

    public StockQuote() {
    }

    /**
     * Only sellBroker decides the result. It is true once sellBroker holds any non-empty text,
     * whatever the price fields hold, and false for null or an empty string.
     */
    public boolean isValidTradingPrice() {
        return sellBroker != null && !"".equals(sellBroker);
    }

    /**
     * Patch-style merge: each field of quote that is non-null and non-empty replaces the matching
     * field here, and null or empty ones leave the current value alone. For example, with price
     * "10,50" here, an incoming price of "" keeps "10,50" and an incoming "10,60" replaces it. An
     * empty string therefore cannot clear a field, and a null quote throws NullPointerException at
     * the first check.
     */
    public void updateWith(StockQuote quote) {
        if(quote.key != null && quote.key.length() > 0) {
            key = quote.key;
        }
        if(quote.keyLong != null && quote.keyLong.length() > 0) {
            keyLong = quote.keyLong;
        }
        if(quote.previousTradingQuantity != null && quote.previousTradingQuantity.length() > 0) {
            previousTradingQuantity = quote.previousTradingQuantity;
        }
        if(quote.tradingQuantity != null && quote.tradingQuantity.length() > 0) {
            tradingQuantity = quote.tradingQuantity;
        }
        if(quote.tradingVolume != null && quote.tradingVolume.length() > 0) {
            tradingVolume = quote.tradingVolume;
        }
        if(quote.average != null && quote.average.length() > 0) {
            average = quote.average;
        }
        if(quote.buyBroker != null && quote.buyBroker.length() > 0) {
            buyBroker = quote.buyBroker;
        }
        if(quote.sellBroker != null && quote.sellBroker.length() > 0) {
            sellBroker = quote.sellBroker;
        }
        if(quote.priceOpen != null && quote.priceOpen.length() > 0) {
            priceOpen = quote.priceOpen;
        }
        if(quote.dayHigh != null && quote.dayHigh.length() > 0) {
            dayHigh = quote.dayHigh;
        }
        if(quote.dayLow != null && quote.dayLow.length() > 0) {
            dayLow = quote.dayLow;
        }
        if(quote.orderTime != null && quote.orderTime.length() > 0) {
            orderTime = quote.orderTime;
        }
        if(quote.changeInPct != null && quote.changeInPct.length() > 0) {
            changeInPct = quote.changeInPct;
        }
        if(quote.executeSize != null && quote.executeSize.length() > 0) {
            executeSize = quote.executeSize;
        }
        if(quote.sellPrice != null && quote.sellPrice.length() > 0) {
            sellPrice = quote.sellPrice;
        }
        if(quote.buyPrice != null && quote.buyPrice.length() > 0) {
            buyPrice = quote.buyPrice;
        }
        if(quote.price != null && quote.price.length() > 0) {
            price = quote.price;
        }
        if(quote.changeInReais != null && quote.changeInReais.length() > 0) {
            changeInReais = quote.changeInReais;
        }
        if(quote.theoreticianPrice != null && quote.theoreticianPrice.length() > 0) {
            theoreticianPrice = quote.theoreticianPrice;
        }
        if(quote.theoreticianQuantity != null && quote.theoreticianQuantity.length() > 0) {
            theoreticianQuantity = quote.theoreticianQuantity;
        }
        if(quote.statusName != null && quote.statusName.length() > 0) {
            statusName = quote.statusName;
        }
        if(quote.roundLot != null && quote.roundLot.length() > 0) {
            roundLot = quote.roundLot;
        }
        if(quote.type != null && quote.type.length() > 0) {
            type = quote.type;
        }
        if(quote.quantity != null && quote.quantity.length() > 0) {
            quantity = quote.quantity;
        }
        if(quote.previousClose != null && quote.previousClose.length() > 0) {
            previousClose = quote.previousClose;
        }
        if(quote.totalListedNumber != null && quote.totalListedNumber.length() > 0) {
            totalListedNumber = quote.totalListedNumber;
        }
        if(quote.marketCapitalization != null && quote.marketCapitalization.length() > 0) {
            marketCapitalization = quote.marketCapitalization;
        }
    }

    /**
     * True when roundLot is null or empty. updateWith never clears a field, so a quote that once
     * received a roundLot keeps reporting false after later merges, even when each merged quote
     * alone would report true.
     */
    public boolean isRealTimeUpdate() {
        return roundLot == null || roundLot.length() == 0;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits because only strings are
        // written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is part of the format. The Parcel constructor reads the same 27 strings
        // in exactly this sequence, so reordering, adding or removing one here without the same
        // change there shifts every later field. Parcel.writeString accepts null, so unset fields
        // come back as null.
        out.writeString(this.key);
        out.writeString(this.keyLong);
        out.writeString(this.previousTradingQuantity);
        out.writeString(this.tradingQuantity);
        out.writeString(this.tradingVolume);
        out.writeString(this.average);
        out.writeString(this.buyBroker);
        out.writeString(this.sellBroker);
        out.writeString(this.priceOpen);
        out.writeString(this.dayHigh);
        out.writeString(this.dayLow);
        out.writeString(this.orderTime);
        out.writeString(this.changeInPct);
        out.writeString(this.executeSize);
        out.writeString(this.sellPrice);
        out.writeString(this.buyPrice);
        out.writeString(this.price);
        out.writeString(this.changeInReais);
        out.writeString(this.theoreticianPrice);
        out.writeString(this.theoreticianQuantity);
        out.writeString(this.statusName);
        out.writeString(this.roundLot);
        out.writeString(this.type);
        out.writeString(this.quantity);
        out.writeString(this.previousClose);
        out.writeString(this.totalListedNumber);
        out.writeString(this.marketCapitalization);
    }

    /**
     * The Parcelable contract requires this so Android can rebuild StockQuote objects and typed
     * arrays from a Parcel. newArray only allocates the array and leaves every slot null.
     */
    public static final Parcelable.Creator<StockQuote> CREATOR = new Parcelable.Creator<StockQuote>() {
        public StockQuote createFromParcel(Parcel in) {
            return new StockQuote(in);
        }

        public StockQuote[] newArray(int size) {
            return new StockQuote[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field, and the read order must match the write order
     * exactly.
     */
    protected StockQuote(Parcel in) {
        this.key = in.readString();
        this.keyLong = in.readString();
        this.previousTradingQuantity = in.readString();
        this.tradingQuantity = in.readString();
        this.tradingVolume = in.readString();
        this.average = in.readString();
        this.buyBroker = in.readString();
        this.sellBroker = in.readString();
        this.priceOpen = in.readString();
        this.dayHigh = in.readString();
        this.dayLow = in.readString();
        this.orderTime = in.readString();
        this.changeInPct = in.readString();
        this.executeSize = in.readString();
        this.sellPrice = in.readString();
        this.buyPrice = in.readString();
        this.price = in.readString();
        this.changeInReais = in.readString();
        this.theoreticianPrice = in.readString();
        this.theoreticianQuantity = in.readString();
        this.statusName = in.readString();
        this.roundLot = in.readString();
        this.type = in.readString();
        this.quantity = in.readString();
        this.previousClose = in.readString();
        this.totalListedNumber = in.readString();
        this.marketCapitalization = in.readString();
    }
}
