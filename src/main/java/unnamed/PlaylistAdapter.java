/*
 * Binds each position of the shared Playlist to a row view and passes taps and context-menu
 * requests back to the two listeners by adapter position. setPlaylist swaps the playlist and
 * redraws every row; a null playlist shows no rows.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obritra.mp3.AudioItem;
import com.obritra.mp3.AudioService;
import com.obritra.mp3.Playlist;
import com.obritra.mp3.R;

/**
 * The rows of a playlist, the playing track marked. A tap plays the row's track, and a long press
 * opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    /**
     * Public and assignable directly, but a change made that way shows only after the caller
     * notifies the adapter.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new Row(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // A row with an empty description hides that line with GONE, so the title takes its space.
        row.description.setVisibility(item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // The marker shows only on the current index while the state is Playing or Preparing;
        // paused or stopped shows none. INVISIBLE rather than GONE keeps the row's layout the same
        // either way.
        boolean playing = playlist.isCurrentIndex(position)
                && (playlist.state == AudioService.State.Playing || playlist.state == AudioService.State.Preparing);
        row.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each holder sets itself as its view's click and context-menu listener, so it reports its own
     * position.
     */
    public class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.titleText);
            description = view.findViewById(R.id.descriptionText);
            playing = view.findViewById(R.id.playingIcon);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it stays right after rows move; it can be
            // RecyclerView.NO_POSITION (-1) while a layout is pending.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Reports the position at the moment the menu opens, like onClick.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
