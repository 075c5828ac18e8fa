/*
 * Inflates the viewer settings layout into the given container without attaching it, and keeps no
 * state; the fragment does nothing beyond supplying that view.
 */
package com.alderex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FragmentViewerSettings extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_viewer_settings, container, false);
	}
	
	public void updateInfo(String url, String name, String type, String owner, String time) {
	}
	
}
