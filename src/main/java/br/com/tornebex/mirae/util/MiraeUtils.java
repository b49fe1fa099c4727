/*
 * Static helpers that turn raw numeric, date and time text into display strings, with a point
 * grouping thousands and a comma before the decimals, and back again. The number helpers rely on
 * the shared formatters printing with the default locale's symbols and then swap separators in the
 * result.
 */
package br.com.tornebex.mirae.util;

import android.content.Context;
import android.graphics.Color;

import br.com.tornebex.mirae.R;
import br.com.tornebex.util.TypeUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiraeUtils {
    private static DecimalFormat currencyDecimalFormat = new DecimalFormat("#,##0.00");
    private static DecimalFormat shortenDecimalFormat = new DecimalFormat("0.00");
    private static DateFormat inputDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static DateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * The "+" check runs first, so text with both signs gets the green color. Null, or text with
     * neither sign, gets the grey.
     */
    public static int colorToValue(String input) {
        return input != null && input.contains("+") ? Color.rgb(10, 150, 4) :
               input != null && input.contains("-") ? Color.rgb(183, 6, 5) : Color.rgb(59, 59, 59);
    };

    public static String removeSignal(String input) {
        return input == null ? null : input.replace("+", "").replace("-", "");
    }

    /**
     * Divides by the largest power reached by the absolute value and formats with two decimals.
     * For example, "1234567,8" parses as 1234567.8, takes the million branch, becomes 1.2345678
     * and returns "1,23M", while 999 returns "999,00".
     */
    public static String shorten(String input) {
        String valueShorten = null;
        double value = TypeUtils.safeDoubleFromString(input != null ? input.replace(",", ".") : input);

        if ( (value >= 1000000000) || (value <= -1000000000) ) {
            value /= 1000000000;
            valueShorten = shortenDecimalFormat.format(value) + "G";
        } else if ( (value >= 1000000) || (value <= -1000000) ) {
            value /= 1000000;
            valueShorten = shortenDecimalFormat.format(value) + "M";
        } else if ( (value >= 1000) || (value <= -1000) ) {
            value /= 1000;
            valueShorten = shortenDecimalFormat.format(value) + "K";
        } else {
            valueShorten = shortenDecimalFormat.format(value);
        }

        return valueShorten.replace(".", ",");
    }

    /**
     * Swaps the separators through a "#" placeholder so the two replacements do not undo each
     * other. For example, "1234,5" parses as 1234.5, formats as "1,234.50" and returns "1.234,50".
     */
    public static String formatCurrency(String input) {
        input = input == null ? "-" : input.replace(",", ".");

        String formatted = currencyDecimalFormat.format( TypeUtils.safeDoubleFromString(input) );

        return formatted.replace(",", "#").replace(".", ",").replace("#", ".");
    }

    public static String formatCurrency(double value) {
        String formatted = currencyDecimalFormat.format(value);

        // Same swap as above.
        return formatted.replace(",", "#").replace(".", ",").replace("#", ".");
    }

    /**
     * Removes the grouping points before turning the decimal comma into a point, so "1.234,50"
     * becomes "1234.50". A null input throws NullPointerException.
     */
    public static Double doubleFromCurrency(String input) {
        String formattedString = input.replace(".", "").replace(",", ".");
        return TypeUtils.safeDoubleFromString(formattedString);
    }

    public static String formatPrice(String input) {
        return formatCurrency(removeSignal(input));
    }

    public static String formatChangeInReais(String input, Context context) {
        return input.replace("-", context.getResources().getString(R.string.triangle_down) + " ").
                     replace("+", context.getResources().getString(R.string.triangle_up) + " ");
    }

    /**
     * Treats the input's digits as cents. BigDecimal drops leading zeros, which is why short
     * results are padded: "5" gives "0,05" and "12" gives "0,12".
     */
    public static String currencyStringFromString(String input) {
        String formattedString = null;
        int aPos;

        BigDecimal decimal = TypeUtils.safeBigDecimalFromString(input.replace(",", "").replace(".", ""));

        formattedString = decimal.toString();
        if(formattedString.length() == 1) {
            formattedString = "0,0" + formattedString;
        }
        else if(formattedString.length() == 2) {
            formattedString = "0," + formattedString;
        }
        else {
            StringBuffer sb = new StringBuffer(formattedString);
            // For "123456" the comma goes in at 4, giving "1234,56". The loop then inserts a point
            // at 1, giving "1.234,56", and stops at -2. Inserting from right to left keeps each
            // earlier index valid.
            aPos = sb.length() - 2;

            if( aPos > 0 ) {
                // Inserindo a parte decimal
                sb.insert(aPos, ',');

                while( (aPos -= 3) > 0 ) {
                    sb.insert(aPos, '.');
                }
            }

            formattedString = sb.toString();
        }

        return formattedString;
    }

    public static String formatDate(String input){
        String formatedDate = null;
        Date date = null;

        if(input != null)
        {
            try {
                date = inputDateFormat.parse(input);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(date != null) {
                formatedDate = outputDateFormat.format(date);
            }
        }

        return formatedDate;
    }

    public static String formatTime(String input) {
        if( input == null ) {
            return null;
        }

        // "093015" becomes "09:30:15". The second offset is 5 because the first colon has already
        // shifted the text. Input shorter than four characters throws
        // StringIndexOutOfBoundsException.
        StringBuilder builder = new StringBuilder(input);
        builder.insert(2, ":");
        builder.insert(5, ":");

        return builder.toString();
    }
}
