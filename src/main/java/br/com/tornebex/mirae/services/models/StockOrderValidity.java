/*
 * Maps each order validity to a fixed string code and resolves a constant back from either its
 * name or its code. Both lookups compare ignoring case, and input that matches nothing yields
 * null.
 */
package br.com.tornebex.mirae.services.models;

public enum StockOrderValidity {
    Today("0"),
    ExecuteOrCancel("3"),
    ValidUntilCanceled("1"),
    ValidToDate("6");

    private String code;

    StockOrderValidity(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static StockOrderValidity fromString(String validityString) {
        for(StockOrderValidity aValidity : StockOrderValidity.values()) {
            if(aValidity.name().equalsIgnoreCase(validityString)) {
                // Saindo do loop
                return aValidity;
            }
        }

        return null;
    }

    /**
     * The codes are distinct, so at most one constant can match. A null code makes
     * equalsIgnoreCase return false for every constant, so the result is null.
     */
    public static StockOrderValidity fromCode(String code) {
        for(StockOrderValidity aValidity : StockOrderValidity.values()) {
            if(aValidity.code().equalsIgnoreCase(code)) {
                // Saindo do loop
                return aValidity;
            }
        }

        return null;
    }

}
