package com.zalveto.bash;

/**
 * The attribute arrays of the app's own views, as aapt generates them in R.styleable.
 */
final class AttrIds {
	static final class Styleable {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
