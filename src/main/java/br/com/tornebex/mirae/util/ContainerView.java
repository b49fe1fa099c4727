/*
 * Contract that lets a view receive Parcelable extras and a reference to its hosting
 * ContainerActivity.
 */
package br.com.tornebex.mirae.util;

import android.os.Parcelable;

public interface ContainerView {
    public void setExtras(Parcelable extras);
    public void setContainer(ContainerActivity container);
}
