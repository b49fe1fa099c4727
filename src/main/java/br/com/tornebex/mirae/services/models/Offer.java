package br.com.tornebex.mirae.services.models;

/**
 * Plain holder for one order-book row; every value except type is kept as a string.
 */
public class Offer {
    
    public String time;
    public String brokerShortName;
    public String brokerName;
    public String quantity;
    public String price;
    public OfferType type;
    public String numberOfOffers;

}
