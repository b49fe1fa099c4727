/*
 * Gives the children of a RadioGroup backgrounds chosen by position, as in a segmented control.
 * The first, middle and last children, or a lone child, each take their own drawable resource.
 * Backgrounds are applied after inflation and again whenever the ids are set. An id of 0 or below
 * leaves that position's background untouched.
 */
package br.com.tornebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

    /**
     * The fields default to 0, so until setButtonsBackgroundResourceIds runs, the pass after
     * inflation changes nothing.
     */
    int leftButtonBackgroundResourceId;
    int middleButtonBackgroundResourceId;
    int rightButtonBackgroundResourceId;
    int singleButtonBackgroundResourceId;

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonsBackgroundResourceIds(int leftButtonBackgroundResourceId,
            int middleButtonBackgroundResourceId, int rightButtonBackgroundResourceId,
            int singleButtonBackgroundResourceId) {
        this.leftButtonBackgroundResourceId = leftButtonBackgroundResourceId;
        this.middleButtonBackgroundResourceId = middleButtonBackgroundResourceId;
        this.rightButtonBackgroundResourceId = rightButtonBackgroundResourceId;
        this.singleButtonBackgroundResourceId = singleButtonBackgroundResourceId;
        updateButtonsBackgrounds();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the XML children have been added, so every one of them is styled.
        updateButtonsBackgrounds();
    }


    private void updateButtonsBackgrounds() {
        // Children added later are not restyled until the ids are set again.
        int count = super.getChildCount();

        if (count > 1) {

            if (leftButtonBackgroundResourceId > 0) {
                super.getChildAt(0).setBackgroundResource(leftButtonBackgroundResourceId);
            }

            if (middleButtonBackgroundResourceId > 0) {
                // With four children, indexes 1 and 2 get the middle background. With two
                // children, this loop does not run.
                for (int index = 1; index < count - 1; index++) {
                    super.getChildAt(index).setBackgroundResource(middleButtonBackgroundResourceId);
                }
            }

            if (rightButtonBackgroundResourceId > 0) {
                super.getChildAt(count - 1).setBackgroundResource(rightButtonBackgroundResourceId);
            }
        } else if (count == 1) {
            if (singleButtonBackgroundResourceId > 0) {
                super.getChildAt(0).setBackgroundResource(singleButtonBackgroundResourceId);
            }
        }
    }

}
