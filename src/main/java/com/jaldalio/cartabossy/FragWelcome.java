/*
 * Lists the map files found under the app's external files "maps" folder and reports the user's
 * choice to the host activity. onAttach stores the activity as the listener. onCreateView then
 * creates the list and its adapter, wires item clicks, fills the list from disk and refreshes the
 * adapter. A file is kept only if an entry of MainActivity.mapsIdNameCodeUrlStorage names it, so
 * that array must be loaded before the view is created. When no map is found, the listener gets
 * null instead of an item.
 */
package com.jaldalio.cartabossy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragWelcome extends Fragment
{
    private RecyclerView recyclerView;
    private MyAdapter adapter;
    private List<MapItem> mapsList;
    /**
     * Set in onAttach and called from onCreateView and the click handler, so the fragment must be
     * attached to an activity that implements OnMapSelectedListener.
     */
    private OnMapSelectedListener mCallback;

    // Container Activity must implement this interface
    public interface OnMapSelectedListener
    {
        void onMapSelected(MapItem mapItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_welcome, container, false);
        getActivity().setTitle(R.string.welcome);

        recyclerView = rootView.findViewById(R.id.recviewMaps);
        configureRecyclerView();
        configureOnClickRecyclerView();
        buildMapsList();

        // A null selection tells the host that no downloaded map exists; MainActivity answers it
        // with a warning dialog and the download screen.
        if(mapsList.isEmpty())
            mCallback.onMapSelected(null);
        // buildMapsList filled the same list object the adapter was given in
        // configureRecyclerView, so this refresh is enough to show the new rows.
        adapter.notifyDataSetChanged();
        configureOnClickRecyclerView();

        return rootView;
    }

    private void configureRecyclerView()
    {
        // A new empty list on every view creation, so rows from an earlier view are not carried
        // over.
        mapsList = new ArrayList<>();
        adapter = new MyAdapter(mapsList, getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
    }

    private void buildMapsList()
    {
        File rootFolder = getActivity().getExternalFilesDir(null);
        File dir = new File(rootFolder.getAbsoluteFile() + "/maps");
        // listFiles returns null when the folder does not exist yet, for instance before any
        // download, and the list then stays empty.
        File[] files = dir.listFiles();

        if( files != null)
        {
            if(files.length != 0)
            {
                for (File file : files)
                {
                    // Each file is matched to its entry in MainActivity.mapsIdNameCodeUrlStorage,
                    // and fields 0, 1 and 4 of that "|"-separated entry are passed to MapItem. A file
                    // that no entry names, such as a map no longer in the list, is not listed.
                    if (findMapByFilename(file.getName()) == null)
                        continue;
                    MapItem mapItem = new MapItem(findMapByFilename(file.getName()).split("\\|")[0], findMapByFilename(file.getName()).split("\\|")[1], findMapByFilename(file.getName()).split("\\|")[4]);
                    mapsList.add(mapItem);
                }
                //Sort inversed on MapId property
                //noinspection ComparatorCombinators
                Collections.sort(mapsList, (s1, s2) -> s2.getId().compareToIgnoreCase(s1.getId()));
            }
        }
    }

    private void configureOnClickRecyclerView()
    {
        ItemClickSupport.addTo(recyclerView, R.layout.list_map_item_view)
                .setOnItemClickListener((recyclerView, position, v) ->
                {
                    Log.e("TAG", "Position : "+position);
                    // The clicked position indexes the adapter's list, which is mapsList in its
                    // sorted order.
                    MapItem mapItem = adapter.getMapItem(position);
                    mCallback.onMapSelected(mapItem);
                });
    }

    private String findMapByFilename(String filename)
    {
        for(String mapEntry: MainActivity.mapsIdNameCodeUrlStorage)
        {
            String mapFilename = mapEntry.split("\\|")[4];
            // A substring test: an entry whose field 4 is "/maps/x.mbtiles" matches a file named
            // "x.mbtiles", and the first matching entry wins.
            if(mapFilename.contains(filename))
                return mapEntry;
        }
        return null;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            // If the context does not implement the interface, this cast fails and is rethrown
            // with a message naming the context.
            mCallback = (OnMapSelectedListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context + " must implement OnMapSelectedListener");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

}
