/*
 * Gives this app's left, middle and right segment drawables to the base SegmentedRadioGroup from
 * both constructors. An instance built in code and one inflated from XML therefore get the same
 * button backgrounds.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.util.AttributeSet;

import br.com.tornebex.mirae.R;

/**
 * Extends br.com.tornebex.widget.SegmentedRadioGroup assigning background resources for all radio buttons.
 *
 */
public class SegmentedRadioGroup extends br.com.tornebex.widget.SegmentedRadioGroup {

    // ----------------------------------------------------
	// Constructors and initialization
    // ----------------------------------------------------

    public SegmentedRadioGroup(Context context) {
        super(context);
        // This is called after super, so the base class is initialised before the resource ids are
        // set.
        setButtonsBackgroundResourceIds();
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonsBackgroundResourceIds();
    }

    // ----------------------------------------------------
	// Private implementation
    // ----------------------------------------------------

    private void setButtonsBackgroundResourceIds () {
        // The fourth argument is passed as -1; how that value is treated is up to the base class.
        setButtonsBackgroundResourceIds(
                R.drawable.bt_segmented_left,
                R.drawable.bt_segmented_middle,
                R.drawable.bt_segmented_right,
                -1
        );
    }

}
