package br.com.tornebex.mirae.util;

import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import br.com.tornebex.mirae.R;

import java.lang.reflect.Constructor;

/**
 * Hosts one ContainerView full screen on small devices: the view's class name comes in
 * "EXTRA_VIEW_CLASS" and its extras in "EXTRA_EXTRAS_VIEW". The hosted view sets the result and
 * finishes this activity; back returns RESULT_CANCELED.
 */
public class ContainerActivity extends HomeBrokerActivity {
    private static final String EXTRA_VIEW_CLASS = "EXTRA_VIEW_CLASS";
    private static final String EXTRA_EXTRAS_VIEW = "EXTRA_EXTRAS_VIEW";

    private View containedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        try {
            Class<?> viewClass = Class.forName(getIntent().getStringExtra(EXTRA_VIEW_CLASS));
            Constructor<?> constructor = viewClass.getConstructor(android.content.Context.class, AttributeSet.class);
            containedView = (View) constructor.newInstance(this, null);
        } catch (Exception e) {
            Log.e("ContainerActivity", "Could not build the view to contain", e);
            finish();
            return;
        }

        ((ViewGroup) findViewById(R.id.content)).addView(containedView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The container comes first: views read their intent through it while taking the extras.
        ContainerView container = (ContainerView) containedView;
        container.setContainer(this);
        container.setExtras(getIntent().getParcelableExtra(EXTRA_EXTRAS_VIEW));
    }
}
