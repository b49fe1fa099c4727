/*
 * Plays a frame animation on an ImageView by swapping drawables from a list on a timer.
 * setAnimating starts or stops it. A posted FrameUpdater picks each frame from the time elapsed
 * since the start, so a late tick does not drift the schedule, and it reposts itself while
 * animating is true. The attach, detach and visibility hooks stop the timer and record in
 * shouldBeAnimating whether to resume. Frames and a positive frameTimeSlice must be set before
 * starting.
 */
package br.com.tornebex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AnimatedImageView extends ImageView {

    private boolean animating;
    private int currentFrame;
    private List<Drawable> frames;
    private long frameTimeSlice;
    /**
     * The runnable holds this view only weakly. This same instance is what gets posted and removed
     * throughout.
     */
    private Runnable frameUpdater = new FrameUpdater(this);
    private boolean shouldBeAnimating;
    private long startTimeMillis;

    public AnimatedImageView(Context context) {
        super(context);
        this.frames = new ArrayList<Drawable>();
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.frames = new ArrayList<Drawable>();
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.frames = new ArrayList<Drawable>();
    }

    /**
     * Replaces every frame but neither updates the shown image nor restarts. A running animation
     * reads the new list on its next tick.
     */
    public void setFramesResourceIds(int[] resourceIds) {
        this.frames.clear();
        Resources resources = getResources();
        for (int resourceId : resourceIds) {
            this.frames.add(resources.getDrawable(resourceId));
        }
    }

    public long getFrameTimeSlice() {
        return frameTimeSlice;
    }

    public void setFrameTimeSlice(long frameTimeSlice) {
        this.frameTimeSlice = frameTimeSlice;
    }

    public boolean startAnimating() {
        return setAnimating(true);
    }

    public void stopAnimating() {
        setAnimating(false);
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean setAnimating(boolean animating) {
        // Any pending tick is removed first, so repeated calls never leave two updaters posted.
        removeCallbacks(frameUpdater);

        if (animating) {
            // When there is nothing to show, it returns false before the flags change, though the
            // pending tick is already gone. Stopping always returns true.
            if (frameTimeSlice <= 0 || frames.size() == 0) {
                return false;
            }
            // -1 makes setCurrentFrame set frame 0's drawable even when the index is already 0.
            currentFrame = -1;
            setCurrentFrame(0);
            startTimeMillis = SystemClock.uptimeMillis();
            removeCallbacks(frameUpdater);
            // Polling every third of a slice shows a frame change within about a third of a slice.
            // For example, 300 ms slices poll every 100 ms.
            postDelayed(frameUpdater, frameTimeSlice / 3);
        }
        this.animating = animating;
        shouldBeAnimating = animating;
        return true;
    }

    private void setCurrentFrame(int currentFrame) {
        if (this.currentFrame != currentFrame) {
            this.currentFrame = currentFrame;
            setImageDrawable(frames.get(currentFrame));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Resumes if the view was animating when it was detached or hidden.
        setAnimating(shouldBeAnimating);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        boolean wasAnimating = isAnimating();
        setAnimating(false);
        // setAnimating(false) clears shouldBeAnimating, so it is restored here to resume on
        // reattach.
        shouldBeAnimating = wasAnimating;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == View.VISIBLE) {
            setAnimating(shouldBeAnimating);
        } else {
            // Including shouldBeAnimating keeps the wish to resume when the view is hidden again
            // while already stopped.
            boolean wasAnimating = isAnimating() || shouldBeAnimating;
            setAnimating(false);
            shouldBeAnimating = wasAnimating;
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    private static class FrameUpdater implements Runnable {
        private WeakReference<AnimatedImageView> animatedImageView;
        public FrameUpdater(AnimatedImageView animatedImageView) {
            this.animatedImageView = new WeakReference<AnimatedImageView>(animatedImageView);
        }
        @Override
        public void run() {
            if (this.animatedImageView.get() == null) {
                //The View was garbage collected, better leave
                return;
            }
            long deltaTimeMillis = SystemClock.uptimeMillis() - this.animatedImageView.get().startTimeMillis;
            // For example, with 100 ms slices, 3 frames and 450 ms elapsed: 450 / 100 = 4, and 4 %
            // 3 gives frame 1.
            int frame = (int) (deltaTimeMillis / this.animatedImageView.get().frameTimeSlice) % this.animatedImageView.get().frames.size();
            this.animatedImageView.get().setCurrentFrame(frame);
            // Reposts only while animating. Stopping removes the pending post, and this check ends
            // a tick that was already running.
            if (this.animatedImageView.get().animating) {
                this.animatedImageView.get().postDelayed(this, this.animatedImageView.get().frameTimeSlice / 3);
            }
        }
    }
}
