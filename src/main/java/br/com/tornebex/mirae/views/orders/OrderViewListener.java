/*
 * Callbacks through which the order form hands its entered values to the host: a check for login
 * data, one create method for each kind of order, and edit and cancel for an existing order.
 */
package br.com.tornebex.mirae.views.orders;

import br.com.tornebex.mirae.services.models.OfferType;
import br.com.tornebex.mirae.services.models.StockOrderValidity;

import java.util.Date;

public interface OrderViewListener
{
    public boolean hasValidAuthenticationData();
    public void createBuyOrder(long quantity, double price, StockOrderValidity validity, Date date);
    public void createSellOrder(long quantity, double price, StockOrderValidity validity, Date date);
    public void createStopBuyOrder(long quantity, double triggerPrice, double price, StockOrderValidity validity, Date date);
    /**
     * Only the stop sell order carries a second trigger price and limit price for gains.
     */
    public void createStopSellOrder(long quantity, double triggerPrice, double price, double triggerPriceGain, double priceGain, StockOrderValidity validity, Date date);
    public void editOrder(OfferType offerType, String omsg, String stock, long quantity, double price, StockOrderValidity validity, Date date);
    /**
     * The parameter order differs from editOrder: offerType comes after omsg and stock here.
     */
    public void cancelOrder(String omsg, String stock, OfferType offerType, long quantity);
}
