/*
 * One incremental change to a stock's offer book. It tells StockOffersAnswer.updateOffers which
 * side to change, what kind of change to make, which positions it touches and which Offer to
 * apply.
 */
package br.com.tornebex.mirae.services.models;

public class StockOfferAnswer extends Answer {
    
    /**
     * Pairs a gubn code with an optional type. A null type matches any type, while the three
     * delete kinds share gubn "D" and differ only by type.
     */
    public enum UpdateType {
        
        UPDATE("U", null), ADD("A", null), DELETE_AT_INDEX("D", "1"), DELETE_TO_INDEX("D", "2"), DELETE_ALL("D", "3");

        private String gubn;
        private String type;
        
        private UpdateType(String gubn, String type) {
            this.gubn = gubn;
            this.type = type;
        }
        
        /**
         * Returns the first constant in declaration order that matches, so "U" with any type gives
         * UPDATE and "D" with "2" gives DELETE_TO_INDEX; no match gives null.
         */
        public static UpdateType fromHtsCode(String gubn, String type) {
            for (UpdateType updateType : values()) {
                if (updateType.gubn.equalsIgnoreCase(gubn) && (updateType.type == null || updateType.type.equalsIgnoreCase(type))) {
                    return updateType;
                }
            }
            
            return null;
        }
    }
    
    public String key;
    public int index;
    public int oldIndex;
    public Offer offer;
    public UpdateType updateType;
    public OfferType offerType;
    
    
    public StockOfferAnswer(Result result, Command command) {
        super(Name.StockOffer, result, command);
    }
}
