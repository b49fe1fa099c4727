package br.com.tornebex.mirae.services.models;

/**
 * Buy or sell side, each tied to a short htsCode string: BUY is "1" and SELL is "2".
 */
public enum OfferType {
    SELL("2"), BUY("1");
    
    private String htsCode;
    
    /**
     * Matches the constant name ignoring case, so "buy" gives BUY; unknown or null input gives
     * null.
     */
    public static OfferType fromString(String string) {
        for (OfferType type : values()) {
            if (type.name().equalsIgnoreCase(string)) {
                return type;
            }
        }
        
        return null;
    }
    
    public static OfferType fromHtsCode(String htsCode) {
        for (OfferType type : values()) {
            if (type.htsCode().equalsIgnoreCase(htsCode)) {
                return type;
            }
        }
        
        return null;
    }
    
    private OfferType(String htsCode) {
        this.htsCode = htsCode;
    }
    
    public String htsCode() {
        return htsCode;
    }
}
