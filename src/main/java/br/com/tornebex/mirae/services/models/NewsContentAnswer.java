/*
 * Full text of one news item, Parcelable so it can pass between Android components. An instance
 * built from a request gets its header fields from a NewsAnswer.News through fillWithNews and its
 * body in content. writeToParcel and the private Parcel constructor move the five strings in one
 * shared order.
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsContentAnswer extends Answer implements Parcelable {

    public String date;
    public String agency;
    public String title;
    public String time;
    public String content;
    
    public NewsContentAnswer(Result result, Command command) {
        super(Name.NewsContent, result, command);
    }
    
    /**
     * Uses the two-argument Answer constructor, so no Name is passed; the Parcel constructor
     * relies on this one.
     */
    public NewsContentAnswer(Result result, Command command, String date, String agency, String title, String time, String content) {
        super(result, command);
        
        this.date = date;
        this.agency = agency;
        this.title = title;
        this.time = time;
        this.content = content;
    }
   
    /**
     * Leaves content untouched, so the body can be set before or after the header fields.
     */
    public void fillWithNews(NewsAnswer.News news) {
        this.date = news.date;
        this.agency = news.agency;
        this.title = news.title;
        this.time = news.time;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(date);
        out.writeString(agency);
        out.writeString(title);
        out.writeString(time);
        out.writeString(content);
    }
    
    public static final Parcelable.Creator<NewsContentAnswer> CREATOR = new Parcelable.Creator<NewsContentAnswer>() {
        public NewsContentAnswer createFromParcel(Parcel in) {
            return new NewsContentAnswer(in);
        }

        public NewsContentAnswer[] newArray(int size) {
            return new NewsContentAnswer[size];
        }
    };
    
    /**
     * A rebuilt instance always reports Result.Success and Command.GetNewsContent, whatever the
     * original held, because result and command are never written to the parcel.
     */
    private NewsContentAnswer(Parcel in) {
        this(Result.Success, Command.GetNewsContent, in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

}
