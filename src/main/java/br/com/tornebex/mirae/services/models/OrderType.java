/*
 * Order types keyed by a one-character code, with fromCode for the reverse lookup.
 */
package br.com.tornebex.mirae.services.models;

public enum OrderType {
    MARKET("1"), LIMITED("2"), UNLIMITED("3"), STOP("4"), CLOSE("A");
    
    private String code;
    
    private OrderType(String code) {
        this.code = code;
    }
    
    public String code() {
        return code;
    }
    
    /**
     * Ignores case, so "a" gives CLOSE; a null or unknown code returns null.
     */
    public static OrderType fromCode(String code) {
        for (OrderType type : values()) {
            if (type.code().equalsIgnoreCase(code)) {
                return type;
            }
        }
        
        return null;
    }
    
}
