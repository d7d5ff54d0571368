/*
 * mDisplayedChild tracks which of the first two children is shown. showFirstView and
 * showSecondView pair that child's in animation with the other child's out animation and hand both
 * to switchTo. switchTo either hides the outgoing child at once or, when it animates, hides it
 * only after the in animation ends.
 */
package com.jalletec.chatlibrary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * Holds two children and shows one of them, sliding between them with the given animations
 * when animations are on. The listener hears the index of the child shown once a switch ends;
 * asking for the child already shown is no switch.
 */
public class ViewSwitcher extends FrameLayout {

    public interface OnSwitchCompleteListener {
        void onSwitchComplete(int newChildIndex);
    }

    private Animation mFirstInAnimation;
    private Animation mFirstOutAnimation;
    private Animation mSecondInAnimation;
    private Animation mSecondOutAnimation;
    private OnSwitchCompleteListener mOnSwitchCompleteListener;
    private boolean mWithAnimations = true;
    /**
     * Index of the child that is shown or sliding in. It starts at 0, and onFinishInflate makes
     * that child the only visible one.
     */
    private int mDisplayedChild = 0;

    public ViewSwitcher(Context context) {
        super(context);
    }

    public ViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the XML children are added, so every child except index 0 starts GONE.
        // Children added later in code are not touched here.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == mDisplayedChild ? View.VISIBLE : View.GONE);
        }
    }

    public void setFirstInAnimation(Animation animation) {
        mFirstInAnimation = animation;
    }

    public void setFirstOutAnimation(Animation animation) {
        mFirstOutAnimation = animation;
    }

    public void setSecondInAnimation(Animation animation) {
        mSecondInAnimation = animation;
    }

    public void setSecondOutAnimation(Animation animation) {
        mSecondOutAnimation = animation;
    }

    public void setOnSwitchCompleteListener(OnSwitchCompleteListener listener) {
        mOnSwitchCompleteListener = listener;
    }

    public void setWithAnimations(boolean withAnimations) {
        mWithAnimations = withAnimations;
    }

    public void showFirstView() {
        switchTo(0, mFirstInAnimation, mSecondOutAnimation);
    }

    public void showSecondView() {
        switchTo(1, mSecondInAnimation, mFirstOutAnimation);
    }

    private void switchTo(final int index, Animation inAnimation, Animation outAnimation) {
        final View in = getChildAt(index);
        // 1 - index picks the other child, so switching works only between indices 0 and 1, and at
        // least two children are needed.
        final View out = getChildAt(1 - index);
        // Both checks are needed: if the tracked child was hidden from outside, the call still
        // runs and shows it again.
        if (index == mDisplayedChild && in.getVisibility() == View.VISIBLE) {
            // Already shown: nothing switches, so nothing completes.
            return;
        }
        mDisplayedChild = index;
        in.setVisibility(View.VISIBLE);
        // Animates only when both animations are set and the outgoing child is on screen.
        // Otherwise the switch is immediate, and the listener is called before this method
        // returns.
        if (mWithAnimations && inAnimation != null && outAnimation != null && out.getVisibility() == View.VISIBLE) {
            // Only the in animation's end hides the outgoing child and reports completion. The out
            // animation's own end changes nothing.
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The out child is hidden only now, because a GONE view is not drawn and its
                    // slide would be cut off.
                    out.setVisibility(View.GONE);
                    onSwitchComplete(index);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            out.startAnimation(outAnimation);
            in.startAnimation(inAnimation);
        } else {
            out.setVisibility(View.GONE);
            onSwitchComplete(index);
        }
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void onSwitchComplete(int index) {
        if (mOnSwitchCompleteListener != null) {
            mOnSwitchCompleteListener.onSwitchComplete(index);
        }
    }
}
