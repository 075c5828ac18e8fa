/*
 * Fragment that only inflates the viewer album layout. It keeps no state, and it neither looks up
 * nor wires any of the layout's views.
 */
package com.alderex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FragmentViewerAlbum extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_viewer_album, container, false);
    }
}
