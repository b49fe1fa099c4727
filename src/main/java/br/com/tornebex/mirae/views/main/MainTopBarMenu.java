/*
 * Menu panel of seven buttons that all report clicks through one OnClickListener, this view
 * itself, which hands the clicked view to a single MainTopBarMenuListener. The receiver tells the
 * buttons apart by the view it gets; with no listener set, clicks do nothing.
 */
package br.com.tornebex.mirae.views.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import br.com.tornebex.mirae.R;

public class MainTopBarMenu extends LinearLayout implements View.OnClickListener {

    private MainTopBarMenuListener listener;

    public MainTopBarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_main_top_bar_menu, this, true);

        findViewById(R.id.bt_synthesis).setOnClickListener(this);
        findViewById(R.id.bt_quotes).setOnClickListener(this);
        findViewById(R.id.bt_orders).setOnClickListener(this);
        findViewById(R.id.bt_lists).setOnClickListener(this);
        findViewById(R.id.bt_news).setOnClickListener(this);
        findViewById(R.id.bt_account).setOnClickListener(this);
        findViewById(R.id.bt_logout).setOnClickListener(this);
    }

    public MainTopBarMenuListener getListener() {
        return listener;
    }

    public void setListener(MainTopBarMenuListener listener) {
        this.listener = listener;
    }

    // region OnClickListener implementation
    @Override
    public void onClick(View view) {
        if (getListener() != null) {
            getListener().onTopBarMenuButtonClicked(view);
        }
    }
    // endregion

    // region MainTopBarMenuListener
    public static interface MainTopBarMenuListener {
        /**
         * Receives the clicked button view; its id shows which of the seven buttons was pressed.
         */
        void onTopBarMenuButtonClicked(View view);
    }
    // endregion
}
