/*
 * Checks two custom views built from attribute sets. SlidingPanel reads its duration, hides when
 * its animation listener sees an animation end, and carries a saved int through parcels.
 * TintableImageView turns its tint into a color filter that follows the pressed state and is
 * removed when the tint is null.
 */
package com.zalveto.bash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void slidingPanelReadsItsDurationHidesAfterAnAnimationAndKeepsItsState() throws Exception {
		// An attribute of 750 is read as the duration; with no attribute the panel falls back to
		// 300.
		SlidingPanel panel = new SlidingPanel(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build());
		assertEquals(750, duration(panel));
		assertEquals(300, duration(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));

		Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade);
		fade.setAnimationListener(panel.animationListener);
		// At time 0 the animation starts; at its duration plus 1 it is past its end, so the
		// listener gets the end and hides the panel.
		fade.getTransformation(0, new Transformation());
		fade.getTransformation(fade.getDuration() + 1, new Transformation());
		assertEquals(View.GONE, panel.getVisibility());

		// The parcel holds the superclass state, then the int 42, and is rewound before reading.
		Parcel parcel = Parcel.obtain();
		new View.BaseSavedState(new Bundle()).writeToParcel(parcel, 0);
		parcel.writeInt(42);
		parcel.setDataPosition(0);
		SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
		// Writing and reading again checks that writeToParcel puts the value where
		// createFromParcel reads it.
		Parcel copy = Parcel.obtain();
		state.writeToParcel(copy, 0);
		copy.setDataPosition(0);
		assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).value);
	}

	@Test
	public void tintableImageViewTintsByStateAndClears() {
		TintableImageView view = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
		// #ff0000 is read as Color.RED and applied with SRC_IN.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// The first matching state set wins and the empty set matches any state, so unpressed
		// gives blue and pressed gives green.
		ColorStateList states = new ColorStateList(
				new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.GREEN, Color.BLUE});
		view.setTint(states, PorterDuff.Mode.SRC_IN);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		view.setTint(null, PorterDuff.Mode.SRC_IN);
		assertNull(view.getColorFilter());
	}

	/**
	 * The duration field is private, so it is read by reflection.
	 */
	private static int duration(SlidingPanel panel) throws Exception {
		Field field = SlidingPanel.class.getDeclaredField("duration");
		field.setAccessible(true);
		return field.getInt(panel);
	}
}
