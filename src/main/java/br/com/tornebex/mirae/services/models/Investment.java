/*
 * Carries one investment entry between Android components as a Parcelable. Every field is a
 * nullable String that is written and read back in one fixed order. CREATOR rebuilds an instance
 * through the private Parcel constructor, which is the only constructor the class declares.
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One investment of an InsvestmentsStatus answer. Investments are grouped by name; the values are
 * plain decimal strings (dot decimals).
 */
public class Investment implements Parcelable {
    public String name;
    public String investmentDate;
    public String shareQuantity;
    public String shareInvestmentDateValue;
    public String investmentValue;
    public String shareCurrentValue;
    public String currentGrossValue;
    public String irValue;
    public String iofValue;
    public String currentNetValue;
    public String currentGrossIncomePercentage;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Because every field is a
     * String, swapping two lines here or there would silently move each value into its
     * neighbouring field.
     */
    private Investment(Parcel in) {
        name = in.readString();
        investmentDate = in.readString();
        shareQuantity = in.readString();
        shareInvestmentDateValue = in.readString();
        investmentValue = in.readString();
        shareCurrentValue = in.readString();
        currentGrossValue = in.readString();
        irValue = in.readString();
        iofValue = in.readString();
        currentNetValue = in.readString();
        currentGrossIncomePercentage = in.readString();
    }

    /**
     * Zero, as no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(investmentDate);
        dest.writeString(shareQuantity);
        dest.writeString(shareInvestmentDateValue);
        dest.writeString(investmentValue);
        dest.writeString(shareCurrentValue);
        dest.writeString(currentGrossValue);
        dest.writeString(irValue);
        dest.writeString(iofValue);
        dest.writeString(currentNetValue);
        dest.writeString(currentGrossIncomePercentage);
    }

    /**
     * The Parcel machinery looks up this static field by name when it unparcels an Investment, for
     * example from an Intent extra.
     */
    public static final Parcelable.Creator<Investment> CREATOR = new Parcelable.Creator<Investment>() {
        public Investment createFromParcel(Parcel in) {
            return new Investment(in);
        }

        public Investment[] newArray(int size) {
            return new Investment[size];
        }
    };
}
