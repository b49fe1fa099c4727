/*
 * Holds both sides of a stock's offer book and applies StockOfferAnswer changes to them in place.
 */
package br.com.tornebex.mirae.services.models;

import br.com.tornebex.mirae.services.models.StockOfferAnswer.UpdateType;

import java.util.List;

public class StockOffersAnswer extends Answer {

    public String key;
    public List<Offer> buyOffers;
    public List<Offer> sellOffers;
    
    public StockOffersAnswer(Result result, Command command) {
        super(Name.StockOffers, result, command);
    }
    
    /**
     * Any offerType other than BUY, including null, edits sellOffers, and the chosen list must be
     * non-null and mutable. A combination that matches no branch, such as an ADD past the end,
     * leaves the list unchanged.
     */
    public void updateOffers(StockOfferAnswer stockOfferAnswer) {
        List<Offer> offersToUpdate;
        
        if (stockOfferAnswer.offerType == OfferType.BUY) {
            offersToUpdate = buyOffers;
        } else {
            offersToUpdate = sellOffers;
        }
        
        // DELETE_AT_INDEX applies only when index is below the list size; ADD also at the size
        // (appends).
        if (stockOfferAnswer.updateType == UpdateType.ADD && offersToUpdate.size() >= stockOfferAnswer.index) {
            offersToUpdate.add(stockOfferAnswer.index, stockOfferAnswer.offer);
        } else if (stockOfferAnswer.updateType == UpdateType.DELETE_AT_INDEX && offersToUpdate.size() > stockOfferAnswer.index) {
            offersToUpdate.remove(stockOfferAnswer.index);
        } else if (stockOfferAnswer.updateType == UpdateType.DELETE_TO_INDEX) {
            for (int i = 0; i < stockOfferAnswer.index; i++) {
                offersToUpdate.remove(0);
            }
        } else if (stockOfferAnswer.updateType == UpdateType.DELETE_ALL) {
            offersToUpdate.clear();
        } else if (stockOfferAnswer.updateType == UpdateType.UPDATE) {
            offersToUpdate.remove(stockOfferAnswer.oldIndex);
            offersToUpdate.add(stockOfferAnswer.oldIndex, stockOfferAnswer.offer);
        }
    }
}
