/*
 * Lets the user browse one camera's media in a tabbed pager: an Events tab backed by
 * FragmentCameraViewAlbumPhoto and an Album tab backed by FragmentCameraViewAlbumVideo. A spinner
 * picks the camera from Global.devices, a calendar menu action opens or clears a date filter for
 * the visible tab, and an inline image or video viewer shows a file with a percentage label while
 * it loads. onCreate builds the device list, closes the activity when there is none, chooses
 * Global.currentDeviceData and only then creates the pager, because the spinner listener uses the
 * pager adapter and both fragments. Shared cameras get only the Album tab. onPause clears
 * Global.currentDeviceData and onResume restores it from the spinner.
 */
package com.alderex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alderex.android.calendar.CalendarBottomSheetFragment;
import com.alderex.android.util.SystemUtils;
import com.google.android.material.tabs.TabLayout;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraViewAlbum extends AppCompatActivity
{
    public static String lastOpenFile;

    private ViewPager mViewPager;
    private TabLayout tabLayout;

    /**
     * Id of the camera being shown. It is set in onCreate before the fragments are created and
     * updated on each spinner selection.
     */
    String deviceid;

    MediaController controller;
    Animation fadeOut;
    /**
     * True while the pulsing fadeOut animation runs on txtPercentage, so that the animation is
     * cancelled only once per load.
     */
    boolean needClearAnimation;

    /**
     * When true, the calendar action clears the Events filter instead of opening the calendar, and
     * updateCalendarIcon shows the delete icon for that tab; onAlbumFilter does the same for the
     * Album tab.
     */
    public boolean onEventFilter = false;
    public boolean onAlbumFilter = false;

    ProgressBar progressBar;
    TextView txtPercentage;
    Spinner spinnerCameraName;

    /**
     * Both fragments are created once in createViewPager and kept here even while the Events tab
     * is removed, so the same instance can be inserted again.
     */
    FragmentCameraViewAlbumPhoto fragmentPhoto;
    FragmentCameraViewAlbumVideo fragmentVideo;

    VideoView videoView;
    ImageView imageView;
    MenuItem menuCalendar;

    /**
     * Renders the device JSONObjects of the spinner by their "name" field, with one text colour
     * for the closed spinner and another for the drop-down rows.
     */
    class SpinnerAdapter extends ArrayAdapter
    {
        public SpinnerAdapter(@NonNull Context context, int resource, @NonNull List objects)
        {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            // Recycled rows are reused as they are; only newly inflated drop-down rows get a 48dp
            // height, the same as the drop-down offset set on the spinner.
            if(convertView == null)
            {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null, false);
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SystemUtils.convertDpToPixel(48)));
            }

            TextView txtCameraName = convertView.findViewById(android.R.id.text1);
            try
            {
                txtCameraName.setTextColor(ContextCompat.getColor(CameraViewAlbum.this, R.color.CameraViewIconColor));
                // Items are the JSONObjects collected from Global.devices. A missing "name" is
                // logged and leaves the row text unchanged, though its colour has already been
                // set.
                JSONObject cameraData = (JSONObject) getItem(position);
                txtCameraName.setText(cameraData.getString("name"));
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }

            return convertView;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            // The closed spinner shows the selected camera's name in s1BGColor, read through the
            // same getItem position lookup.
            if(convertView == null)
            {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, null, false);
            }

            TextView txtCameraName = convertView.findViewById(android.R.id.text1);
            try {
                JSONObject cameraData = (JSONObject) getItem(position);
                txtCameraName.setTextColor(ContextCompat.getColor(CameraViewAlbum.this, R.color.s1BGColor));
                txtCameraName.setText(cameraData.getString("name"));
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view_album);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(getString(R.string.camera_list_menu_events));
        actionbar.setDisplayHomeAsUpEnabled(true);

        // Holds every device value from Global.devices in key iteration order; this list is the
        // spinner's data and the source of the default camera.
        ArrayList<JSONObject>   deviceList = new ArrayList<>();

        if(Global.devices != null)
        {
            try
            {
                // A JSONException on any entry ends the loop, keeping only the devices that were
                // read before it.
                Iterator<String> iterator = Global.devices.keys();
                while(iterator.hasNext())
                {
                    String key = iterator.next();
                    JSONObject jsonObject = Global.devices.getJSONObject(key);
                    deviceList.add(jsonObject);
                }
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        // With no devices, the activity finishes before any view is wired. A finish() inside
        // onCreate makes the framework skip onStart and onResume.
        if(deviceList.size() == 0)
        {
            finish();
            return;
        }
        else
        {
            try
            {
                // A camera that was chosen before the activity opened is kept; otherwise the first
                // device in iteration order becomes current.
                if (Global.currentDeviceData == null) Global.currentDeviceData = deviceList.get(0);

                // deviceid must be known before createViewPager, which passes it to both
                // fragments.
                deviceid = Global.currentDeviceData.getString("id");
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // The pager and fragments are built before the spinner gets its listener and adapter,
        // because onItemSelected casts the pager adapter and uses fragmentPhoto and fragmentVideo.
        createViewPager(mViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from ViewPagerAdapter.getPageTitle, so they follow the adapter's title
        // list.
        tabLayout.setupWithViewPager(mViewPager);

        spinnerCameraName = (Spinner) findViewById(R.id.spinner_camera_name);
        // Opens the drop-down 48dp lower, matching the height of the drop-down rows.
        spinnerCameraName.setDropDownVerticalOffset(SystemUtils.convertDpToPixel(48));
        spinnerCameraName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                SpinnerAdapter adapter = (SpinnerAdapter) spinnerCameraName.getAdapter();
                try
                {
                    // The global current camera and deviceid change before the "shared" lookup, so
                    // a JSONException below skips the tab update but leaves the new camera
                    // selected.
                    Global.currentDeviceData = (JSONObject) adapter.getItem(position);
                    deviceid = Global.currentDeviceData.getString("id");
                    ViewPagerAdapter a = (ViewPagerAdapter) mViewPager.getAdapter();

                    // A shared camera shows only the Album tab. With tabs [Events, Album],
                    // removing Events leaves [Album], so Album moves to position 0.
                    if(Global.currentDeviceData.getBoolean("shared"))
                    {
                        //only album
                        if(a.getCount() == 2)
                        {
                            //Remove Events Tab
                            a.removeFrag(fragmentPhoto);
                        }

                        // In both branches the album grid is reloaded for the newly selected
                        // camera.
                        fragmentVideo.updateGridView(null, deviceid);
                    }
                    else
                    {
                        // A non-shared camera needs the Events tab back at index 0, in front of
                        // Album, if an earlier shared selection removed it.
                        if(a.getCount() < 2)
                        {
                            //Add Events Tab
                            a.addFrag(0, fragmentPhoto, getString(R.string.Events).toUpperCase());
                        }

                        fragmentVideo.updateGridView(null, deviceid);
                    }

                    // Makes the pager call getItemPosition for each page it holds, so the pages
                    // move to their new indices after a tab was added or removed; the pager then
                    // returns to the first tab.
                    a.notifyDataSetChanged();
                    mViewPager.setCurrentItem(0);
                    mViewPager.clearDisappearingChildren();
                    mViewPager.requestLayout();
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // With a single device the picker is hidden, but it still gets its adapter, so the current
        // camera stays readable through getSelectedItem.
        if(deviceList.size() <= 1)
        {
            spinnerCameraName.setVisibility(View.GONE);
        }
        // Built with the application context; rows are inflated through this activity's own layout
        // inflater.
        SpinnerAdapter deviceAdapter = new SpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, deviceList);
        spinnerCameraName.setAdapter(deviceAdapter);
        // The camera the album was opened for stays chosen when the picker first reports a selection.
        for (int i = 0; i < deviceList.size(); i++)
            if (deviceList.get(i).optString("id").equals(deviceid)) spinnerCameraName.setSelection(i);

        // Playback controls for the inline video viewer, attached to videoView.
        controller = new MediaController(this);
        imageView = (ImageView) findViewById(R.id.image_view);
        progressBar = (ProgressBar) findViewById(R.id.iconLoading);
        txtPercentage = (TextView) findViewById(R.id.txt_percentage);
        videoView = (VideoView) findViewById(R.id.video_view);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);

        // Pulses the percentage label between full and half opacity every 500 ms, reversing
        // endlessly until a load reports progress or stops.
        fadeOut = new AlphaAnimation(1.0f , 0.5f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(500);
        fadeOut.setRepeatMode(Animation.REVERSE);
        fadeOut.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera_view_album_top_menu, menu);
        // Kept so that updateCalendarIcon can swap the icon; that method depends on the menu
        // having been created first.
        menuCalendar = menu.findItem(R.id.menu_calendar);

        Drawable drawable = menuCalendar.getIcon();
        // Wrapping the icon lets the white tint apply without depending on the drawable's own tint
        // support.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
        menuCalendar.setIcon(drawable);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.menu_calendar:
            {
                try
                {
                    // The Events tab is at position 0 only for a non-shared camera. Any other case
                    // (the Album tab, or a shared camera whose only tab is Album at position 0)
                    // takes the album branch.
                    if (mViewPager.getCurrentItem() == 0 && !Global.currentDeviceData.getBoolean("shared"))
                    {
                        // An active Events filter is cleared here by flipping the flag and
                        // swapping the icon; the Events list is not reloaded in this method.
                        if (onEventFilter)
                        {
                            onEventFilter = !onEventFilter;
                            updateCalendarIcon();
                        }
                        else
                        {
                            //Show Calendar
                            CalendarBottomSheetFragment bottomSheet = CalendarBottomSheetFragment.newInstance(fragmentPhoto.dates);
                            bottomSheet.mListener = fragmentPhoto.calendarListener;
                            fragmentPhoto.calendarFragment = bottomSheet;
                            bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
                        }
                    } else
                    {
                        if (onAlbumFilter)
                        {
                            try
                            {
                                // Clearing the album filter reloads the grid for the camera shown
                                // in the picker, the same camera that onItemSelected stored in
                                // deviceid.
                                JSONObject obj = (JSONObject) spinnerCameraName.getSelectedItem();
                                String cameraid = obj.getString("id");
                                fragmentVideo.updateGridView(null, cameraid);
                            }
                            catch(JSONException ex)
                            {
                                ex.printStackTrace();
                            }

                            onAlbumFilter = !onAlbumFilter;
                            updateCalendarIcon();
                        } else
                        {
                            //Show Calendar
                            CalendarBottomSheetFragment bottomSheet = CalendarBottomSheetFragment.newInstance(fragmentVideo.dates);
                            bottomSheet.mListener = fragmentVideo.calendarListener;
                            fragmentVideo.calendarFragment = bottomSheet;
                            bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
                        }
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
                // Both handled items still fall through to the superclass result instead of
                // returning true.
                break;
            }
            case android.R.id.home:
            {
                finish();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the delete icon when the filter of the visible tab is active and the plain calendar
     * icon otherwise. For a non-shared camera, position 0 maps to onEventFilter and position 1 to
     * onAlbumFilter; for a shared camera, position 0 is Album and maps to onAlbumFilter. Other
     * positions leave the icon as it is, and a missing "shared" key is only logged.
     */
    public void updateCalendarIcon()
    {
        try
        {
            if (!Global.currentDeviceData.getBoolean("shared"))
            {
                if (mViewPager.getCurrentItem() == 0)
                {
                    if (onEventFilter)
                    {
                        Drawable drawableIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_calendar_delete_icon);
                        Drawable drawable = DrawableCompat.wrap(drawableIcon);
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
                        menuCalendar.setIcon(drawable);
                    } else
                    {
                        Drawable drawableIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_calendar_icon);
                        Drawable drawable = DrawableCompat.wrap(drawableIcon);
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
                        menuCalendar.setIcon(drawable);
                    }
                }

                if (mViewPager.getCurrentItem() == 1)
                {
                    if (onAlbumFilter)
                    {
                        Drawable drawableIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_calendar_delete_icon);
                        Drawable drawable = DrawableCompat.wrap(drawableIcon);
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
                        menuCalendar.setIcon(drawable);
                    } else
                    {
                        Drawable drawableIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_calendar_icon);
                        Drawable drawable = DrawableCompat.wrap(drawableIcon);
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
                        menuCalendar.setIcon(drawable);
                    }
                }
            }
            else
            {
                if (mViewPager.getCurrentItem() == 0)
                {
                    if (onAlbumFilter)
                    {
                        Drawable drawableIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_calendar_delete_icon);
                        Drawable drawable = DrawableCompat.wrap(drawableIcon);
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
                        menuCalendar.setIcon(drawable);
                    }
                    else
                    {
                        Drawable drawableIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_calendar_icon);
                        Drawable drawable = DrawableCompat.wrap(drawableIcon);
                        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
                        menuCalendar.setIcon(drawable);
                    }
                }
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AlderexApplication.currentActivity = this;
        // Leaving cleared the chosen camera; coming back, it is again the one the picker shows.
        if (spinnerCameraName.getSelectedItem() != null)
            Global.currentDeviceData = (JSONObject) spinnerCameraName.getSelectedItem();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The exit slide animation is set on pause, so it plays as the user leaves this screen.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        Global.currentDeviceData = null;
    }

    /**
     * Prepares the viewer for a new load: playback stops, both viewers hide, and "0%" appears
     * pulsing. Setting needClearAnimation tells the progress and stop methods that a pulse is
     * running.
     */
    public void startLoadingAnimation()
    {
        needClearAnimation = true;
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        txtPercentage.setText("0%");
        txtPercentage.setVisibility(View.VISIBLE);
        txtPercentage.startAnimation(fadeOut);
    }

    public void updateLoadingProgress(int percentage)
    {
        // The first positive percentage stops the pulse, and later calls only change the text. For
        // example, 0 keeps "0%" pulsing, 37 clears the pulse and shows "37%", and 80 then just
        // shows "80%".
        if(percentage > 0 && needClearAnimation)
        {
            txtPercentage.animate().cancel();
            txtPercentage.clearAnimation();
            needClearAnimation = false;
        }
        txtPercentage.setText(percentage + "%");
    }

    public void stopLoadingAnimation()
    {
        // Clears the pulse when no positive progress arrived, as when a load fails at 0%, before
        // hiding the label.
        if(needClearAnimation)
        {
            txtPercentage.animate().cancel();
            txtPercentage.clearAnimation();
            needClearAnimation = false;
        }
        txtPercentage.setVisibility(View.GONE);
    }

    /**
     * Hides the image viewer and starts the given URI in the video viewer; the controller attached
     * in onCreate provides the controls.
     */
    public void playVideoFile(Uri url)
    {
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(url);
        videoView.requestFocus();
        videoView.start();
    }

    public void showImageFile(Uri url)
    {
        //Clear previous video view
        videoView.stopPlayback();
        // Clearing the URI as well as stopping releases the previous video before the image viewer
        // takes its place.
        videoView.setVideoURI(null);

        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);

        try
        {
            // Opens the URI read-only through the content resolver and decodes the whole image at
            // full size. The descriptor is closed before the bitmap is shown. An unopenable URI is
            // logged and leaves the image viewer visible with its previous content.
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(url, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            imageView.setImageBitmap(image);
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds Events first and Album second, so a non-shared camera starts with tabs [Events, Album].
     * Each fragment gets the initial deviceid and a back reference to this activity.
     */
    private void createViewPager(ViewPager viewPager)
    {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        fragmentPhoto = FragmentCameraViewAlbumPhoto.newInstance(deviceid);
        adapter.addFrag(fragmentPhoto, getString(R.string.Events).toUpperCase());
        fragmentPhoto.parent = this;

        fragmentVideo = FragmentCameraViewAlbumVideo.newInstance(deviceid);
        adapter.addFrag(fragmentVideo, getString(R.string.Album).toUpperCase());
        fragmentVideo.parent = this;

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists, fragments and their tab titles, whose indices must stay aligned;
     * every add and remove changes both lists at the same index.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount()
        {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title)
        {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * Inserts at the given index, shifting later tabs right; onItemSelected uses this to put
         * Events back in front of Album.
         */
        public void addFrag(int index, Fragment fragment, String title)
        {
            mFragmentTitleList.add(index, title);
            mFragmentList.add(index, fragment);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return mFragmentTitleList.get(position);
        }

        /**
         * Matches pages by fragment class, not by instance, and returns the index of the first
         * fragment of that class. For example, after Events is removed from [Events, Album], the
         * Album fragment reports 0, and the removed Events fragment gets POSITION_NONE, so the
         * pager drops its page.
         */
        @Override
        public int  getItemPosition(Object object)
        {
            Fragment object_fragment = (Fragment)object;

            for(int i=0; i<mFragmentList.size(); i++)
            {
                Fragment fragment = mFragmentList.get(i);
                if(fragment.getClass() == object_fragment.getClass()) return i;
            }

            return PagerAdapter.POSITION_NONE;
        }

        /**
         * The fragment must be in the list, since indexOf returns -1 otherwise and remove(-1)
         * throws; onItemSelected checks for two tabs before calling this. The pager is notified at
         * once.
         */
        public void     removeFrag(Fragment fragment)
        {
            int index = mFragmentList.indexOf(fragment);
            mFragmentList.remove(index);
            mFragmentTitleList.remove(index);

            notifyDataSetChanged();
        }
    }
}
