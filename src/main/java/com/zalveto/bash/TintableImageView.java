package com.zalveto.bash;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's shape and replaces its colour with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTintAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (tintList != null) {
			// Takes the colour for the current drawable state, or 0 when the list has no entry for
			// it.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
		if(context != null) {
			try {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A referenced colour resource is loaded through AppCompatResources; otherwise the
				// inline attribute value is used, which may be null.
				int tintListResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				tintList = (tintListResId != 0 ? AppCompatResources.getColorStateList(context, tintListResId) : a.getColorStateList(R.styleable.TintableImageView_tint));
				
				a.recycle();
				
				applyTint();
			} catch (Resources.NotFoundException e) {/*Ignored: the tint is left unchanged*/}
		}
	}

	/**
	 * Sets the tint to be applied to the image.
	 *
	 * @param tint           The tint to apply, may be {@code null} to clear tint
	 * @param tintMode       A {@link PorterDuff.Mode} value that specifies how tint
	 * 						 is applied to this image.
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		tintList = tint;
		this.tintMode = tintMode;

		// A null tint removes any existing colour filter rather than keeping the old one.
		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Only stateful lists change colour with state, so other lists need no reapply.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
