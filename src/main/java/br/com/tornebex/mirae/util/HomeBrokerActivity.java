/*
 * Base activity that tells the HomeBrokerBusiness singleton it is the current activity on each
 * resume and reports itself on destroy. Both calls run before the superclass method.
 */
package br.com.tornebex.mirae.util;

import android.app.Activity;

import br.com.tornebex.mirae.services.HomeBrokerBusiness;

public abstract class HomeBrokerActivity extends Activity {
    @Override
    protected void onResume() {
        HomeBrokerBusiness.getInstance(this).setCurrentActivity(this);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        HomeBrokerBusiness.getInstance(this).setActivityDestroyed(this);

        super.onDestroy();
    }
}
