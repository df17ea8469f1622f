/*
 * Binds a Playlist's items to rows inflated from a layout the caller chooses, showing the title in
 * bold and the playing icon only for the playlist's current index. Each holder looks up its title,
 * description and playing views by id once, and binding skips any that are missing, so one adapter
 * can serve layouts that lack some of them. A null playlist reads as an empty list everywhere, and
 * setPlaylist swaps the list and redraws every row.
 */
package com.prilato.billieeilishsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. Taps and context
 * menu requests are passed on with the row's adapter position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackClickListener {

		void onTrackClick( int position );
	}

	public interface TrackMenuListener {

		void onCreateTrackContextMenu( ContextMenu menu, int position );
	}

	private final LayoutInflater inflater;

	private final TrackClickListener clickListener;

	private final TrackMenuListener menuListener;

	private final int rowLayoutResId;

	/**
	 * May be null; every reader checks it, and getItemCount then reports 0.
	 */
	private Playlist playlist;

	public TrackListAdapter( Context context, TrackClickListener clickListener,
			TrackMenuListener menuListener, Playlist playlist, int rowLayoutResId ) {
		this.inflater = LayoutInflater.from( context );
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist( Playlist playlist ) {
		this.playlist = playlist;
		// The whole list may differ, so every row is rebound rather than a single item.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at the position, or null without a playlist or for an invalid position.
	 */
	public Object getItem( int position ) {
		return playlist != null ? playlist.getItem( position ) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		return new TrackViewHolder( inflater.inflate( rowLayoutResId, parent, false ) );
	}

	/**
	 * An item without a title shows its URI. The description line is hidden when empty.
	 */
	@Override
	public void onBindViewHolder( TrackViewHolder holder, int position ) {
		AudioItem item = playlist != null ? playlist.getItem( position ) : null;
		// Worked out once so the bold title and the playing icon always agree for a row.
		boolean current = playlist != null && playlist.isCurrentIndex( position );
		if ( holder.titleView != null ) {
			String title = "";
			// A null or empty title falls back to the item's URI; without an item the row shows an
			// empty title.
			if ( item != null )
				title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
			holder.titleView.setText( title );
			// Set in both cases because holders are recycled: a row that was bold for the current
			// track would otherwise stay bold.
			holder.titleView.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL );
		}
		if ( holder.descriptionView != null ) {
			String description = item != null ? item.description : null;
			if ( description != null && description.length() > 0 ) {
				holder.descriptionView.setText( description );
				holder.descriptionView.setVisibility( View.VISIBLE );
			} else {
				// Cleared and GONE so a recycled row neither keeps an earlier track's description
				// nor reserves space for it.
				holder.descriptionView.setText( "" );
				holder.descriptionView.setVisibility( View.GONE );
			}
		}
		// INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the row
		// is current.
		if ( holder.playingView != null )
			holder.playingView.setVisibility( current ? View.VISIBLE : View.INVISIBLE );
	}    // onBindViewHolder

	class TrackViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView titleView;

		final TextView descriptionView;

		final ImageView playingView;

		TrackViewHolder( View itemView ) {
			super( itemView );
			// findViewById gives null when the row layout lacks the id, which is why binding
			// checks each view.
			titleView = (TextView) itemView.findViewById( R.id.track_row_title );
			descriptionView = (TextView) itemView.findViewById( R.id.track_row_description );
			playingView = (ImageView) itemView.findViewById( R.id.track_row_playing );
			// The holder is its own click and context-menu listener, registered once per inflated
			// row rather than on each bind.
			itemView.setOnClickListener( this );
			itemView.setOnCreateContextMenuListener( this );
		}

		@Override
		public void onClick( View view ) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter's data is
			// changing, and is passed on as it is.
			if ( clickListener != null )
				clickListener.onTrackClick( getAdapterPosition() );
		}

		/**
		 * A long press builds the menu through the listener; the activity's onContextItemSelected
		 * handles the chosen item.
		 */
		@Override
		public void onCreateContextMenu( ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo ) {
			if ( menuListener != null )
				menuListener.onCreateTrackContextMenu( menu, getAdapterPosition() );
		}
	}    // class TrackViewHolder
}
