/*
 * Plays the twelve frames of a loading animation through AnimatedImageView.
 */
package br.com.tornebex.widget;

import android.content.Context;
import android.util.AttributeSet;

import br.com.tornebex.mirae.R;

/**
 * The spinning loading indicator: an AnimatedImageView over the frames loading_0 to loading_11.
 */
public class LoadingView extends AnimatedImageView {
    /**
     * Each frame shows for 80 ms, so one pass over the twelve frames takes 12 × 80 = 960 ms.
     */
    private static final long FRAME_TIME_SLICE_MILLIS = 80;
    private static final int[] FRAMES = {
            R.drawable.loading_0, R.drawable.loading_1, R.drawable.loading_2, R.drawable.loading_3,
            R.drawable.loading_4, R.drawable.loading_5, R.drawable.loading_6, R.drawable.loading_7,
            R.drawable.loading_8, R.drawable.loading_9, R.drawable.loading_10, R.drawable.loading_11 };

    /**
     * The frames and timing are set once, here; layout inflation reaches this two-argument
     * constructor.
     */
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFramesResourceIds(FRAMES);
        setFrameTimeSlice(FRAME_TIME_SLICE_MILLIS);
    }
}
