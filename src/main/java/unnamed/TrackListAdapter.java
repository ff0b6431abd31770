/*
 * Binds each playlist item to a row showing its title, its date formatted for the device or else
 * the raw string, and its cache state, with a progress bar while queued or downloading. Rows pass
 * taps and context-menu creation to the two listeners along with their current adapter position.
 * The playlist and cache provider can be swapped at any time, and each swap redraws every row.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obritra.mp3.AudioItem;
import com.obritra.mp3.CacheItem;
import com.obritra.mp3.Playlist;
import com.obritra.mp3.R;

import java.util.Date;

/**
 * The episode rows: title, date, and the cache state the cache service reports. A tap opens the
 * episode, and a long press opens its menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {

    public interface OnDetailsListener {
        void onTrackDetails(int index);
    }

    public interface OnMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnDetailsListener detailsListener;
    private final OnMenuListener menuListener;
    private CacheStatusProvider cacheSource;
    /**
     * Null means no rows, so binding never sees a null playlist.
     */
    public Playlist playlist;

    public TrackListAdapter(Context context, OnDetailsListener detailsListener, OnMenuListener menuListener,
                            Playlist playlist, CacheStatusProvider cacheSource) {
        this.context = context;
        this.detailsListener = detailsListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the whole list may differ.
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheStatusProvider cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here; the RecyclerView adds it to the parent itself.
        return new Row(LayoutInflater.from(context).inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        // Parsing may fail and return null, and then the unparsed pubDate text is shown instead.
        Date date = DateHelper.parse(item.pubDate);
        row.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE) : item.pubDate);
        // Without a provider every row reads as NONE.
        CacheItem.CacheState state = cacheSource != null ? cacheSource.getStatus(item.uri) : CacheItem.CacheState.NONE;
        row.status.setText(state.getDisplayText(context));
        // The bar also shows for QUEUED, so a waiting download already looks busy; any other state
        // hides it and frees its space.
        row.progress.setVisibility(state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.QUEUED
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Caches the four child views once per inflated row and listens on the whole row view.
     */
    public class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;
        final ProgressBar progress;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.titleText);
            date = view.findViewById(R.id.dateText);
            status = view.findViewById(R.id.statusText);
            progress = view.findViewById(R.id.downloadProgress);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not bind time, so it follows moves in the list
            // since the last bind.
            detailsListener.onTrackDetails(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
