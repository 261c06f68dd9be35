/*
 * A RecyclerView that removes its adapter as soon as it is detached from its window, so it no
 * longer keeps the adapter or its bound item views.
 */
package com.mivorio.dev750002.app913480;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The true flag removes and recycles the views now shown, and the null adapter leaves
		// nothing attached.
		swapAdapter(null, true);
	}
}
