/*
 * Binds a Playlist's tracks to RecyclerView rows and sends taps and long presses back to the
 * screen by adapter position. The adapter keeps no copy of the tracks: each bind reads the item
 * and the current index from the playlist it holds. Rows come from the layout id it was given.
 * After the list or its current track changes, the screen must call setPlaylist or a notify method
 * before the rows redraw.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in an audio screen's RecyclerView: one row per track (title, description, a mark on the
 * current track). A tap plays the row; a long press opens the screen's track context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Called with the tapped row's adapter position, which is never NO_POSITION because onClick
     * filters that out.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; it must contain row_title, row_description and row_now_playing,
     * which the holder looks up.
     */
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, including each now-playing mark, since any row may differ in the new
        // list.
        notifyDataSetChanged();
    }

    /** The item of a row, or null outside the list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // getItem is non-null here because RecyclerView binds only positions below getItemCount.
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE lets a row without a description collapse to the title alone.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the mark's space, so the row's text doesn't shift when the current track
        // moves.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            nowPlaying = itemView.findViewById(R.id.row_now_playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not stored at bind, so a row moved by a later
            // change reports its current index; NO_POSITION (-1) means the row is being removed or
            // isn't laid out, and such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is passed as it is, which may be NO_POSITION (-1) for a row no longer
            // in the adapter.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
