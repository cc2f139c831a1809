/*
 * Shows the about screen: onCreateView inflates its layout, sets the activity title and fills the
 * version line. newInstance is the way to create it, and it stores one string under ARG_PARAM in
 * the fragment's arguments.
 */
package com.jaldalio.cartabossy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * About screen: the app's name and version.
 */
public class FragAbout extends Fragment {

    private static final String ARG_PARAM = "param";

    static public FragAbout newInstance(String param) {
        FragAbout fragment = new FragAbout();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_about, container, false);
        getActivity().setTitle(R.string.about);

        TextView tvVersion = rootView.findViewById(R.id.tvVersion);
        // The version string resource takes the build's version name as its format argument, so
        // the line follows whatever version the build declares.
        tvVersion.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
        return rootView;
    }
}
