package com.ixnerio.kambi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: text1 the title (the uri when there is no title),
 * text2 the description (gone when empty). The playlist's current track is the activated row. A
 * click reports the row to the ItemClickListener; a long press opens a context menu that the
 * ItemContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
   public interface ItemClickListener
   {
      void onItemClick(int index);
   }

   public interface ItemContextMenuListener
   {
      void onItemContextMenu(ContextMenu menu, int index);
   }

   private final LayoutInflater inflater;
   private final ItemClickListener clickListener;
   private final ItemContextMenuListener contextMenuListener;
   private final int rowLayoutRes;
   private Playlist playlist;

   /**
    * @param rowLayoutRes row layout holding TextViews @android:id/text1 and @android:id/text2
    */
   public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
   {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
      this.rowLayoutRes = rowLayoutRes;
   }

   /**
    * Shows another playlist and redraws every row.
    */
   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   /**
    * @return the AudioItem at that row, or null when there is none
    */
   public Object getItem(int position)
   {
      if (playlist == null)
      {
         return null;
      }
      return playlist.getItem(position);
   }

   @Override
   public int getItemCount()
   {
      if (playlist == null)
      {
         return 0;
      }
      return playlist.size();
   }

   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
   }

   @Override
   public void onBindViewHolder(ViewHolder holder, int position)
   {
      AudioItem item = playlist.getItem(position);
      if (item.title != null && item.title.length() > 0)
      {
         holder.titleView.setText(item.title);
      }
      else
      {
         holder.titleView.setText(item.uri);
      }
      if (item.description != null && item.description.length() > 0)
      {
         holder.descriptionView.setText(item.description);
         holder.descriptionView.setVisibility(View.VISIBLE);
      }
      else
      {
         holder.descriptionView.setVisibility(View.GONE);
      }
      holder.itemView.setActivated(playlist.isCurrentIndex(position));
   }

   /**
    * One row. It reports clicks and context menu creation with its current adapter position.
    */
   class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
   {
      final TextView titleView;
      final TextView descriptionView;

      ViewHolder(View row)
      {
         super(row);
         titleView = row.findViewById(android.R.id.text1);
         descriptionView = row.findViewById(android.R.id.text2);
         row.setOnClickListener(this);
         row.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view)
      {
         clickListener.onItemClick(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
         contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
      }
   }
}
