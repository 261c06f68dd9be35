/*
 * Checks that DetachingRecyclerView drops its adapter when it leaves the window: it is attached
 * with a one-item adapter inside an activity's content, then removed, and its adapter must read
 * null.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest
{
	@Test
	public void letsGoOfItsAdapterOnDetach()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		// A minimal adapter with one item, bare item views and no binding, enough to be set and
		// then cleared.
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return 1;
			}
		});
		root.addView(recycler);
		assertNotNull(recycler.getAdapter());

		// Removing the view from its attached parent detaches it from the window, which is what
		// clears the adapter.
		root.removeView(recycler);

		assertNull(recycler.getAdapter());
	}
}
