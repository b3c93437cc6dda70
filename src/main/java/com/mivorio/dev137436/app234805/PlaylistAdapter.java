/*
 * Adapts a Playlist that may be null or swapped at any time by setPlaylist; a null playlist gives
 * zero rows, so binding only runs while one is set. Binding fills each row from the item at its
 * position. For the playlist's current index, it also activates the row and picks a state icon
 * from playerState. Row holders look up their views once and pass taps and context-menu creation
 * to the optional listeners, with the row's position at the time of the event.
 */
package com.mivorio.dev137436.app234805;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView: each row (the screen's row layout, with list_item_title,
 * list_item_description and list_item_state) shows the title and description, and the current
 * track shows the player's state. A tap goes to the ItemClickListener; a long press opens the
 * activity's context menu, filled by the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION if the row
     * is tapped while the data is being updated.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it, and null stands for an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist can differ in size and in its current
        // index.
        notifyDataSetChanged();
    }

    /** The item at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout params and leaves
        // attaching it to the RecyclerView.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or missing description is GONE, so the row shrinks instead of keeping a blank
        // line.
        holder.description.setVisibility(item.description == null || item.description.isEmpty()
                ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (current) {
            // Preparing shares the playing icon, and any state other than the three named here
            // gets the plain current-track icon.
            switch (playlist.playerState) {
                case Playing:
                case Preparing:
                    holder.state.setImageResource(R.drawable.ic_track_playing);
                    break;
                case Paused:
                    holder.state.setImageResource(R.drawable.ic_track_paused);
                    break;
                default:
                    holder.state.setImageResource(R.drawable.ic_track_current);
                    break;
            }
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so a row that was current before must have its icon hidden
            // again; INVISIBLE keeps the icon's space in the layout.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Non-static, so it can reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.list_item_title);
            description = (TextView) row.findViewById(R.id.list_item_description);
            state = (ImageView) row.findViewById(R.id.list_item_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
