/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout. The adapter reads the
 * playlist on every count and bind, so setPlaylist must be called when it is replaced, and a null
 * playlist shows no rows. Each holder gets its tap and context-menu listeners once, at creation,
 * and they look up the row's position when the event happens.
 */
package com.mivorio.dev750002.app913480;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (R.id.title, R.id.description). The current
 * track's row is activated, and its title is bold while the playlist plays. A tap and a long
 * press (context menu) are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * Null until set; getItemCount then reports 0, so onBindViewHolder, which reads it unchecked,
	 * is not called.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
	{
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, since the new playlist may differ in size, order and current track.
		notifyDataSetChanged();
	}

	/** Null for a position outside the playlist. */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// With attachToRoot false the parent supplies layout params, but RecyclerView adds the row
		// itself.
		final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Read at tap time, not captured, because a recycled holder shows other positions;
				// NO_POSITION means the row is being removed or is not yet laid out after a
				// change.
				final int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
				{
					itemClickListener.onItemClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				// Passed without a check, so the listener may receive RecyclerView.NO_POSITION
				// (-1).
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		final AudioItem item = playlist.getItem(position);
		final boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.title.setText(item.title);
		// A current track that is paused stays activated but is drawn in normal weight.
		holder.title.setTypeface(null, current && playlist.state == AudioService.PlaybackState.Playing ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
	}
}
