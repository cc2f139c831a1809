package com.jaldalio.cartabossy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class MyListDialog extends DialogFragment {
    private static final String ARG_TITLE = "arg_title";    //Dialog parameter to set title
    private static final String ARG_ARRAY = "arg_array";    //Dialog parameter to set content
    protected ListView listView;
    protected CustomAdapter mAdapter;
    private String[] array = new String[0];
    private String[] mapNames = null;


    /**
     * The framework needs this to recreate the dialog. Title and entries come back from the
     * arguments.
     */
    public MyListDialog(){}

    // Custom Listener for dialog
    public interface ChosenMapDialogListener {
        void onChosenMap(String chosenMap);
    }
    public ChosenMapDialogListener mChosenMapDialogListener;


    //Creates a new instance of the dialog using the arguments.
    public static MyListDialog newInstance(String title, String[] content){
        MyListDialog newDialog = new MyListDialog();
        // Supply title and map array as arguments.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_ARRAY, content);
        newDialog.setArguments(args);
        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Initiates content and text
        String title;
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE);
            array = args.getStringArray(ARG_ARRAY);
            //Get mapNames only from String Array to list them in Dialog.
            mapNames = new String[array.length];
            for (int idx = 0;idx<array.length;idx++){
                // The pipe is escaped because split takes a regex. "x|Alps" is listed as "Alps".
                // Content must not be null, and an entry with no pipe, or nothing after it,
                // throws, since split drops trailing empty parts.
                mapNames[idx]=array[idx].split("\\|")[1];
            }
        } else {
            title = "";
        }

        //Build Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog attaches the view itself.
        final View view = inflater.inflate(R.layout.dialog_choose_map, null);

        //Set adapter for Listview of choose_map_dialog, and set press listener
        listView = view.findViewById(R.id.lv_map_names);
        mAdapter = new CustomAdapter((AppCompatActivity) getActivity(), mapNames);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
                // Sends message via FragmentResult key/value pair.
                Bundle bundle = new Bundle();
                // The full entry is sent, not the displayed name. Positions match array indices
                // because mapNames was built in the same order.
                bundle.putString("mapName", array[position]);
                getParentFragmentManager().setFragmentResult(FragDownloadMaps.DIALOG_CHOSEN_MAP, bundle);
                dismiss();
            }
        });

        builder.setView(view)
                .setTitle(title);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
