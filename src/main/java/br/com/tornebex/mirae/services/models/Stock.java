/*
 * Holds a stock's key and name and moves them through a Parcel in that order. Equality and hashing
 * look only at the key, so a HashSet keeps just one of two stocks that have equal keys but
 * different names.
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stock of the brokerage's list: its key (code) and name. Two stocks are the same stock when
 * their keys are equal, whatever their names.
 */
public class Stock implements Parcelable {
    public String key;
    public String name;

    public Stock(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * Reads the key before the name, the same order writeToParcel uses.
     */
    private Stock(Parcel in) {
        this.key = in.readString();
        this.name = in.readString();
    }

    /**
     * Two null keys count as equal, which matches hashCode returning 0 for a null key. For
     * example, a stock with key "A" named "x" equals a stock with key "A" named "y".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Stock))
            return false;
        String otherKey = ((Stock) o).key;
        return key == null ? otherKey == null : key.equals(otherKey);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Stock> CREATOR = new Parcelable.Creator<Stock>() {
        public Stock createFromParcel(Parcel in) {
            return new Stock(in);
        }

        public Stock[] newArray(int size) {
            return new Stock[size];
        }
    };
}
