/*
 * Checks AspectRatioImageView's measuring against a 2:1 drawable. Each adjust setting is given an
 * exact size spec, and the test asserts the size the view picks, once on its own and once inside a
 * reference view that caps it.
 */
package com.dalrovik.sinach;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

// AspectRatioImageView from layout attributes keeps its drawable's ratio.
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own started activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	// a view with a 200x100 drawable, measured in the given space
	private AspectRatioImageView measure(AttributeSet attrs, ViewGroup parent, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		if (parent != null) {
			parent.addView(view);
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view;
	}

	private static AttributeSet adjust(String value) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, value).build();
	}

	@Test
	public void measuresToTheDrawableRatioForEachAdjustSetting() {
		// With both adjusted in 300x300, width 300 fixes the height at 300 / 2 = 150.
		AspectRatioImageView both = measure(adjust("width|height"), null, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// With "width", the given width 300 stays and the height becomes 150, though the spec
		// offered 50.
		AspectRatioImageView width = measure(adjust("width"), null, 300, 50);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		// With "height", the given height 100 stays and the width becomes 200, though the spec
		// offered 50.
		AspectRatioImageView height = measure(adjust("height"), null, 50, 100);
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(100, height.getMeasuredHeight());
	}

	@Test
	public void aReferenceViewLimitsTheSize() {
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(R.id.recycler);
		reference.setLayoutParams(new ViewGroup.LayoutParams(100, 400));
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.referenceView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		// The reference is 100 wide; a width ratio of 0.5 caps the view at 50, and the 2:1
		// drawable gives a height of 25.
		AspectRatioImageView view = measure(attrs, reference, 300, 300);
		assertEquals(50, view.getMeasuredWidth());
		assertEquals(25, view.getMeasuredHeight());
	}
}
