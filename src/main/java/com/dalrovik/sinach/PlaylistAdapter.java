/*
 * Binds each row of a RecyclerView to the playlist item at its position, bolding the current track
 * and showing a status label taken from playlist.playerState. Clicks and long presses reach the
 * listeners with the row's position at the time of the event. setPlaylist swaps the data and
 * redraws every row.
 */
package com.dalrovik.sinach;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of the track list: title, description, and the current track marked with its playing or paused state.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int itemId);
	}

	public Playlist playlist;
	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextListener;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
		holder.itemView.setOnClickListener(v -> {
			// Read at click time, not bind time, because rows can move; NO_POSITION during a
			// removal is ignored.
			int position = holder.getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onItemClick(position);
			}
		});
		// a long press opens the activity's context menu for this row
		holder.itemView.setOnCreateContextMenuListener((menu, v, info) ->
				contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// position is below getItemCount, so getItem returns an item.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		boolean hasDescription = item.description != null && !item.description.isEmpty();
		holder.description.setText(hasDescription ? item.description : "");
		// GONE rather than INVISIBLE, so a row without a description leaves no space for it.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// 0 means no label; resource ids are never 0, so it cannot clash with a real string.
		int status = 0;
		if (current) {
			switch (playlist.playerState) {
				// Preparing shows as playing, so the label appears as soon as the track starts
				// loading.
				case Playing:
				case Preparing:
					status = R.string.status_playing;
					break;
				case Paused:
					status = R.string.status_paused;
					break;
				// Stopped and any other state hide the label, as does any row that is not current.
				default:
					break;
			}
		}
		if (status != 0) {
			holder.status.setText(status);
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.status.setVisibility(View.GONE);
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title, description, status;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.item_title);
			description = view.findViewById(R.id.item_description);
			status = view.findViewById(R.id.item_status);
		}
	}
}
