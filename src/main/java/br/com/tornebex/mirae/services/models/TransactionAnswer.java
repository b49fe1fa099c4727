/*
 * Answer that carries a user id, a message and an order number. It is made Parcelable by writing
 * the Answer base state first and then these three strings.
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionAnswer extends Answer implements Parcelable {
    public String userid;
    public String omsg;
    public String orderNumber;

    public TransactionAnswer(Name name, Result result, Command command) {
        super(name, result, command);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base state goes first because the Parcel constructor calls super(in) before reading
        // the three strings. Changing the order on either side would misread every later value.
        super.writeToParcel(out, flags);

        out.writeString(this.userid);
        out.writeString(this.omsg);
        out.writeString(this.orderNumber);
    }

    public static final Parcelable.Creator<TransactionAnswer> CREATOR = new Parcelable.Creator<TransactionAnswer>() {
        public TransactionAnswer createFromParcel(Parcel in) {
            return new TransactionAnswer(in);
        }

        public TransactionAnswer[] newArray(int size) {
            return new TransactionAnswer[size];
        }
    };

    protected TransactionAnswer(Parcel in) {
        super(in);
        this.userid = in.readString();
        this.omsg = in.readString();
        this.orderNumber = in.readString();
    }
}
