/*
 * Shows one device's album inside a CameraViewAlbum parent as a list that mixes section header
 * rows and photo rows, and reacts to the album bottom sheet and to the calendar picker. The device
 * id comes from the fragment arguments, the list, loading indicator and empty text come from the
 * inflated layout, and delete and share events act on the adapter's list by position. Picking a
 * day in the calendar sets parent.onEventFilter and refreshes the parent's calendar icon, which is
 * also refreshed whenever this page becomes visible while resumed.
 */
package com.alderex.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alderex.android.calendar.CalendarBottomSheetFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FragmentCameraViewAlbumPhoto extends Fragment implements CameraViewAlbumBottomSheetFragment.CameraViewAlbumBottomSheetFragmentEvents {
    /**
     * The id goes into the argument Bundle rather than a field because the framework keeps
     * arguments when it re-creates the fragment; onCreate reads it back.
     */
    public static FragmentCameraViewAlbumPhoto newInstance(String deviceid) {
        FragmentCameraViewAlbumPhoto fragment = new FragmentCameraViewAlbumPhoto();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, deviceid);
        fragment.setArguments(args);
        return fragment;
    }

    SimpleDateFormat dateFormat;
    public FragmentCameraViewAlbumPhoto() {
        // Required empty public constructor
    }


    private static final String ARG_PARAM1 = "param1";
    private String deviceid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceid = getArguments().getString(ARG_PARAM1);
        }
        // The pattern gives a 15-character stamp: four year digits, then two digits each for month
        // and day, an underscore, and two digits each for hour, minute and second.
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    }

    private OnFragmentInteractionListener mListener;
    ListView listView;
    ProgressBar progressBar;
    EditText txtEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_view_album_photo, container, false);
        listView = view.findViewById(R.id.list_view);
        progressBar = view.findViewById(R.id.iconLoading);
        txtEmpty = view.findViewById(R.id.txt_empty);
        return view;
    }


    int lastSelectedRow = -1;
    View lastSelectedRowView = null;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The hint can arrive before the fragment is resumed; updateCalendarIcon is called only
        // when the page is both resumed and shown, and parent must be set by then.
        if (isResumed() && visible) {
            parent.updateCalendarIcon();
        }
    }

    /**
     * One row of the list. isHeader starts true, so an item made with this constructor is a
     * section header that shows header.
     */
    private class ImageAdapterItem {
        public boolean isHeader = true;
        public String header;
        public boolean seen;

        public ImageAdapterItem(String text) {
            header = text;
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    int unSeenExist = 0;

    /**
     * Backs listView with a single list that holds both header and photo rows, so every position
     * counts both kinds.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;
        ArrayList<ImageAdapterItem> data;

        public ImageAdapter(Context context, ArrayList<ImageAdapterItem> items) {
            mContext = context;
            data = items;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageAdapterItem item = data.get(position);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each inflated row is tagged 0 for the header layout or 1 for the photo layout. A
            // recycled convertView is reused only when its tag matches the row kind; otherwise a
            // new view is inflated, because the two layouts have different child ids.
            if (item.isHeader) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_camera_view_album_photo_section_header, parent, false);
                    convertView.setTag(0);
                } else {
                    if ((Integer) convertView.getTag() != 0) {
                        convertView = inflater.inflate(R.layout.layout_camera_view_album_photo_section_header, parent, false);
                        convertView.setTag(0);
                    }

                }
                TextView text = convertView.findViewById(R.id.txt_header);
                text.setText(item.header);
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_camera_view_album_photo_item, parent, false);
                    convertView.setTag(1);
                } else {
                    if ((Integer) convertView.getTag() != 1) {
                        convertView = inflater.inflate(R.layout.layout_camera_view_album_photo_item, parent, false);
                        convertView.setTag(1);
                    }
                }
                ImageView image = convertView.findViewById(R.id.image_thumb);
                ImageView checked = convertView.findViewById(R.id.im_seen);
                TextView txtinfo = convertView.findViewById(R.id.txt_info);
                TextView filesize = convertView.findViewById(R.id.txt_file_size);
            }
            return convertView;
        }
    }

    public CalendarBottomSheetFragment calendarFragment;

    public CameraViewAlbum parent;
    // region Album BottomSheetFragment events
    @Override
    public void onDeleteItem(int index) {
        // index is a position in adapter.data with header rows included; notifyDataSetChanged
        // makes the list redraw without the removed row.
        ImageAdapter adapter = (ImageAdapter) listView.getAdapter();
        ImageAdapterItem item = adapter.data.remove(index);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onShareItem(int index) {
        ImageAdapter adapter = (ImageAdapter) listView.getAdapter();
        // The index is counted the same way as in onDeleteItem. Sharing keeps the entry in the
        // list.
        ImageAdapterItem item = adapter.data.get(index);
        progressBar.setVisibility(View.VISIBLE);

    }

    public ArrayList<String> dates = new ArrayList<>();
    public ArrayList<String> filteredDates = new ArrayList<>();
    // endregion
    public CalendarBottomSheetFragment.OnFragmentInteractionListener calendarListener = new CalendarBottomSheetFragment.OnFragmentInteractionListener() {
        @Override
        public void onSelectOneDay(Date date) {
            Log.e("Album", "GGDrive " + date.toString());
            parent.onEventFilter = true;
            parent.updateCalendarIcon();
        }
    };
}
