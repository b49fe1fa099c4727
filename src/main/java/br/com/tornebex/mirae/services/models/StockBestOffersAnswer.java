/*
 * Snapshot of a stock's best offers: totals, theoreticianPrice and theoreticianQuantity kept as
 * strings, with separate sell and buy Offer lists left null until assigned.
 */
package br.com.tornebex.mirae.services.models;

import java.util.ArrayList;

public class StockBestOffersAnswer extends Answer {
    
    public String key;
    public String time;
    public String theoreticianPrice;
    public String theoreticianQuantity;
    public String sellTotalVolume;
    public ArrayList<Offer> sellOffers;
    public String buyTotalVolume;
    public ArrayList<Offer> buyOffers;
    
    public StockBestOffersAnswer(Result result, Command command) {
        super(Name.StockBestOffers, result, command);
    }
}
