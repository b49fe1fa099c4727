package br.com.tornebex.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Helper {

    /**
     * Constante utilizada para abrir o buffer do inputstream
     */
    private static final int LENGTH_8K = 8192;

    /**
     * Checa se o tamanho do layout da tela e' maior do que large
     *
     * @param context Contexto atual
     * @return true se o layout do app e' maior do que large, e false se não for
     */
    public static boolean isScreenLayoutSizeBiggerThanLarge(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The size bits are compared as numbers, so LARGE itself gives false and only bigger sizes
        // give true.
        return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Verifica a altura da status bar
     *
     * @param activity Activity
     * @return Altura da status bar
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the window's visible frame is taken as the status bar height.
        return rectangle.top;
    }

    /**
     * Converts an InputStream object into a String
     *
     * @param inputStreamJSON InputStream do json
     * @return String do json
     */
    public static String inputStreamToString(InputStream inputStreamJSON) {
        // A null stream gives an empty string, never null.
        String result = "";

        if (inputStreamJSON != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            // The stream is decoded as UTF-8 through an 8K buffer and read in 1024-char chunks.
            // The reader, and so the stream, is closed however reading ends. After an exception,
            // the text read so far is returned.
            try (Reader reader = new BufferedReader(new InputStreamReader(inputStreamJSON, "UTF8"), LENGTH_8K)) {
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.getMessage();
            } catch (IOException e) {
                e.getMessage();
            }

            result = writer.toString();
        }

        return result;
    }

    /**
     * Formata um valor, adicionando o separador de milhares e separador de decimal
     * E adiciona o símbolo da moeda no início
     *
     * @param value          (valor)
     * @param currencySymbol (simbolo da moeda. Ex: R$, U$S, etc)
     * @return string do valor com o símbolo da moeda: R$1.250,50 ou U$S1.250,50
     */
    public static String formatCurrencyValue(double value, String currencySymbol) {

        DecimalFormatSymbols formatterSymbols = new DecimalFormatSymbols();
        formatterSymbols.setDecimalSeparator(',');
        formatterSymbols.setGroupingSeparator('.');

        // 1250.5 gives "1.250,50", 0.5 gives "0,50", and -3 gives "-3,00" after the symbol.
        DecimalFormat formatter = new DecimalFormat(",##0.00", formatterSymbols);

        return currencySymbol + formatter.format(value);
    }

}
