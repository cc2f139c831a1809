/*
 * Shows the help screen: onCreateView inflates a fixed layout and sets the activity title, with
 * nothing else to fill in. newInstance creates it with one string stored under ARG_PARAM in its
 * arguments.
 */
package com.jaldalio.cartabossy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Help screen: how to download, open and use a map.
 */
public class FragHelp extends Fragment {

    private static final String ARG_PARAM = "param";

    static public FragHelp newInstance(String param) {
        FragHelp fragment = new FragHelp();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // false: the fragment manager attaches the returned view to container itself.
        View rootView = inflater.inflate(R.layout.frag_help, container, false);
        getActivity().setTitle(R.string.help);
        return rootView;
    }
}
