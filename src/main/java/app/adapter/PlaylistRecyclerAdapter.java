/*
 * Shows each saved playlist as one row in a RecyclerView, with its title and its number of videos.
 * Rows are inflated from row_playlist, and each bind fills the two text views from the
 * PlaylistItem at that position. Each bind also sets a click handler on the row that passes that
 * item to listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.listener.ItemClickListener;
import app.model.PlaylistItem;

import mintegra.minmuzik.R;

/**
 * One row per saved playlist, with its title and videos number. A tap hands the item to listener.
 */
public class PlaylistRecyclerAdapter extends RecyclerView.Adapter<PlaylistRecyclerAdapter.ViewHolder> {
    /**
     * Assigned from outside; the click handler calls it with no null check, so it must be set
     * before any row can be tapped.
     */
    public ItemClickListener listener;
    public Context context;
    /**
     * Kept by reference, so the adapter shows the caller's list as it stands; the count and rows
     * follow that list.
     */
    public ArrayList<PlaylistItem> items;

    public PlaylistRecyclerAdapter(Context context, ArrayList<PlaylistItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PlaylistItem item = items.get(position);
        holder.title.setText(item.title);
        // The long count is turned into text first, so 3 shows as "3".
        holder.videosNumber.setText(String.valueOf(item.videosNumber));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // item was captured as final at bind time, so a tap reports the item last bound to
                // this holder.
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView videosNumber;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.playlist_title);
            videosNumber = view.findViewById(R.id.videos_number);
        }
    }
}
