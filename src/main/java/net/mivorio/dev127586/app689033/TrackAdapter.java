/*
 * RecyclerView adapter that shows the items of a Playlist as rows with a title, an optional
 * description and a play-state marker on the current track. Rows are built from the layout
 * resource passed to the constructor. Each holder forwards clicks and context-menu creation,
 * together with the row's adapter position, to the two listeners given at construction.
 * setPlaylist swaps in new data and redraws every row, and a null playlist gives zero rows.
 */
package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class TrackAdapter extends RecyclerView.Adapter {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Holds the three optional child views; any that the layout lacks stay null, and
	 * onBindViewHolder skips them.
	 */
	final public class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		TextView titleView = null;
		TextView descriptionView = null;
		ImageView playMarkerView = null;

		public TrackHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
			this.titleView = itemView.findViewById(R.id.title);
			this.descriptionView = itemView.findViewById(R.id.description);
			this.playMarkerView = itemView.findViewById(R.id.play_marker);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
			// removed or before layout, and that value is passed on unchanged.
			final int position = getAdapterPosition();
			clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
			final int position = getAdapterPosition();
			contextMenuListener.onItemContextMenu(contextMenu, position);
		}
	}

	private final int layoutResId;
	private LayoutInflater inflater;
	private boolean useHtml;
	private ItemClickListener clickListener;
	private ItemContextMenuListener contextMenuListener;
	private String trackNumberFormat;
	private Playlist playlist;

	public TrackAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int layoutResId) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.layoutResId = layoutResId;
		Resources res = context.getResources();
		// The track_n string is used as a String.format pattern for untitled rows and receives the
		// 1-based row number.
		trackNumberFormat = res.getString(R.string.track_n);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
	}

	public final Object getItem(int position) {
		if (this.playlist != null) {
			return playlist.getItem(position);
		}
		return null;
	}

	public void setPlaylist(Playlist newPlaylist) {
		this.playlist = newPlaylist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		if (this.playlist != null) {
			return this.playlist.size();
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		// IDs are just positions, so they do not stay with an item when the list is reordered.
		return position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
		TrackHolder holder = (TrackHolder) vh;
		if ((this.playlist != null) && (holder != null)) {
			final AudioItem item = this.playlist.getItem(pos);
			if (item != null) {
				if (holder.titleView != null) {
					String title = item.title;
					// A non-empty title is shown as is. If the title is empty and there is more
					// than one row, a numbered title is used; with the fallback pattern, position
					// 2 becomes "Track 3". A single untitled item gets the single-track default
					// string.
					if ((title != null) && (title.length() > 0)) {
						holder.titleView.setText(title);
					} else if (getItemCount() > 1) {
						// The literal pattern applies only when the resource lookup returned null.
						String numberString = (this.trackNumberFormat != null) ? this.trackNumberFormat : "Track %d";

						holder.titleView.setText(String.format(numberString, (pos + 1)));
					} else {
						holder.titleView.setText(R.string.single_track_default_title);
					}
				}

				if (holder.descriptionView != null) {
					// In HTML mode the description is parsed and flattened to plain text, which
					// drops its formatting. In both modes an empty or missing description hides
					// the view with GONE, so it takes no space.
					if (this.useHtml) {
						if ((item.description != null) && (item.description.length() > 0)) {
							holder.descriptionView.setText(Html.fromHtml(item.description).toString());
							holder.descriptionView.setVisibility(View.VISIBLE);
						} else {
							holder.descriptionView.setText("");
							holder.descriptionView.setVisibility(View.GONE);
						}
					} else {
						if ((item.description != null) && (item.description.length() > 0)) {
							holder.descriptionView.setText(item.description);
							holder.descriptionView.setVisibility(View.VISIBLE);
						} else {
							holder.descriptionView.setText("");
							holder.descriptionView.setVisibility(View.GONE);
						}
					}
				}

				if (holder.playMarkerView != null) {
					// The marker icon follows the playlist's player state: a stop icon when
					// stopped, a pause icon when paused, and a play icon for any other state.
					if (this.playlist.isCurrentIndex(pos)) {
						if (this.playlist.playerState == AudioService.PlaybackState.Stopped) {
							holder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
						} else if (this.playlist.playerState == AudioService.PlaybackState.Paused) {
							holder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
						} else {
							holder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
						}
						holder.playMarkerView.setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE keeps the marker's space in the layout, which GONE would not.
						holder.playMarkerView.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// A null item shows error text in the title and clears the description. It leaves
				// the marker and the description's visibility as the recycled row had them.
				if (holder.titleView != null) {
					holder.titleView.setText("Error: item " + pos + " is null");
				}
				if (holder.descriptionView != null) {
					holder.descriptionView.setText("");
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating with the parent but with attachToRoot false applies the parent's layout
		// parameters to the row and leaves attaching it to RecyclerView.
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(this.layoutResId, parent, false);
		return new TrackHolder(view);
	}
}
