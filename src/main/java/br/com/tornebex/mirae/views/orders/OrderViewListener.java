package br.com.tornebex.mirae.views.orders;

import br.com.tornebex.mirae.services.models.OfferType;
import br.com.tornebex.mirae.services.models.StockOrderValidity;

import java.util.Date;

/**
 * Set on an OrderView through setListener. Prices are plain doubles read from the comma-decimal
 * fields.
 */
public interface OrderViewListener
{
    public boolean hasValidAuthenticationData();
    public void createBuyOrder(long quantity, double price, StockOrderValidity validity, Date date);
    public void createSellOrder(long quantity, double price, StockOrderValidity validity, Date date);
    public void createStopBuyOrder(long quantity, double price, double triggerPrice, StockOrderValidity validity, Date date);
    /**
     * Only stop sell orders carry the two gain values.
     */
    public void createStopSellOrder(long quantity, double price, double triggerPrice, double triggerGainPercentage, double priceGainPercentage, StockOrderValidity validity, Date date);
    public void editOrder(OfferType offerType, String uuidNumber, String originalOrderNumber, long quantity, double price, StockOrderValidity validity, Date date);
    /**
     * The parameter order differs from editOrder: offerType comes after the order ids here.
     */
    public void cancelOrder(String uuidNumber, String originalOrderNumber, OfferType offerType, long quantity);
}
