package com.jaldalio.cartabossy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MyAlertDialog extends DialogFragment {

    private static final String ARG_TITLE = "arg_title";    //Dialog parameter to set title
    private static final String ARG_CONTENT = "arg_content";    //Dialog parameter to set content

    // Custom Listener for dialog
    public interface MyAlertDialogListener {
        void onDialogOkClick(DialogFragment dialog);
    }

    /**
     * The framework recreates fragments through this empty constructor, so title and content
     * travel in the arguments bundle rather than in fields.
     */
    public MyAlertDialog(){}

    //Creates a new instance of the dialog using the arguments.
    public static MyAlertDialog newInstance(String dialogTitle, String dialogContent){
        MyAlertDialog newDialog = new MyAlertDialog();
        // Supply title and content as arguments.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        args.putString(ARG_CONTENT, dialogContent);
        newDialog.setArguments(args);
        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Initiates content and text
        String title = "";
        String content = "";
        //Fetches arguments
        Bundle args = getArguments();
        if (args != null) {
            // A key missing from a present bundle yields null here, not the empty default.
            title = args.getString(ARG_TITLE);
            content = args.getString(ARG_CONTENT);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(content)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends positive response to Listener thru the bundle
                        Bundle bundle = new Bundle();
                        bundle.putString("bundleKey", "ok");
                        // Listeners on the parent fragment manager registered under
                        // "dialog_download_ok" receive "bundleKey" = "ok". Both keys must match
                        // the ones they read.
                        getParentFragmentManager().setFragmentResult(FragDownloadMaps.DIALOG_DOWNLOAD_OK, bundle);
                        dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
