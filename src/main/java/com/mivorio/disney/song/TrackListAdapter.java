/*
 * Adapts a Playlist to a RecyclerView, using the platform's two-line activated row layout. Holders
 * forward taps and long-press menus to the listeners with the row's adapter position. The adapter
 * rebinds rows only when setPlaylist is called; any other change to the playlist or its current
 * index needs a notify call from outside.
 */
package com.mivorio.disney.song;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each track's title and description; the current track's row is activated. A tap goes to
 * the click listener and a long press builds the row's context menu through the context listener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder>
{
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface TrackContextListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Null is allowed, and the list then shows no rows.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;

    TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes which row is activated.
        notifyDataSetChanged();
    }

    final class TrackHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed; both listeners get the value unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // This layout supplies text1 and text2 and a background that shows the activated state.
        return new TrackHolder(inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        // Only called when getItemCount is above zero, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every bind sets this flag, so a reused holder never keeps the activated state from an
        // earlier track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }
}
