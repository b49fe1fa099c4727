/*
 * Saves a SharedPreferences editor's changes through the Editor's apply method when reflection
 * finds one, and through commit otherwise.
 */
package br.com.tornebex.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {

    /**
     * Looked up once, when the class loads, and null when the Editor class declares no apply.
     */
    private static final Method sApplyMethod = findApplyMethod();


    /*
     * Procura o metodo apply do editor por reflexao
     */
    private static Method findApplyMethod() {
        Method method = null;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {}

        return method;
    }

    /**
     * @param editor The editor to commit
     */
    public static void apply(SharedPreferences.Editor editor) {
        // If invoking apply throws either caught exception, control falls through to commit
        // instead of returning.
        if (SharedPreferencesCompat.sApplyMethod != null) {
            try {
                SharedPreferencesCompat.sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {}
        }
        // fallbacks
        editor.commit();
    }
}
