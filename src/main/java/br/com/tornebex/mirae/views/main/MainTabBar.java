/*
 * Wraps a radio group inflated from its own layout and sends checking, reading the checked id and
 * listener registration to that inner group.
 */
package br.com.tornebex.mirae.views.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioGroup;

import br.com.tornebex.mirae.R;

public class MainTabBar extends RadioGroup {

    RadioGroup radioGroup;

    public MainTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_main_tab_bar, this, true);

        // The buttons live in this inner group, not in the outer one, which is why the three
        // overrides below delegate to it.
        radioGroup = (RadioGroup) findViewById(R.id.main_tab_bar);
    }

    @Override
    public void check(int id) {
        radioGroup.check(id);
    }

    @Override
    public int getCheckedRadioButtonId() {
        return radioGroup.getCheckedRadioButtonId();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        radioGroup.setOnCheckedChangeListener(listener);
    }
}
