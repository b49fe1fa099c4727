/*
 * Stacks a LoadingView and a centred "no data" text in a LinearLayout and switches between them.
 * showNoData stops the loader and shows the text, while startAnimating hides the text before
 * starting the loader.
 */
package br.com.tornebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;

public class NoDataLoadingView extends LinearLayout {

    private LoadingView loadingView;
    private TextView noDataTextView;

    public NoDataLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        noDataTextView = new TextView(context, null);
        noDataTextView.setGravity(Gravity.CENTER);
        noDataTextView.setText(context.getString(R.string.no_data));
        noDataTextView.setTextColor(context.getResources().getColor(R.color.text_grey));

        loadingView = new LoadingView(context, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        this.addView(loadingView, params);
        this.addView(noDataTextView, params);
    }

    public void showNoData() {
        loadingView.stopAnimating();
        loadingView.setVisibility(View.GONE);
        noDataTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loader without restarting its animation, which startAnimating does.
     */
    public void hideNoData() {
        loadingView.setVisibility(View.VISIBLE);
        noDataTextView.setVisibility(View.GONE);
    }

    public boolean startAnimating() {
        hideNoData();
        // Passes on the loader's own return value.
        return loadingView.setAnimating(true);
    }

    public void stopAnimating() {
        // Leaves the loader visible. Only showNoData hides it.
        loadingView.setAnimating(false);
    }
}
