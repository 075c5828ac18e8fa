/*
 * Lists one device's photos and videos from the album folder, newest first, under day headers, and
 * can filter them to one day picked in a calendar sheet. updateGridView rebuilds the list, records
 * each day that has files in dates, resets the selected row and refreshes the calendar. A tap on a
 * file row highlights it and opens the file through the parent CameraViewAlbum. A long press opens
 * an options sheet; this fragment receives its delete and share callbacks with the adapter
 * position. The parent field must be set before rows are tapped, a day is picked, or the fragment
 * becomes visible while resumed.
 */
package com.alderex.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.alderex.android.calendar.CalendarBottomSheetFragment;
import com.alderex.android.util.SystemUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentCameraViewAlbumVideo#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentCameraViewAlbumVideo extends Fragment implements CameraViewAlbumBottomSheetFragment.CameraViewAlbumBottomSheetFragmentEvents{

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The host album screen; it is not assigned here, so the creator must set it before any
     * callback uses it.
     */
    public CameraViewAlbum parent;

    /**
     * Adapter position of the highlighted file row, or -1 for none. getView uses it to restore the
     * highlight on recycled views, and lastSelectedRowView is used to clear the previous highlight
     * on a new tap.
     */
    int lastSelectedRow = -1;
    View lastSelectedRowView=null;

    SimpleDateFormat dateFormat;

    private static final String ARG_PARAM1 = "param1";

    /**
     * Text that a file name must contain to be listed; each updateGridView call replaces it.
     */
    private String deviceid;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentCameraViewAlbumVideo.
     */
    public static FragmentCameraViewAlbumVideo newInstance(String deviceid) {
        FragmentCameraViewAlbumVideo fragment = new FragmentCameraViewAlbumVideo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, deviceid);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCameraViewAlbumVideo() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceid = getArguments().getString(ARG_PARAM1);
        }
    }

    ListView listView;
    EditText txtEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_camera_view_album_video, container, false);
        listView = (ListView)rootView.findViewById(R.id.list_view);
        txtEmpty = (EditText)rootView.findViewById(R.id.txt_empty);

        return rootView;
    }

    public CalendarBottomSheetFragment calendarFragment;
    /**
     * When a day is picked, the list is rebuilt for only that day and the parent is told that a
     * filter is active.
     */
    public CalendarBottomSheetFragment.OnFragmentInteractionListener calendarListener = new CalendarBottomSheetFragment.OnFragmentInteractionListener() {
        @Override
        public void onSelectOneDay(Date date) {
            Log.e("Album","Local "+date.toString());
            updateGridView(date,deviceid);
            parent.onAlbumFilter = true;
            parent.updateCalendarIcon();
        }
    };

    /**
     * Each resume clears any day filter and lists all of the device's files again.
     */
    public void onResume() {
        super.onResume();
        updateGridView(null,deviceid);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The calendar icon is only refreshed when the fragment is both resumed and visible,
        // because parent is used only on that path.
        if (this.isResumed()) {
            if (isVisibleToUser) {
              parent.updateCalendarIcon();
            }
        }
    }

    /**
     * Distinct yyyyMMdd strings of the listed files, in newest-first order; it is cleared and
     * refilled on every rebuild.
     */
    public ArrayList<String> dates = new ArrayList<>();
    public void updateGridView(Date date,String deviceid){
        this.deviceid = deviceid;

        dates.clear();

        DocumentFile directory = null;
        // When the preference exists, its value is parsed as a tree URI. The default path passed
        // to getString is then never used. Without the preference, a plain file path under
        // DCIM/Alderex is used.
        if(Global.sharedPref.contains("storage_folder_path")) {
            String filePath = Global.sharedPref.getString(
                    "storage_folder_path",Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"DCIM/Alderex");
            Uri fileUri = Uri.parse(filePath);
            directory = DocumentFile.fromTreeUri(getContext(), fileUri);
        }else {
            String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "DCIM/Alderex";
            directory = DocumentFile.fromFile(new File(filePath));
        }

        // If no DocumentFile could be made for the folder, the method returns and the current list
        // stays shown.
        if(directory==null)return;
        DocumentFile[] files = directory.listFiles();

        // Newest files first
        Arrays.sort(files, new Comparator<DocumentFile>() {
            // Returns the sign of the difference instead of casting the long to int, so large time
            // gaps cannot overflow. For example, f1 = 1000 and f2 = 2000 give diff 1000, so the
            // method returns 1 and f2 sorts first.
            public int compare(DocumentFile f1, DocumentFile f2) {
                long diff = f2.lastModified()-f1.lastModified();

                if(diff<0){
                    //less
                    return -1;
                }else if(diff>0){
                    //more
                    return 1;
                }
                //equal
                return 0;
            }
        });

        ArrayList<ImageAdapterItem> list = new ArrayList<>();
        // Holds the yyyyMMdd number of the last header added, 0 before the first; a new header is
        // added whenever a file's day differs from it.
        int lastYear = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();
        // Days are compared as yyyyMMdd numbers, so the time of day is ignored.
        int today = Integer.parseInt(dateFormat.format(now)) ;
        // The day before by the calendar, so the 1st of a month follows the last of the one before.
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.setTime(now);
        dayBefore.add(Calendar.DATE, -1);
        int yesterday = Integer.parseInt(dateFormat.format(dayBefore.getTime()));

        for (DocumentFile file : files) {

            try {
                // Files whose names do not contain the device id are skipped.
                if(file.getName().contains(deviceid)==false){
                    continue;
                }

                Date dateLastModified = new Date(file.lastModified());
                String dateLastModifiedString = dateFormat.format(dateLastModified);

                // The filter matches by day string, so any file modified on the picked day passes,
                // whatever its time.
                if(date!=null) {
                    String filterDate = dateFormat.format(date);
                    if (filterDate.equals(dateLastModifiedString) == false) {
                        continue;
                    }
                }

                if(dates.contains(dateLastModifiedString)==false){
                    dates.add(dateLastModifiedString);
                }

                int fileDate = Integer.parseInt(dateLastModifiedString);
                // Files are sorted newest first, so all files from the same day are next to each
                // other and each day gets one header.
                if(lastYear==0 || lastYear!=fileDate){
                    try {
                        // The two most recent days get the Today and Yesterday labels; any other
                        // day gets a long, locale-formatted date.
                        if(fileDate==today){
                            list.add( new ImageAdapterItem(getString(R.string.Today)));
                        }else if( fileDate == yesterday){
                            list.add( new ImageAdapterItem(getString(R.string.Yesterday)) );
                        }else{
                            list.add( new ImageAdapterItem(DateFormat.getDateInstance(DateFormat.LONG).format(dateLastModified)) );
                        }
                    } finally {
                        // The day is recorded even if building the header throws, so later files
                        // from that day do not try again; the exception still skips this file.
                        lastYear = fileDate;
                    }
                }
                list.add( new ImageAdapterItem(file) );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ImageAdapter imageAdapter = new ImageAdapter(getContext(),list);
        listView.setAdapter(imageAdapter);
        // A new list has no selected row yet: an old position would mark another file.
        lastSelectedRow = -1;

        // The empty message is shown whenever no file passed the filters, including when the
        // folder has no files.
        if(list.size()==0){
            txtEmpty.setVisibility(View.VISIBLE);
        }else{
            txtEmpty.setVisibility(View.GONE);
        }

        if(calendarFragment!=null) {
            // The calendar is refreshed after dates has been rebuilt.
            calendarFragment.refreshCalendar();
        }
    }

    /**
     * A row is either a day header, which has only text, or a file row, which has only a
     * DocumentFile.
     */
    private class ImageAdapterItem{
        public ImageAdapterItem(String s){
            isHeader = true;
            header = s;
        }

        public ImageAdapterItem(DocumentFile documentFile){
            isHeader = false;
            file = documentFile;
        }

        public boolean isHeader;
        public String header;
        public DocumentFile file;
    }

    /**
     * getItem and getItemId are not used for lookups: the callbacks below read data directly by
     * position. Header and file rows share one recycling pool, so each view's tag (0 header, 1
     * file) tells getView whether a reused view has the right layout.
     */
    private class ImageAdapter extends BaseAdapter {

        private Context mContext;
        ArrayList<ImageAdapterItem> data;
        public ImageAdapter(Context c, ArrayList<ImageAdapterItem> d){
            mContext = c;
            data = d;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ImageAdapterItem item = data.get(position);

            View rowView = convertView;

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(item.isHeader){
                if(convertView==null){
                    rowView = inflater.inflate(R.layout.layout_camera_view_album_photo_section_header, parent, false);
                    rowView.setTag(0);
                }else{
                    // A recycled view with the file-row tag is replaced with a new header layout.
                    int type = (Integer)rowView.getTag();
                    if(type!=0)
                    {
                        rowView = inflater.inflate(R.layout.layout_camera_view_album_photo_section_header, parent, false);
                        rowView.setTag(0);
                    }
                }
                TextView txtPeriod = (TextView) rowView.findViewById(R.id.txt_header);
                txtPeriod.setText(item.header);
            }else {
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.layout_camera_view_album_photo_item, parent, false);
                    rowView.setTag(1);
                } else {
                    //Not null
                    int type = (Integer) rowView.getTag();
                    // A recycled view with the header tag is replaced with a new file-row layout.
                    if (type != 1) {
                        rowView = inflater.inflate(R.layout.layout_camera_view_album_photo_item, parent, false);
                        rowView.setTag(1);
                    }
                }

                ImageView imageThumb = (ImageView) rowView.findViewById(R.id.image_thumb);
                TextView txtInfo = (TextView) rowView.findViewById(R.id.txt_info);
                TextView txtFileSize = (TextView) rowView.findViewById(R.id.txt_file_size);

                // Only the time of day is shown here, because the day is in the header above.
                txtInfo.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(item.file.lastModified())));
                txtFileSize.setText(SystemUtils.formatSize(item.file.length()));

                // Names ending in .jpg get the image icon; any other name gets the movie icon.
                if (item.file.getName().endsWith(".jpg")) {
                    imageThumb.setImageResource(R.drawable.ic_image_black_24px);
                } else {
                    imageThumb.setImageResource(R.drawable.ic_movie_creation_black_24px);
                }

                // A recycled view takes its look from the position, so the highlight follows the
                // selected file and not the view object.
                if (lastSelectedRow == position) {
                    imageThumb.setBackgroundResource(R.drawable.background_album_row_icon_selected);
                    txtInfo.setTextColor(ContextCompat.getColor(getActivity(), R.color.s1BGColor));
                    txtFileSize.setTextColor(ContextCompat.getColor(getActivity(), R.color.s1BGColor));
                } else {
                    imageThumb.setBackgroundResource(R.drawable.background_album_row_icon_none_select);
                    txtInfo.setTextColor(ContextCompat.getColor(getActivity(), R.color.CameraViewIconColor));
                    txtFileSize.setTextColor(ContextCompat.getColor(getActivity(), R.color.SettingSummaryText));
                }

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentCameraViewAlbumVideo.this.parent.stopLoadingAnimation();

                        // Only .mp4 files are played and only .jpg files are shown; other names
                        // are highlighted but not opened. The URI path is stored in lastOpenFile
                        // before the file is opened.
                        if (item.file.getName().endsWith(".mp4")) {
                            //Video
                            CameraViewAlbum.lastOpenFile = item.file.getUri().getPath();
                            FragmentCameraViewAlbumVideo.this.parent.playVideoFile(item.file.getUri());
                        }
                        if (item.file.getName().endsWith(".jpg")) {
                            CameraViewAlbum.lastOpenFile = item.file.getUri().getPath();
                            FragmentCameraViewAlbumVideo.this.parent.showImageFile(item.file.getUri());
                        }

                        imageThumb.setBackgroundResource(R.drawable.background_album_row_icon_selected);
                        txtInfo.setTextColor(ContextCompat.getColor(getActivity(), R.color.s1BGColor));
                        txtFileSize.setTextColor(ContextCompat.getColor(getActivity(), R.color.s1BGColor));

                        lastSelectedRow = position;
                        // The previous row is only cleared when it is a different view from the
                        // one just tapped.
                        if (lastSelectedRowView != null && lastSelectedRowView != v) {
                            ImageView lastImageThumb = (ImageView) lastSelectedRowView.findViewById(R.id.image_thumb);
                            TextView lastTxtInfo = (TextView) lastSelectedRowView.findViewById(R.id.txt_info);
                            TextView lastTxtFileSize = (TextView) lastSelectedRowView.findViewById(R.id.txt_file_size);

                            lastImageThumb.setBackgroundResource(R.drawable.background_album_row_icon_none_select);
                            lastTxtInfo.setTextColor(ContextCompat.getColor(getActivity(), R.color.CameraViewIconColor));
                            lastTxtFileSize.setTextColor(ContextCompat.getColor(getActivity(), R.color.SettingSummaryText));
                        }

                        lastSelectedRowView = v;
                    }
                });

                //Option, for file rows only: a day header has no file.
                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The sheet gets this fragment as its event target and the adapter
                        // position, which onDeleteItem and onShareItem expect as an index into
                        // data.
                        CameraViewAlbumBottomSheetFragment bottomOption = new CameraViewAlbumBottomSheetFragment();
                        bottomOption.events = FragmentCameraViewAlbumVideo.this;
                        bottomOption.currentFile = item.file.getUri().getPath();
                        bottomOption.position = position;
                        bottomOption.show(getFragmentManager(), bottomOption.getTag());
                        return true;
                    }
                });
            }

            return rowView;
        }
    }

    @Override
    public void onDeleteItem(int position) {
        // Only the row is removed; headers and dates stay as they are until the next
        // updateGridView call.
        ImageAdapter imageAdapter = (ImageAdapter) listView.getAdapter();
        ImageAdapterItem item = imageAdapter.data.remove(position);
        // The row leaves the list even if the file is already gone; delete is only tried when the
        // file still exists.
        if(item.file.exists()){
            item.file.delete();
        }
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onShareItem(int position) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        ImageAdapter imageAdapter = (ImageAdapter) listView.getAdapter();
        // Reads by position from the adapter data, so it assumes the index still points at a file
        // row.
        ImageAdapterItem item = imageAdapter.data.get(position);

        // The MIME type is chosen by extension only: .mp4 is sent as video/mp4, and any other name
        // as image/jpeg.
        if (item.file.getName().endsWith(".mp4")) {
            shareIntent.setType("video/mp4");
        }else{
            shareIntent.setType("image/jpeg");
        }

        // The file's DocumentFile URI is passed as the stream, and the subject and text are left
        // empty.
        shareIntent.putExtra(Intent.EXTRA_STREAM, item.file.getUri());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_file)));
    }
}
