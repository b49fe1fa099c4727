/*
 * Order-status filters, each paired with a fixed 12-character code string that getCode hands out;
 * fromString picks one by its name.
 */
package br.com.tornebex.mirae.services.models;

public enum OrderStatusFilter {
    All("111111111110"), Open("100000001000"), Rejected("000000100000"), TotallyCanceled("000100000000"), PartiallyExecuted("010000000000"), TotallyExecuted("001000000000"), Pending("000001001010");

    private String code;
    
    public String getCode() {
        return code;
    }

    private OrderStatusFilter(String code) {
        this.code = code;
    }
    
    /**
     * Matches the name ignoring case and returns null for an unknown or null string, so callers
     * must handle null.
     */
    public static OrderStatusFilter fromString(String string) {
        for (OrderStatusFilter filter : values()) {
            if (filter.name().equalsIgnoreCase(string)) {
                return filter;
            }
        }
        
        return null;
    }
}
