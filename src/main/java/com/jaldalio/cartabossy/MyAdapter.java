package com.jaldalio.cartabossy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

//Custom RecyclerViewAdapter
public class MyAdapter extends RecyclerView.Adapter<MapItemHolder> {

    private List<MapItem> maps;
    private Context context;

    /**
     * The list is kept by reference, not copied, so deleteMap removes entries from the caller's
     * own list.
     */
    public MyAdapter(List<MapItem> maps, Context c) {
        this.maps = maps;
        this.context = c;
    }

    //View Holder
    @Override
    public MapItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate xml layout
        View item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_map_item_view, parent, false);
        return new MapItemHolder(item_view);
    }

    //Update View Method
    @Override
    public void onBindViewHolder(final MapItemHolder viewHolder, final int position) {
        //Update the View Holder
        viewHolder.updateWithMapName(maps.get(position));

        //Set OnClickListener for each option button
        viewHolder.buttonViewOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //On each button view, displays a pop-up options menu.
                PopupMenu popup = new PopupMenu(context, viewHolder.buttonViewOption);
                //Inflating the Popup using xml file
                popup.inflate(R.menu.options_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the delete entry acts here. Redrawing every row afterwards rebinds
                        // each click listener, since each one captured its row position when it
                        // was bound.
                        if (item.getItemId() == R.id.delete_map) {
                            //Deletes map
                            deleteMap(position);
                            //Updates View
                            notifyDataSetChanged();
                        }
                        // Returning false reports the click as unhandled.
                        return false;
                    }
                });
                //Displaying the popup
                popup.show();
            }
        });
    }

    //Get Item Count Method
    @Override
    public int getItemCount() {
        return maps.size();
    }

    //Get Map Item Method
    public MapItem getMapItem(int position) {
        return maps.get(position);
    }

    //Deletes local map
    private boolean deleteMap(int position) {
        // When storage is not writable, neither the file nor the list entry is removed, and false
        // is returned.
        MapItem mapToDelete = maps.get(position);
        //Check if external storage is writable
        if (!Utils.isExternalStorageWritable()) {
            //If not writable, displays an error message
            Toast.makeText(context, R.string.external_storage_not_writable, Toast.LENGTH_LONG).show();
            return false;
        } else {
            //If writable, corresponding tile file is deleted
            //Get app-specific external storage directory path
            File appExternalStorageDirectory = context.getExternalFilesDir(null);
            //Get Map location on external storage
            File mapLocation = new File(appExternalStorageDirectory+mapToDelete.getStorageLocation());
            //Check if file exists and delete it.
            boolean deleted = false;
            // The storage location is appended as plain text, so it has to begin with a separator.
            // For example, directory "/x/files" and location "/maps/a" give "/x/files/maps/a".
            if (mapLocation.exists()) {
                deleted = mapLocation.delete();
            }
            //Removes map from list
            maps.remove(position);
            // The entry leaves the list even if the file was absent or could not be deleted. The
            // result reports only the file.
            return deleted;
        }

    }

}
