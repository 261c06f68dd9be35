/*
 * Sizes an ImageView so its content follows the drawable's intrinsic aspect ratio, optionally
 * capped by a scaled size of one chosen ancestor. The constructor reads the mode bits, ancestor id
 * and ratios from styled attributes once into final fields. onMeasure takes the content box from
 * the measure specs minus padding and shrinks it to that ancestor's size times the ratios. It then
 * derives an exact width, height or both from the drawable's proportions and hands the resulting
 * specs to ImageView's own measuring.
 */
package com.mivorio.dev750002.app913480;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 of aspectMode sets matchWidth and bit 2 sets matchHeight, so a value of 3 enables
		// both; the default 0 leaves plain ImageView measuring.
		matchWidth = 1 == (styled.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1);
		matchHeight = 2 == (styled.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2);
		// -1 means no ancestor cap; the cap is also skipped when both ratios stay at their default
		// of exactly 1.0.
		parentId = styled.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = styled.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = styled.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// The attributes are read into final fields here, so later attribute or style changes do
		// not affect this view.
		styled.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// The spec mode is ignored, so the size of an UNSPECIFIED spec is also treated as the
		// limit.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// Limit the available size by the scaled size of the ancestor with the given id
		if (parentId != -1 &&(widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View)getParent();
			// Walks up the parent chain and stops at the first ancestor whose id matches; if none
			// matches, the limits stay unchanged.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams layout = parent.getLayoutParams();
					if (layout != null) {
						// A fixed positive layout size wins over the ancestor's last measured
						// size. For example, layout width 400, widthRatio 0.5 and 20 px of padding
						// give 180, which replaces maxWidth only if it is positive and smaller.
						double testWidth = ((layout.width > 0) ? layout.width : parent.getMeasuredWidth()) * widthRatio - horizontalPadding;
						double testHeight = ((layout.height > 0) ? layout.height : parent.getMeasuredHeight()) * heightRatio - verticalPadding;
						if (testWidth > 0 && maxWidth > testWidth)
							maxWidth = testWidth;
						if (testHeight > 0 && maxHeight > testHeight)
							maxHeight = testHeight;
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
				double d_w = d.getIntrinsicWidth();
				double d_h = d.getIntrinsicHeight();
				if (d_w > 0 && d_h > 0)
				{
					// Fits the drawable inside the box. For a 300x400 box and a 100x50 drawable
					// the scales are 3 and 8, so the minimum 3 gives 300x150; adding 0.5 before
					// the int cast rounds, then padding is added and both specs become EXACTLY.
					double scale = Math.min(Math.abs(maxWidth / d_w), Math.abs(maxHeight / d_h));
					d_w *= scale;
					d_h *= scale;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (d_w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (d_h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// A non-positive intrinsic size, which drawables without a natural size
					// report, leaves the incoming specs untouched.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (matchWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					// The width spec passes through and the height follows from it. With maxWidth
					// 300 and a 200x100 drawable, 300*100/200+0.5 = 150.5, truncated to 150, plus
					// vertical padding.
					double height = maxWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)height + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (matchHeight) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					// Mirror of the width case: with maxHeight 150 and a 200x100 drawable the
					// width becomes 300 plus horizontal padding, and the height spec passes
					// through.
					double width = maxHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}				
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
