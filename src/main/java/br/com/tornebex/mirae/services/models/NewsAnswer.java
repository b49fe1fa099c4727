/*
 * Answer named News that holds a page of headlines as nested News items, plus a total and a save
 * string; the news list starts empty.
 */
package br.com.tornebex.mirae.services.models;

import java.util.ArrayList;
import java.util.List;

public class NewsAnswer extends Answer {

    public String date;
    public String rcod;
    public String dirf;
    
    public String save;
    public int total;
    
    public List<NewsAnswer.News> news = new ArrayList<NewsAnswer.News>();
    
    public NewsAnswer(Result result, Command command) {
        super(Name.News, result, command);
    }
    
    /**
     * One headline row; fillWithNews copies its date, agency, title and time into a
     * NewsContentAnswer.
     */
    public static class News {
        public String date;
        public String time;
        public String subg;
        public String title;
        public String agency;
        public String sequenceNumber;
    }

}
