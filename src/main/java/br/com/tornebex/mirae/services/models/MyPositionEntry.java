/*
 * Position of one stock code, held as an Answer that can also pass between Android components as a
 * Parcelable. writeToParcel flattens every field in a fixed order. The private Parcel constructor
 * reads the fields back in that same order and hands them to the public all-fields constructor.
 * CREATOR is the entry point Android calls to rebuild an entry. Prices travel as doubles,
 * quantities as longs, and the error flag as an int.
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.tornebex.util.TypeUtils;

import java.math.BigDecimal;

public class MyPositionEntry extends Answer implements Parcelable {

    public String code;
    public String averagePrice;
    public BigDecimal currentPrice;
    public BigDecimal preClosingPrice;
    public BigDecimal amountInReais;
    public BigDecimal profitLoss;
    public long initialQuantity;
    public long currentQuantity;
    public long saleableQuantity;
    public String d0;
    public String d1;
    public String d2;
    public String d3;
    public long executedBuyQuantity;
    public long executedSellQuantity;
    public long nonExecutedBuyQuantity;
    public long nonExecutedSellQuantity;
    public String executedBuyTotalVolume;
    public String executedSellTotalVolume;
    public String nonExecutedBuyTotalVolume;
    public String nonExecutedSellTotalVolume;
    public int numEntries;
    public boolean entryError;

    /**
     * Used when the answer comes from a request; every data field keeps its default (null, 0 or
     * false) until it is filled.
     */
    public MyPositionEntry(Result result, Command command) {
        super(Name.MyPositionEntry, result, command);
    }

    /**
     * Builds a complete entry in one call. The private Parcel constructor depends on this exact
     * parameter order, so adding or moving a parameter means changing writeToParcel and the Parcel
     * constructor together.
     */
    public MyPositionEntry(String code, String averagePrice, BigDecimal currentPrice, BigDecimal preClosingPrice, BigDecimal amountInReais, BigDecimal profitLoss, long initialQuantity, long currentQuantity, long saleableQuantity, String d0, String d1, String d2, String d3, long executedBuyQuantity, long executedSellQuantity, long nonExecutedBuyQuantity, long nonExecutedSellQuantity, String executedBuyTotalVolume, String executedSellTotalVolume, String nonExecutedBuyTotalVolume, String nonExecutedSellTotalVolume, int numEntries, boolean entryError) {
        // Passes Result.Success and Command.Invalid through the two-argument Answer constructor,
        // unlike the other constructor, which also passes Name.MyPositionEntry.
        super(Result.Success, Command.Invalid);
        this.code = code;
        this.averagePrice = averagePrice;
        this.currentPrice = currentPrice;
        this.preClosingPrice = preClosingPrice;
        this.amountInReais = amountInReais;
        this.profitLoss = profitLoss;
        this.initialQuantity = initialQuantity;
        this.currentQuantity = currentQuantity;
        this.saleableQuantity = saleableQuantity;
        this.d0 = d0;
        this.d1 = d1;
        this.d2 = d2;
        this.d3 = d3;
        this.executedBuyQuantity = executedBuyQuantity;
        this.executedSellQuantity = executedSellQuantity;
        this.nonExecutedBuyQuantity = nonExecutedBuyQuantity;
        this.nonExecutedSellQuantity = nonExecutedSellQuantity;
        this.executedBuyTotalVolume = executedBuyTotalVolume;
        this.executedSellTotalVolume = executedSellTotalVolume;
        this.nonExecutedBuyTotalVolume = nonExecutedBuyTotalVolume;
        this.nonExecutedSellTotalVolume = nonExecutedSellTotalVolume;
        this.numEntries = numEntries;
        this.entryError = entryError;
    }
    
    /**
     * Returns 0 because none of the written values is a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the private Parcel constructor reads them: two strings, four
     * doubles, three longs, four strings, four longs, four strings, then two ints. Parcel keeps no
     * field names, so a mismatch shifts every later value.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(code);
        out.writeString(averagePrice);
        out.writeDouble(currentPrice == null ? Double.NaN : currentPrice.doubleValue());
        out.writeDouble(preClosingPrice == null ? Double.NaN : preClosingPrice.doubleValue());
        out.writeDouble(amountInReais == null ? Double.NaN : amountInReais.doubleValue());
        out.writeDouble(profitLoss == null ? Double.NaN : profitLoss.doubleValue());
        out.writeLong(initialQuantity);
        out.writeLong(currentQuantity);
        out.writeLong(saleableQuantity);
        out.writeString(d0);
        out.writeString(d1);
        out.writeString(d2);
        out.writeString(d3);
        out.writeLong(executedBuyQuantity);
        out.writeLong(executedSellQuantity);
        out.writeLong(nonExecutedBuyQuantity);
        out.writeLong(nonExecutedSellQuantity);
        out.writeString(executedBuyTotalVolume);
        out.writeString(executedSellTotalVolume);
        out.writeString(nonExecutedBuyTotalVolume);
        out.writeString(nonExecutedSellTotalVolume);
        out.writeInt(numEntries);
        // The flag goes as 1 or 0, and the reader maps any nonzero int back to true.
        out.writeInt(entryError ? 1 : 0);
    }

    /**
     * Android finds this static CREATOR field by name and uses it to rebuild entries and typed
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<MyPositionEntry> CREATOR = new Parcelable.Creator<MyPositionEntry>() {
        public MyPositionEntry createFromParcel(Parcel in) {
            return new MyPositionEntry(in);
        }

        // Returns an array of nulls of the requested size for the caller to fill.
        public MyPositionEntry[] newArray(int size) {
            return new MyPositionEntry[size];
        }
    };
    
    private MyPositionEntry(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in write order. Prices
        // travel as double, so a value with more digits than a double holds comes back rounded.
        // A null travels as NaN, which reads back as the null default.
        this(in.readString(), in.readString(), TypeUtils.safeBigDecimalFromDouble(in.readDouble(), null),  TypeUtils.safeBigDecimalFromDouble(in.readDouble(), null), TypeUtils.safeBigDecimalFromDouble(in.readDouble(), null), TypeUtils.safeBigDecimalFromDouble(in.readDouble(), null), in.readLong(), in.readLong(), in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt() != 0);
    }
}
