/*
 * A LinearLayout that reads a duration from its XML attributes and loads the fade animation
 * resource with that duration. It carries a listener that sets the panel to GONE once an animation
 * finishes, and a nested saved state that writes one int after the base view state.
 */
package com.zalveto.bash;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Extension of LinearLayout that loads a fade animation and hides itself when an animation ends.
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    
    /**
     * Uses GONE rather than INVISIBLE, so the panel stops taking layout space after the animation
     * ends; the start and repeat callbacks do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(LinearLayout.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationStart(Animation animation) {}
    };

    public SlidingPanel(Context c, AttributeSet attrs) {
        super(c, attrs);
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is kept when the duration is unset.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(c, R.anim.fade);
        // This duration replaces whatever the fade resource declares, so an attribute of 500 makes
        // the fade last 500 ms.
        fadeAnimation.setDuration(duration);
    }

    static class SavedState extends View.BaseSavedState {
        int value;

        private SavedState(Parcel in) {
            super(in);
            // The fields are read in the order writeToParcel writes them, the base state first and
            // then the int.
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            destination.writeInt(value);
        }

        /**
         * Parcel uses this static CREATOR to rebuild a SavedState; newArray only allocates an
         * empty array of the given size.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
