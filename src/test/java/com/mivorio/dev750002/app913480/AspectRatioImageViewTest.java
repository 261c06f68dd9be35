/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable, that is, a 2:1 shape.
 * The measure helper builds the view from attributes and nests it in a plain parent under an
 * ancestor whose id matches the parentId attribute. It then measures the view against exact specs.
 * Each test compares the measured width and height with the size worked out from the drawable's
 * ratio, and in one case from the ancestor's 300x300 layout size scaled by the ratio attributes.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * Built through setup() so it can serve as a live context for the views each measure call
	 * creates.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Measures a view showing a 200x100 drawable with the given attributes against exact specs. */
	private AspectRatioImageView measure(String mode, String ratio, int width, int height)
	{
		// aspectMode takes flag names such as "width", "height" or "width|height", passed as text
		// as they would be in XML.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
		// With no ratio, parentId and both ratio attributes are left unset, so the view has no
		// ancestor to measure against.
		if(ratio != null)
			attrs.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		// The ancestor is never measured itself, so only its 300x300 layout params can supply a
		// size to the view two levels down.
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new LayoutParams(300, 300));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);
		// Both specs are EXACTLY, so a measured size that differs from the spec comes from the
		// view's own onMeasure.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	private static void assertSize(int width, int height, AspectRatioImageView view)
	{
		// Comparing a "WxH" string makes a failure show both dimensions at once.
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void followsTheDrawablesRatio()
	{
		// Width 300 with a 2:1 drawable gives height 150, 100 wide gives 50, and 300 high in
		// height mode gives 600 wide.
		assertSize(300, 150, measure("width", null, 300, 1000));
		assertSize(100, 50, measure("width|height", null, 100, 1000));
		assertSize(600, 300, measure("height", null, 1000, 300));
	}

	@Test
	public void isCappedByTheNamedAncestor()
	{
		// The ancestor's 300x300 layout size scaled by 0.5 leaves 150x150, so the drawable fits at 150x75.
		assertSize(150, 75, measure("width|height", "0.5", 1000, 1000));
		// Without ratios the ancestor sets no cap.
		assertSize(1000, 500, measure("width|height", "1", 1000, 1000));
	}
}
