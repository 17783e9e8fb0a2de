/*
 * Feeds a RecyclerView with one TextView row per entry of a Playlist. getItemCount and
 * onBindViewHolder read the playlist field directly, so replacing it through setPlaylist is what
 * gets the rows rebound, and a null playlist shows no rows. Each ViewHolder wires its own row to
 * both listeners and passes the adapter position read at the moment of the tap or long press, not
 * the position it was bound at. Holders are reused, so binding sets the typeface and activated
 * state on every row, not only on the current one.
 */
package com.zalveto.bash;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, the current track in bold. A tap and a
 * long press's context menu are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	public Playlist playlist;
	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as empty, so no row is bound while it is null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The layout's root must be a TextView or the cast fails; attachToRoot is false because
		// RecyclerView adds the row to the parent itself.
		return new ViewHolder((TextView) inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// An entry returned as null shows an empty title instead of text left over from the view's
		// last use.
		holder.title.setText(item != null ? item.title : "");
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Activated lets the row's state-list drawables mark the current track.
		holder.title.setActivated(current);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;

		ViewHolder(TextView title) {
			super(title);
			this.title = title;
			title.setOnClickListener(this);
			title.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
