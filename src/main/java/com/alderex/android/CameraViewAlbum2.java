/*
 * Shows one device's album of photos and videos, gathered from a local cache database, a Drive
 * folder and a local storage folder, and plays or displays the item picked in a grid that is
 * filtered by day and tab. onResume builds the player once and signs in, and the Drive service
 * then lets initDeviceListSpinner choose a device. That choice starts
 * loadCacheDataWithDeviceAndDate, which ends by queueing syncDataWithCahceByDevice to reconcile
 * the cache with Drive. Both fill the shared lists videoRecords, imagesRecords, favRecords and
 * dates on the single-thread mExecutor, where updateGridViewWithTab later reads them to build each
 * grid list. CRecord wraps one cached record and loads its thumbnail, image, video source, share
 * file or deletion as Play services Tasks on the activity's executors, while favourites are a set
 * of file names in shared preferences mirrored as an app property on Drive files.
 */
package com.alderex.android;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.documentfile.provider.DocumentFile;

import com.alderex.android.cache.CacheAlbumDatabase;
import com.alderex.android.cache.CacheAlbumRecord;
import com.alderex.android.calendar.CalendarBottomSheetFragment;
import com.alderex.android.util.SystemUtils;
import com.alderex.android.views.GridViewItem;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Data;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State here is touched from the UI thread, mExecutor, the image executors and a Timer thread. The
 * record lists change only on mExecutor or in main-thread callbacks, so routing work through
 * mExecutor keeps a load, a sync and a grid rebuild from interleaving.
 */
public class CameraViewAlbum2 extends AppCompatActivity {

    private static String TAG                           = "CameraViewAlbum2";
    /**
     * Runs loads, syncs, sorts, grid builds, Drive favourite updates and deletions one at a time
     * in submission order. A sync queued after a grid build therefore starts only once that build
     * has read the lists.
     */
    Executor                mExecutor                   = Executors.newSingleThreadExecutor();
    /**
     * Single worker for full-size images, video sources and share files, so a prefetch of the next
     * video waits behind whatever download is already running.
     */
    Executor                mExecutorLoadResource       = Executors.newSingleThreadExecutor();
    /**
     * Thumbnail worker. updateGridViewWithTab shuts it down and makes a new one on each rebuild,
     * which drops thumbnail loads still queued for the previous adapter's cells; getThumbnail
     * reads the field when called, so later cells use the new pool.
     */
    ExecutorService         mExecutorImage              = Executors.newFixedThreadPool(1);

    AppCompatSpinner        topBarSpinner;
    AppCompatTextView       txtDeviceName;
    Drive                   mDriveService;
    GridView                gridView;

    /**
     * Stays null until initDeviceListSpinner runs after sign-in. onResume treats null as "not set
     * up yet", so when sign-in fails the whole setup, player included, is repeated on the next
     * resume.
     */
    ArrayList<JSONObject>   deviceList                  = null;
    JSONObject              currentDeviceData;
    /**
     * Set to the id of the first entry of Global.devices while still null, and replaced by each
     * spinner selection.
     */
    String                  currentDeviceId             = null;

    TextView                txtCurrentDate, txtPlayingTime, txtEmptyGridView;
    LinearLayout            btnNextDate,btnPreviousDate;
    ImageView               imageView;
    TextView                txtPercentage;
    /**
     * Day the photo and video tabs show. Loads move it to the day of the newest record, and the
     * date buttons and the calendar move it to other days.
     */
    Date                    currentDate                 = new Date();

    /**
     * videoRecords and imagesRecords hold every shown record of the current device split by
     * isVideo, and favRecords holds those whose file name is in the "favorited_records"
     * preference. All three are cleared and refilled by a load and extended by a sync.
     */
    ArrayList<CRecord>      videoRecords                = new ArrayList<>();
    ArrayList<CRecord>      imagesRecords               = new ArrayList<>();
    ArrayList<CRecord>      favRecords                  = new ArrayList<>();
    /**
     * The adapter list that was showing when an item was clicked. The end-of-playback handler
     * walks it to find the next video and compares it by identity with the grid's current list
     * before moving the highlight.
     */
    ArrayList<CRecord>      playingRecords;
    /**
     * Cache rows for the current device from the last loadCacheDataWithDeviceAndDate.
     * syncDataWithCahceByDevice reads it, so the sync must be queued after that load.
     */
    List<CacheAlbumRecord>  cachedAlbumRecords          = null;
    /**
     * Only its keys are read: they are the day labels that already have a header row while the
     * favourites list is built.
     */
    HashMap<String, View>   headerViews                 = new HashMap<>();
    /**
     * Unique yyyyMMdd strings of days that have records, kept in the order found. They are passed
     * to the calendar sheet and searched by searchNextAvailableDay.
     */
    ArrayList<String>       dates                       = new ArrayList<String>();

    PlayerView              playerView;
    ExoPlayer               exoPlayer;
    /**
     * Volume saved by the mute button and restored by its next press.
     */
    float                   exoPlayerVolume;
    MenuItem                menuSort;
    LinearLayout            lnBottomBar;
    TabLayout               tabLayout;
    RelativeLayout          rlVideoViewParent, rlContainer;
    ProgressBar             progressBarLoading;
    ImageButton             btnPlayControllerSpeed, btnPlayControllerFullScreen,
                            btnPlayControllerSound, btnPlayControllerRepeat,
            btnPlayControllerStar, btnPlayControllerRotate;
    Timer                   playerTimeUpdater;
    CRecord                 currentPlayingRecord;
    CRecord                 loadingRecord;
    CalendarBottomSheetFragment   sheetFragmentCalendar;
    /**
     * Creation time in milliseconds of the video now playing, which is added to the player
     * position to show the wall-clock time of each frame. A value of 0 keeps the timer from
     * writing the label.
     */
    long                    playingTime                 = 0;
    /**
     * 1 sorts newest first and -1 sorts oldest first. The sort menu flips it, and
     * switchSortingMenuWithFlag picks the icon from its sign.
     */
    int                     sortFlag                    = 1;
    /**
     * Grid position of an auto-advanced video whose cell was off screen. -1 means none is pending,
     * and onScroll highlights the cell and resets this value once it appears.
     */
    int                     scrollToIndex               = -1;
    /**
     * 0 for photos, 1 for videos and 2 for favourites, matching the tab positions.
     */
    int                     mTabIndex                   = 0;
    /**
     * Rotation of the video frame in degrees, stepped by 90 and kept below 360. It is saved per
     * device under "album_last_frame_angle" and read back when that device is chosen.
     */
    int                     currentFrameAngle           = 0;
    Typeface                appFont;
    View                    selectedViewItem;
    DateFormat              format                      = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    /**
     * 12-hour clock with seconds and an AM/PM marker, used for both the playback time and a
     * photo's time.
     */
    SimpleDateFormat        timeFormat                  = new SimpleDateFormat("hh:mm:ss a");
    /**
     * True when the video is wider than it is tall. When false, applyVideoFrameAngle narrows the
     * frame horizontally, and the full-screen button flips the value.
     */
    boolean                 isTextureViewInLanscape     = true;

    /**
     * Orders by createTime, with the result multiplied by sortFlag. With sortFlag 1, records of
     * 100 and 200 ms give time_diff 100 and a result of 1, so the 200 ms record comes first:
     * newest first. Null records sort before any record when sortFlag is 1 and after them when it
     * is -1.
     */
    Comparator<CRecord> comparator = new Comparator<CRecord>() {
        @Override
        public int compare(CRecord o1, CRecord o2) {
            if ( o1 == null ) {
                return o2 != null ? sortFlag * -1 : 0;
            }
            else if ( o2 == null ) {
                return sortFlag * 1;
            }

            long time_diff = o2.createTime - o1.createTime;

            if ( time_diff < 0 ) {
                return sortFlag * -1;
            }
            else if ( time_diff > 0 ) {
                return sortFlag * 1;
            }
            else {
                return 0;
            }
        }
    };

    /**
     * Set on the UI thread when a full load starts and cleared on mExecutor once its lists are
     * complete. updateGridViewWithTab does nothing while it is set, and the load rebuilds the grid
     * itself when it is done.
     */
    boolean isLoadingData = false;

    /**
     *  Set custom album-panel-layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only binds views and listeners; the player, sign-in and data loading wait for onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view_album2);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        topBarSpinner       = findViewById(R.id.spinner_top_bar);
        txtDeviceName       = findViewById(R.id.txt_device_name);
        rlVideoViewParent   = findViewById(R.id.video_view_parent);
        rlContainer         = findViewById(R.id.rl_container);
        playerView          = findViewById(R.id.video_view);
        gridView            = findViewById(R.id.gridview);
        tabLayout           = findViewById(R.id.tablayout);
        lnBottomBar         = findViewById(R.id.ln_bottom_bar);
        imageView           = findViewById(R.id.image_view);
        txtCurrentDate      = findViewById(R.id.txt_current_date);
        txtPercentage       = findViewById(R.id.txt_percentage);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Reselecting the tab, or an event for the position already active, does not
                // rebuild the grid.
                if ( mTabIndex != tab.getPosition() ) {
                    mTabIndex = tab.getPosition();
                    updateGridViewWithTab(mTabIndex);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        gridView.setOnItemClickListener(gridViewOnItemClicked);
        gridView.setOnItemLongClickListener(gridViewOnItemLongClicked);
        gridView.setOnScrollListener(gridViewScrollListener);
        txtPlayingTime      = findViewById(R.id.txt_time);
        txtEmptyGridView    = findViewById(R.id.txt_empty_gridview);

        LinearLayout lnCalendar     = findViewById(R.id.btn_calendar);
        lnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar sheet exists only after a load has collected the dates, so taps
                // before that do nothing.
                if ( sheetFragmentCalendar != null ) {
                    sheetFragmentCalendar.show(getSupportFragmentManager(), sheetFragmentCalendar.getTag());
                }
            }
        });

        btnPreviousDate = findViewById(R.id.btn_previous_date);
        btnPreviousDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the nearest earlier day that has records. With none earlier,
                // searchNextAvailableDay returns the current day at midnight and the grid is
                // rebuilt for the same day.
                currentDate = searchNextAvailableDay(false);
                updateSelectedDateText();
                updateGridViewWithTab(mTabIndex);
            }
        });

        btnNextDate = findViewById(R.id.btn_next_date);
        btnNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDate = searchNextAvailableDay(true);
                updateSelectedDateText();
                updateGridViewWithTab(mTabIndex);
            }
        });
        // The screen opens on today, which has no later day to move to. updateSelectedDateText
        // enables the button once the shown day is not today.
        btnNextDate.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setup runs until a sign-in succeeds, because deviceList is set by initDeviceListSpinner;
        // later resumes keep the existing player and lists.
        if ( deviceList == null ) {
            appFont = ResourcesCompat.getFont(this, R.font.asap_bold);

            // A player made on an earlier resume is released before its replacement.
            if (exoPlayer != null)
                exoPlayer.release();
            // A new player with default renderers, track selection and buffering. It starts
            // playing as soon as a source is prepared because playWhenReady is set next.
            exoPlayer = new SimpleExoPlayer.Builder(this,
                    new DefaultRenderersFactory(getApplicationContext()))
                    .setTrackSelector(new DefaultTrackSelector()).setLoadControl(new DefaultLoadControl()).build();

            exoPlayer.setPlayWhenReady(true);
            exoPlayer.addListener(playerEventListener);
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            // Applies the current angle and the orientation chosen in playRecord before prepare
            // once each new video draws its first frame.
            exoPlayer.getVideoComponent().addVideoListener(new VideoListener() {
                @Override
                public void onRenderedFirstFrame() {
                    applyVideoFrameAngle();
                }
            });

            playerView.setPlayer(exoPlayer);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            // Controls start hidden and the time label starts at half opacity. The visibility
            // listener brightens the label while the controls show and dims it again when they go,
            // and fillAfter keeps the end alpha after each 300 ms fade.
            playerView.hideController();
            {
                AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.5f);
                fadeAnim.setDuration(300);
                fadeAnim.setFillAfter(true);

                txtPlayingTime.startAnimation(fadeAnim);

                playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                    @Override
                    public void onVisibilityChange(int visibility) {
                        if ( visibility == View.GONE ) {
                            AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.5f);
                            fadeAnim.setDuration(300);
                            fadeAnim.setFillAfter(true);

                            txtPlayingTime.startAnimation(fadeAnim);
                        }
                        else {
                            AlphaAnimation fadeAnim = new AlphaAnimation(0.5f, 1.0f);
                            fadeAnim.setDuration(300);
                            fadeAnim.setFillAfter(true);

                            txtPlayingTime.startAnimation(fadeAnim);
                        }
                    }
                });
            }
            // Controls are not shown automatically when playback starts or ends.
            playerView.setControllerAutoShow(false);

            // These buttons are found inside the player view's own hierarchy, so the controller
            // layout it holds must contain all six ids.
            btnPlayControllerSound      = playerView.findViewById(R.id.btn_sound);
            btnPlayControllerRepeat     = playerView.findViewById(R.id.btn_repeat);
            btnPlayControllerSpeed      = playerView.findViewById(R.id.btn_speed);
            btnPlayControllerStar       = playerView.findViewById(R.id.btn_favorite);
            btnPlayControllerRotate     = playerView.findViewById(R.id.btn_rotate);
            btnPlayControllerFullScreen = playerView.findViewById(R.id.btn_full_screen);

            btnPlayControllerSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mute saves the current volume first, so unmuting restores the level that was
                    // in use. While muted the volume is 0, and the next press takes the else
                    // branch.
                    if ( exoPlayer.getAudioComponent().getVolume() > 0 ) {
                        exoPlayerVolume = exoPlayer.getAudioComponent().getVolume();
                        exoPlayer.getAudioComponent().setVolume(0.0f);
                        btnPlayControllerSound.setImageResource(R.drawable.ic_volume_off_black_24px);
                    }
                    else {
                        exoPlayer.getAudioComponent().setVolume(exoPlayerVolume);
                        btnPlayControllerSound.setImageResource(R.drawable.ic_volume_up_black_24px);
                    }
                }
            });

            btnPlayControllerRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between repeating the current item and no repeat. With
                    // REPEAT_MODE_ONE the player loops and does not reach STATE_ENDED, so
                    // auto-advance to the next video stops.
                    if ( exoPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF ) {
                        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                        btnPlayControllerRepeat.setImageResource(R.drawable.ic_play_box_outline);
                    }
                    else {
                        exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                        btnPlayControllerRepeat.setImageResource(R.drawable.ic_animation_play_outline);
                    }
                }
            });

            btnPlayControllerSpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cycles 1x, 2x, 4x, 8x and back to 1x. The exact float comparisons match
                    // because this handler sets the speed only from these literals; any other
                    // speed is kept and the icon stays as it is.
                    float currentSpeed = exoPlayer.getPlaybackParameters().speed;
                    float newSpeed     = currentSpeed;

                    if ( currentSpeed == 8 ) {
                        btnPlayControllerSpeed.setImageResource(R.drawable.ic_baseline_speed_x1);
                        newSpeed = 1;
                    }
                    else if ( currentSpeed == 4 ) {
                        btnPlayControllerSpeed.setImageResource(R.drawable.ic_baseline_speed_x8);
                        newSpeed = 8;
                    }
                    else if ( currentSpeed == 2 ) {
                        btnPlayControllerSpeed.setImageResource(R.drawable.ic_baseline_speed_x4);
                        newSpeed = 4;
                    }
                    else if ( currentSpeed == 1 ) {
                        btnPlayControllerSpeed.setImageResource(R.drawable.ic_baseline_speed_x2);
                        newSpeed = 2;
                    }

                    exoPlayer.setPlaybackParameters(new PlaybackParameters(newSpeed));
                }
            });

            btnPlayControllerStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // currentPlayingRecord is set only when a video source is ready, and
                    // playRecord clears it. The star therefore does nothing while a video loads or
                    // while an image is shown.
                    if ( currentPlayingRecord == null ) { return; }

                    favoriteRecord(currentPlayingRecord);
                    Drawable wrapDrawable = btnPlayControllerStar.getDrawable();
                    // The tint is read back from the preference after the toggle, so it shows the
                    // new state.
                    wrapDrawable.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                            isRecordFavorited(currentPlayingRecord) ? R.color.ConnectionInfoMedium : android.R.color.white), PorterDuff.Mode.SRC_IN);
                }
            });

            btnPlayControllerRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: 270 becomes 360 % 360 = 0. The angle is written into the device's
                    // JSON and SystemUtils.SaveLocalData is called, so the next visit to this
                    // device starts at this angle.
                    currentFrameAngle = (currentFrameAngle + 90) % 360;
                    try {
                        currentDeviceData.put("album_last_frame_angle", currentFrameAngle);
                        SystemUtils.SaveLocalData();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    applyVideoFrameAngle();
                }
            });

            btnPlayControllerFullScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips between the landscape fill and the narrowed portrait frame, then
                    // reapplies the transform.
                    isTextureViewInLanscape ^= true;
                    applyVideoFrameAngle();
                }
            });

            // Sign-in completes asynchronously, and the device list and data load start from its
            // completion.
            silentSignInAndInit();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the player and clearing loadingRecord keeps a download that is still running
        // from writing its percentage to the screen, because the progress listener checks
        // loadingRecord.
        exoPlayer.stop();
        loadingRecord = null;
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null)
            exoPlayer.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_view_album2, menu);
        menuSort = menu.findItem(R.id.menu_sort);
        // Sorting stays disabled until stopLoadingAnimation enables it at the end of a sync,
        // delete or share. startLoadingAnimation disables it again for each new load.
        menuSort.setEnabled(false);
        switchSortingMenuWithFlag(sortFlag);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_sort:
                // The flag flips at once so the icon updates. The re-sort runs on mExecutor behind
                // any load or sync, and the grid rebuild it queues runs after the sort.
                sortFlag *= -1;
                switchSortingMenuWithFlag(sortFlag);

                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(videoRecords, comparator);
                        Collections.sort(imagesRecords, comparator);

                        updateGridViewWithTab(mTabIndex);
                    }
                });
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the last signed-in account when one exists and otherwise tries a silent sign-in.
     * Either way it builds a Drive client with an OAuth2 credential for the DRIVE_FILE scope,
     * followed by initDeviceListSpinner. When sign-in does not succeed nothing is loaded and
     * mDriveService and deviceList stay null, so the next onResume tries again.
     */
    private void silentSignInAndInit() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            GoogleSignIn
                    .getClient(this, gso)
                    .silentSignIn()
                    .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            if ( task.isSuccessful() ) {
                                GoogleSignInAccount signInAccount = task.getResult();

                                GoogleAccountCredential credential =
                                        GoogleAccountCredential.usingOAuth2(
                                                getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
                                credential.setSelectedAccount(signInAccount.getAccount());
                                mDriveService = new com.google.api.services.drive.Drive.Builder(
                                        new NetHttpTransport(),
                                        new GsonFactory(),
                                        credential)
                                        .setApplicationName("Alderex")
                                        .build();

                                initDeviceListSpinner();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            e.printStackTrace();
                        }
                    });
        }
        else {
            // Same client setup as the silent sign-in branch, used when an account is already
            // known.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());
            mDriveService = new com.google.api.services.drive.Drive.Builder(
                    new NetHttpTransport(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName("Alderex")
                    .build();

            initDeviceListSpinner();
        }
    }

    // <editor-fold desc="Spinner Setup">
    private class SpinnerAdapter extends ArrayAdapter {
        public SpinnerAdapter(@NonNull Context context, int resource, @NonNull List objects) {
            super(context, resource, objects);
        }

        /**
         * Dropdown rows are 48 dp tall on white and show the device's "name" field in the icon
         * colour. For a device without a name the exception is printed and the row keeps whatever
         * text it already had.
         */
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if ( convertView == null ) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null, false);

                convertView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        SystemUtils.convertDpToPixel(48)));
            }

            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
            TextView textView = convertView.findViewById(android.R.id.text1);

            try {
                textView.setTextColor(ContextCompat.getColor(CameraViewAlbum2.this, R.color.CameraViewIconColor));
                textView.setText(((JSONObject)getItem(position)).getString("name"));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * The closed spinner shows the chosen device name in white, 18 dp and bold in appFont,
         * which onResume loads before the adapter is created.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if ( convertView == null ) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            textView.setTypeface(appFont, Typeface.BOLD);

            try {
                JSONObject deviceData = ((JSONObject)getItem(position));
                textView.setTextColor(ContextCompat.getColor(CameraViewAlbum2.this, android.R.color.white));
                textView.setText(deviceData.getString("name"));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Rebuilds deviceList from Global.devices, a JSON object of device objects, then sets up the
     * title bar by device count. With none it shows a plain Album title and loads nothing; with
     * one it shows that device's name and loads it at once; with more it shows a spinner whose
     * selection loads the chosen device.
     */
    private void initDeviceListSpinner() {
        deviceList = new ArrayList<>();
        if ( Global.devices != null ) {
            try {
                for (Iterator<String> it = Global.devices.keys(); it.hasNext(); ) {
                    String key = it.next();

                    JSONObject deviceData = Global.devices.getJSONObject(key);

                    // Only the first device read sets the id, and only when no device was chosen
                    // before.
                    if ( currentDeviceId == null ) {
                        currentDeviceId = deviceData.getString("id");
                    }

                    deviceList.add(deviceData);
                }
            }
            catch (JSONException e) {
                // A JSON error stops the loop, and the devices read before it stay in the list.
                e.printStackTrace();
            }
        }

        switch (deviceList.size()) {
            // With no devices nothing is loaded, so the grid stays empty.
            case 0:
                txtDeviceName.setText(getString(R.string.Album));

                topBarSpinner.setVisibility(View.GONE);
                txtDeviceName.setVisibility(View.VISIBLE);
                break;
            // With one device, its saved angle and name are applied directly; a JSON error falls
            // back to the plain Album title.
            case 1:
                try {
                    currentDeviceData = deviceList.get(0);
                    if ( currentDeviceData.has("album_last_frame_angle") ) {
                        currentFrameAngle = currentDeviceData.getInt("album_last_frame_angle");
                    }

                    txtDeviceName.setText(currentDeviceData.getString("name"));
                }
                catch (JSONException e){
                    e.printStackTrace();
                    txtDeviceName.setText(getString(R.string.Album));
                }
                topBarSpinner.setVisibility(View.GONE);
                txtDeviceName.setVisibility(View.VISIBLE);
                // With a single device the load starts here, since no spinner selection will
                // happen.
                loadCacheDataWithDeviceAndDate(currentDeviceId, new Date());

                break;
            default:
                txtDeviceName.setVisibility(View.GONE);
                topBarSpinner.setVisibility(View.VISIBLE);
                topBarSpinner.setDropDownVerticalOffset(SystemUtils.convertDpToPixel(48));
                // Each selection restores that device's saved frame angle, switches
                // currentDeviceId and reloads from the cache. A device without an "id" stops
                // before the load.
                topBarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        SpinnerAdapter adapter = (SpinnerAdapter)topBarSpinner.getAdapter();

                        try {
                            currentDeviceData = (JSONObject) adapter.getItem(i);
                            if ( currentDeviceData.has("album_last_frame_angle") ) {
                                currentFrameAngle = currentDeviceData.getInt("album_last_frame_angle");
                            }
                            currentDeviceId = currentDeviceData.getString("id");

                            loadCacheDataWithDeviceAndDate(currentDeviceId, new Date());
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // Setting the adapter makes the spinner select position 0, and that first
                // selection, reported to the listener above, starts the first load.
                topBarSpinner.setAdapter(new SpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, deviceList));
        }
    }
    //</editor-fold>

    private void startLoadingAnimation() {
        // Only one indicator exists at a time. The previous one, which moveLoadingAnimation may
        // have shrunk and moved, is removed, and a fresh centred 42 dp spinner takes its place.
        if ( progressBarLoading != null ) {
            rlContainer.removeView(progressBarLoading);
        }

        progressBarLoading = new ProgressBar(this, null);
        progressBarLoading.setAlpha(0.7f);
        // Before Lollipop the indeterminate drawable is tinted through DrawableCompat; later
        // versions take a colour filter directly.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBarLoading.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(this, R.color.SettingSummaryText));
            progressBarLoading.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        }
        else {
            progressBarLoading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.SettingSummaryText), PorterDuff.Mode.SRC_IN);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                SystemUtils.convertDpToPixel(42), SystemUtils.convertDpToPixel(42));
        // -1 is RelativeLayout.TRUE, so the rule centres the spinner in rlContainer.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1 );
        progressBarLoading.setLayoutParams(params);
        progressBarLoading.setVisibility(View.VISIBLE);
        rlContainer.addView(progressBarLoading);

        if ( menuSort != null ) {
            menuSort.setEnabled(false);
        }
    }

    /**
     * Shrinks the indicator and moves it up to sit below the tabs over one second, then runs
     * runnableAtEnd on the UI thread. Example: a 42 dp spinner scales by 24/42, about 0.57. In a
     * container 600 px high with 100 px tabs, at a density where 20 dp is 60 px, it moves up by
     * 300 - 100 - 60 = 140 px. The spinner must already be laid out, because its height is the
     * divisor.
     */
    private void moveLoadingAnimation(Runnable runnableAtEnd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float scale = (SystemUtils.convertDpToPixel(24) * 1.0f) / (progressBarLoading.getHeight());
                ViewGroup parent = ((ViewGroup)progressBarLoading.getParent());
                float yTo = (parent.getHeight() / 2.0f) - tabLayout.getHeight() - SystemUtils.convertDpToPixel(20);
                progressBarLoading.animate().setDuration(1000).translationYBy(-yTo)
                        .scaleX(scale)
                        .scaleY(scale)
                        .withEndAction(runnableAtEnd)
                        .start();
            }
        });
    }

    /**
     * Undoes the 32 dp top margin that loadCacheDataWithDeviceAndDate gave the grid for the
     * shrunken indicator, hides the indicator and enables sorting. It touches views, so callers
     * run it on the UI thread, which is where Task success and failure listeners run by default.
     */
    private void stopLoadingAnimation() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gridView.getLayoutParams();
        params.topMargin = 0;
        gridView.setLayoutParams(params);

        progressBarLoading.setVisibility(View.GONE);

        if ( menuSort != null ) {
            menuSort.setEnabled(true);
        }
    }

    /**
     * Slides the bottom bar back into view and then restores its 59 dp height. hideBottomBar below
     * does the reverse: it slides the bar down by its height and then collapses it to 0 so the
     * grid can use the space.
     */
    private void showBottomBar() {
        lnBottomBar.animate().translationY(0.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams params = lnBottomBar.getLayoutParams();
                params.height = SystemUtils.convertDpToPixel(59);
                lnBottomBar.setLayoutParams(params);
                lnBottomBar.forceLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void hideBottomBar() {
        lnBottomBar.animate().translationY(lnBottomBar.getHeight()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams params = lnBottomBar.getLayoutParams();
                params.height = 0;
                lnBottomBar.setLayoutParams(params);
                lnBottomBar.forceLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Full reload that reads Drive and the local folder directly, without the cache. It clears the
     * shared lists, collects every valid file, sorts, moves currentDate to the newest record and
     * rebuilds the calendar and the grid. An IOException from Drive leaves whatever was collected
     * so far, and the grid is still rebuilt.
     */
    private void loadDataWithDevice(String deviceid) {
        startLoadingAnimation();
        isLoadingData = true;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Clearing happens on mExecutor, so a grid build queued earlier has already
                    // finished with the old lists.
                    videoRecords.clear();
                    imagesRecords.clear();
                    dates.clear();
                    favRecords.clear();

                    long lastestRecordTime = 0;

                    // Favourites are matched by file name against the stored set, here and in the
                    // other loads.
                    Set<String> favRecordsList = Global.sharedPref.getStringSet("favorited_records", new HashSet<String>());

                    // Drive returns results in pages, and the loop requests the next page with the
                    // returned token until none is given.
                    String pageToken = null;
                    do {
                        Drive.Files.List result = mDriveService.files().list();
                        result.setSpaces("drive");
                        // Matches image and video files tagged with this device in their app
                        // properties that sit inside the configured Drive folder and are not in
                        // the trash.
                        result.setQ("(mimeType contains 'video/' or mimeType contains 'image/') and "
                                + "appProperties has { key='device' and value='" + deviceid + "' } and '" + Global.ggDriveFolderID + "' in parents and trashed=false");
                        result.setFields("nextPageToken, files(id, name, mimeType, size, webContentLink, webViewLink, thumbnailLink, appProperties, videoMediaMetadata, imageMediaMetadata)");
                        result.setPageToken(pageToken);

                        FileList fileList = result.execute();

                        for (File f : fileList.getFiles()) {
                            try {
                                CacheAlbumRecord cacherecord = new CacheAlbumRecord(deviceid, f);
                                CRecord record = new CRecord(cacherecord);

                                // Records with no size or no link are left out of every list and
                                // out of the dates.
                                if (!record.isValid()) { continue; }

                                if (record.isVideo()) {
                                    videoRecords.add(record);
                                } else {
                                    imagesRecords.add(record);
                                }

                                if (record.getTime() > lastestRecordTime) {
                                    lastestRecordTime = record.getTime();
                                }

                                String itemName = f.getName();

                                if (favRecordsList.contains(itemName)) {
                                    favRecords.add(record);
                                }
                                // The day is the 8 characters that start 19 from the end of the
                                // file name, so names must end with a yyyyMMdd date followed by 11
                                // more characters. Example: for a 30-character name, pos is 11 and
                                // the date is characters 11 to 18.
                                int pos = itemName.length() - 19;
                                String dateStr = itemName.substring(pos, pos + 8);

                                if (!dates.contains(dateStr)) {
                                    dates.add(dateStr);
                                }
                            } catch (java.text.ParseException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                        pageToken = fileList.getNextPageToken();
                    } while (pageToken != null);

                    // The folder is either a document tree URI stored under "storage_folder_path"
                    // or a fixed DCIM subfolder on external storage reached as a plain file.
                    DocumentFile pickedDir = null;
                    if (Global.sharedPref.contains("storage_folder_path")) {
                        String saveFolderPath = Global.sharedPref.getString("storage_folder_path", Environment.getExternalStorageDirectory().getAbsolutePath() + java.io.File.separator + "DCIM/Alderex");
                        pickedDir = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(saveFolderPath));
                    } else {
                        String saveFolderPath = Environment.getExternalStorageDirectory().getPath() + java.io.File.separator + "DCIM/Alderex";
                        pickedDir = DocumentFile.fromFile(new java.io.File(saveFolderPath));
                    }

                    if (pickedDir != null) {
                        for (DocumentFile f : pickedDir.listFiles()) {
                            try {
                                // Only files whose names contain the device id are used. Names
                                // ending in ".mp4" count as videos and everything else as images.
                                if ( f.getName().contains(deviceid) ) {
                                    if ( f.getName().endsWith(".mp4") ) {
                                        CacheAlbumRecord cacherecord = new CacheAlbumRecord(getApplicationContext(), deviceid, f);
                                        CRecord record = new CRecord(cacherecord);

                                        if (!record.isValid()) { continue; }

                                        videoRecords.add(record);

                                        if (record.getTime() > lastestRecordTime) {
                                            lastestRecordTime = record.getTime();
                                        }

                                        if (favRecordsList.contains(f.getName())) {
                                            favRecords.add(record);
                                        }

                                    }
                                    else {
                                        CacheAlbumRecord cacherecord = new CacheAlbumRecord(getApplicationContext(), deviceid, f);
                                        CRecord record = new CRecord(cacherecord);

                                        if (!record.isValid()) { continue; }

                                        imagesRecords.add(record);

                                        if (record.getTime() > lastestRecordTime) {
                                            lastestRecordTime = record.getTime();
                                        }

                                        if (favRecordsList.contains(f.getName())) {
                                            favRecords.add(record);
                                        }
                                    }

                                    String itemName = f.getName();
                                    // Local names give the day as the 8 characters that end 7
                                    // characters before the last underscore. Example: with the
                                    // last "_" at index 40, the date is characters 25 to 32.
                                    int pos = itemName.lastIndexOf("_");
                                    String dateStr = itemName.substring(pos - 15, pos - 7);

                                    if (!dates.contains(dateStr)) {
                                        dates.add(dateStr);
                                    }
                                }
                            }
                            catch (java.text.ParseException e) {
                                e.printStackTrace();
                            }
                            catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Collections.sort(videoRecords, comparator);
                    Collections.sort(imagesRecords, comparator);

                    // A newest time of 1000 ms or less counts as no record found, and currentDate
                    // stays as it was; otherwise it jumps to the newest record's day.
                    if (lastestRecordTime > 1000) {
                        currentDate = new Date(lastestRecordTime);
                    }

                    // Each load builds a new calendar sheet from the collected days and reattaches
                    // its listener.
                    sheetFragmentCalendar = CalendarBottomSheetFragment.newInstance(dates);
                    sheetFragmentCalendar.mListener = calendarListener;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // The flag is cleared before the rebuild so that updateGridViewWithTab does not
                // return early.
                isLoadingData = false;
                updateGridViewWithTab(mTabIndex);
            }
        });
    }

    /**
     * Reconciles the cache loaded by loadCacheDataWithDeviceAndDate with a fresh Drive listing.
     * Drive files that are not cached are added to the shared lists and inserted into the
     * database, and cached rows still on Drive get an updated thumbnail link. Cached rows no
     * longer on Drive are deleted from the database. The method ends on the UI thread by
     * refreshing the date, the grid and the loading indicator.
     */
    private void syncDataWithCahceByDevice(String deviceid) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long lastestRecordTime = 0;

                    // onlineRecords holds every Drive file, validRecords holds the ones already
                    // cached, and newRecords holds the rest, which are stored after the loop.
                    List<CacheAlbumRecord> onlineRecords = new ArrayList<>();
                    List<CacheAlbumRecord> newRecords = new ArrayList<>();
                    List<CacheAlbumRecord> validRecords = new ArrayList<>();

                    Set<String> favRecordsList = Global.sharedPref.getStringSet("favorited_records", new HashSet<String>());

                    String pageToken = null;
                    do {
                        Drive.Files.List result = mDriveService.files().list();
                        result.setSpaces("drive");
                        result.setQ("(mimeType contains 'video/' or mimeType contains 'image/') and "
                                + "appProperties has { key='device' and value='" + deviceid + "' } and '" + Global.ggDriveFolderID + "' in parents and trashed=false");
                        result.setFields("nextPageToken, files(id, name, mimeType, size, webContentLink, webViewLink, thumbnailLink, appProperties, videoMediaMetadata, imageMediaMetadata)");
                        result.setPageToken(pageToken);

                        FileList fileList = result.execute();

                        Log.e(TAG, "FileList " + fileList.size());
                        for (File f : fileList.getFiles()) {
                            try {
                                CacheAlbumRecord cacherecord = new CacheAlbumRecord(deviceid, f);
                                onlineRecords.add(cacherecord);

                                // The newest time is taken only over Drive files, so after a sync
                                // currentDate moves to the newest Drive record's day even when a
                                // local file is newer.
                                if (cacherecord.getCreatedTime() > lastestRecordTime) {
                                    lastestRecordTime = cacherecord.getCreatedTime();
                                }

                                // Same name rule as in the loads. Days of Drive files are added to
                                // dates even when the file was already cached.
                                int pos = f.getName().length() - 19;
                                String dateStr = f.getName().substring(pos, pos + 8);

                                if (!dates.contains(dateStr)) {
                                    dates.add(dateStr);
                                }
                            } catch (java.text.ParseException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                        }
                        pageToken = fileList.getNextPageToken();
                    } while (pageToken != null);

                    // Matching is by record id. validRecords holds the same online objects that
                    // matched, so the contains checks find them.
                    for (CacheAlbumRecord record : onlineRecords) {
                        for (CacheAlbumRecord cRecord : cachedAlbumRecords) {
                            if ( cRecord.getRecordId().equals(record.getRecordId()) ) {
                                if ( !validRecords.contains(record) ) {
                                    validRecords.add(record);
                                }
                            }
                        }

                        if ( !validRecords.contains(record) ) {
                            newRecords.add(record);

                            CRecord cRecord = new CRecord(record);

                            // New records are queued for the database before this check, so
                            // invalid ones are still cached but never shown.
                            if (!cRecord.isValid()) {
                                continue;
                            }

                            if (cRecord.isVideo()) {
                                videoRecords.add(cRecord);
                            } else {
                                imagesRecords.add(cRecord);
                            }

                            if (record.getCreatedTime() > lastestRecordTime) {
                                lastestRecordTime = record.getCreatedTime();
                            }

                            if (favRecordsList.contains(record.getName())) {
                                favRecords.add(cRecord);
                            }
                        }
                    }

                    // For each cached row that Drive still has, the thumbnail link is updated in
                    // memory and in the database when it changed or was missing. A row whose id no
                    // Drive file has is deleted.
                    for (CacheAlbumRecord cRecord : cachedAlbumRecords) {
                        boolean existOnServer = false;

                        for (CacheAlbumRecord record : onlineRecords) {
                            if ( cRecord.getRecordId().equals(record.getRecordId()) ) {
                                if ( cRecord.getThumbnaiLink() == null || !cRecord.getThumbnaiLink().equals(record.getThumbnaiLink()) ) {
                                    cRecord.setThumbnaiLink(record.getThumbnaiLink());
                                    CacheAlbumDatabase.getInstance(getApplicationContext()).cacheAlbumRecordDAO().updateThumbnail(cRecord.getRecordId(), cRecord.getThumbnaiLink());
                                }
                                existOnServer = true;
                            }
                        }

                        if ( !existOnServer ) {
                            // Remove record from cache.
                            CacheAlbumDatabase.getInstance(getApplicationContext()).cacheAlbumRecordDAO().delete(cRecord);
                        }
                    }

                    // Insertions run one row at a time after the deletes, on this worker thread.
                    for (CacheAlbumRecord cRecord : newRecords) {
                        CacheAlbumDatabase.getInstance(getApplicationContext()).cacheAlbumRecordDAO().insertAll(cRecord);
                    }

                    if (lastestRecordTime > 1000) {
                        currentDate = new Date(lastestRecordTime);
                    }

                    // The calendar is rebuilt because Drive may add days.
                    sheetFragmentCalendar = CalendarBottomSheetFragment.newInstance(dates);
                    sheetFragmentCalendar.mListener = calendarListener;

                    Collections.sort(videoRecords, comparator);
                    Collections.sort(imagesRecords, comparator);

                    // The UI work goes through runOnUiThread, and the grid rebuild it calls is
                    // itself queued on mExecutor, so it runs after this one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSelectedDateText();
                            updateGridViewWithTab(mTabIndex);
                            stopLoadingAnimation();
                        }
                    });
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // A failed listing still ends the loading, so sorting comes back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoadingAnimation();
                        }
                    });
                }
            }
        });
    }

    /**
     * First stage of showing a device. On mExecutor it refills the shared lists from the cache
     * database and the local folder, sorts them, and sets currentDate and the calendar. It then
     * shrinks the indicator, makes room for it above the grid, shows the grid and queues
     * syncDataWithCahceByDevice for the Drive update.
     */
    private void loadCacheDataWithDeviceAndDate(String deviceid, Date date) {
        startLoadingAnimation();
        isLoadingData = true;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                videoRecords.clear();
                imagesRecords.clear();
                favRecords.clear();
                dates.clear();

                Set<String> favRecordsList = Global.sharedPref.getStringSet("favorited_records", new HashSet<String>());
                long lastestRecordTime = 0;

                // cachedAlbumRecords is replaced here and read by the sync queued at the end of
                // this load.
                cachedAlbumRecords = CacheAlbumDatabase.getInstance(getApplicationContext()).cacheAlbumRecordDAO().findByDeviceID(deviceid);

                // Cached rows are added without an isValid check, unlike Drive and local files.
                for (CacheAlbumRecord record : cachedAlbumRecords) {
                    CRecord cRecord = new CRecord(record);

                    if (cRecord.isVideo()) {
                        videoRecords.add(cRecord);
                    }
                    else {
                        imagesRecords.add(cRecord);
                    }

                    if (record.getCreatedTime() > lastestRecordTime) {
                        lastestRecordTime = record.getCreatedTime();
                    }

                    if (favRecordsList.contains(record.getName())) {
                        favRecords.add(cRecord);
                    }
                    // Same rule as for Drive names: the 8 characters starting 19 from the end.
                    int pos = record.getName().length() - 19;

                    String dateStr = record.getName().substring(pos, pos + 8);

                    if (!dates.contains(dateStr)) {
                        dates.add(dateStr);
                    }
                }

                // Same local-folder scan as loadDataWithDevice: files named with the device id,
                // split by the ".mp4" ending, with the day taken from before the last underscore.
                DocumentFile pickedDir = null;
                if (Global.sharedPref.contains("storage_folder_path")) {
                    String saveFolderPath = Global.sharedPref.getString("storage_folder_path", Environment.getExternalStorageDirectory().getAbsolutePath() + java.io.File.separator + "DCIM/Alderex");
                    pickedDir = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(saveFolderPath));
                } else {
                    String saveFolderPath = Environment.getExternalStorageDirectory().getPath() + java.io.File.separator + "DCIM/Alderex";
                    pickedDir = DocumentFile.fromFile(new java.io.File(saveFolderPath));
                }

                if (pickedDir != null) {
                    for (DocumentFile f : pickedDir.listFiles()) {
                        try {
                            if ( f.getName().contains(deviceid) ) {
                                if ( f.getName().endsWith(".mp4") ) {
                                    CacheAlbumRecord cacherecord = new CacheAlbumRecord(getApplicationContext(), deviceid, f);
                                    CRecord record = new CRecord(cacherecord);

                                    if (!record.isValid()) { continue; }

                                    videoRecords.add(record);

                                    if (record.getTime() > lastestRecordTime) {
                                        lastestRecordTime = record.getTime();
                                    }

                                    if (favRecordsList.contains(f.getName())) {
                                        favRecords.add(record);
                                    }

                                }
                                else {
                                    CacheAlbumRecord cacherecord = new CacheAlbumRecord(getApplicationContext(), deviceid, f);
                                    CRecord record = new CRecord(cacherecord);

                                    if (!record.isValid()) { continue; }

                                    imagesRecords.add(record);

                                    if (record.getTime() > lastestRecordTime) {
                                        lastestRecordTime = record.getTime();
                                    }

                                    if (favRecordsList.contains(f.getName())) {
                                        favRecords.add(record);
                                    }
                                }

                                String itemName = f.getName();
                                int pos = itemName.lastIndexOf("_");
                                String dateStr = itemName.substring(pos - 15, pos - 7);

                                if (!dates.contains(dateStr)) {
                                    dates.add(dateStr);
                                }
                            }
                        }
                        catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                        catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Sorted before isLoadingData is cleared, so the first grid already shows the
                // chosen order.
                Collections.sort(videoRecords, comparator);
                Collections.sort(imagesRecords, comparator);

                // Cleared before the grid rebuild in the end action below, which would otherwise
                // return early.
                isLoadingData = false;

                if (lastestRecordTime > 1000) {
                    currentDate = new Date(lastestRecordTime);
                }

                sheetFragmentCalendar = CalendarBottomSheetFragment.newInstance(dates);
                sheetFragmentCalendar.mListener = calendarListener;

                // The end action runs on the UI thread once the indicator has moved, and the grid
                // gets a 4 + 28 dp top margin for the shrunken indicator. The grid rebuild and the
                // sync are then queued on mExecutor in that order. The grid first shows cached and
                // local records, and the sync rebuilds it again with Drive data.
                moveLoadingAnimation(new Runnable() {
                    @Override public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gridView.getLayoutParams();
                        params.topMargin = (SystemUtils.convertDpToPixel(4) + SystemUtils.convertDpToPixel(28));
                        gridView.setLayoutParams(params);

                        updateSelectedDateText();
                        updateGridViewWithTab(mTabIndex);
                        syncDataWithCahceByDevice(deviceid);
                    }
                });
            }
        });
    }

    /**
     * Switches the viewer to record. It resets the player and the time label, marks record as the
     * one whose download progress is shown, and clears currentPlayingRecord until a video source
     * is ready. Videos are prepared in the player and the next video is prefetched; images are
     * decoded into imageView and show their creation time.
     */
    private void playRecord(CRecord record) {
        playerView.setKeepContentOnPlayerReset(record.isVideoLoaded());
        // stop(true) resets the player and drops the previous source before the new one is
        // prepared.
        exoPlayer.stop(true);
        playingTime = 0;
        txtPlayingTime.setText("--:--:--");
        loadingRecord = record;
        currentPlayingRecord = null;
        // The star shows the state of the record being loaded, before its source arrives.
        Drawable wrapDrawable = btnPlayControllerStar.getDrawable();
        wrapDrawable.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                    isRecordFavorited(loadingRecord) ? R.color.ConnectionInfoMedium : android.R.color.white), PorterDuff.Mode.SRC_IN);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Videos hide imageView and keep the screen on until playback ends, while images
                // show imageView.
                if (record.isVideo()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    imageView.setVisibility(View.GONE);
                }
                else {
                    imageView.setVisibility(View.VISIBLE);
                }
                // Images never hold a media source, so for them the percentage always shows until
                // the image is loaded.
                if ( !record.isVideoLoaded() ) {
                    txtPercentage.setVisibility(View.VISIBLE);
                }
            }
        });

        if (record.isVideo() ) {
            record.getMediaSource().addOnSuccessListener(new OnSuccessListener<MediaSource>() {
                        @Override
                        public void onSuccess(MediaSource source) {
                            // Task listeners run on the main thread, so the player and views are
                            // touched there. Setting playingTime here lets the timer show clock
                            // time again.
                            playingTime = record.getTime();
                            // Portrait videos get the narrowed transform when their first frame is
                            // drawn.
                            isTextureViewInLanscape = record.getWidth() > record.getHeight();

                            exoPlayer.prepare(source);
                            currentPlayingRecord = record;

                            txtPercentage.setVisibility(View.GONE);
                            // prepareNextRecordToPlay makes the next video loadingRecord, so that
                            // video's download progress shows in txtPercentage while this one
                            // plays.
                            prepareNextRecordToPlay(currentPlayingRecord);
                            Drawable wrapDrawable = btnPlayControllerStar.getDrawable();
                            wrapDrawable.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                                    isRecordFavorited(currentPlayingRecord) ? R.color.ConnectionInfoMedium : android.R.color.white), PorterDuff.Mode.SRC_IN);
                        }
                    });
        }
        else {
            record.getImage().addOnSuccessListener(new OnSuccessListener<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                    // The video time timer is stopped so it cannot overwrite the photo's time.
                    if (playerTimeUpdater != null) {
                        playerTimeUpdater.cancel();
                    }
                    txtPlayingTime.setText(timeFormat.format(new Date(record.getTime())));
                    txtPercentage.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Finds the first video after current in playingRecords and starts loading its source, which
     * getMediaSource keeps in the record for playRecord to use later. Example: for [video A, photo
     * B, video C] with current A, the scan skips index 1 and prefetches C; with no later video
     * nothing is loaded. A current record not in the list gives index -1, and the scan starts at
     * 0.
     */
    private void prepareNextRecordToPlay(CRecord current) {
        int pos = playingRecords.indexOf(current);
        CRecord record;
        do {
            pos++;
            if ( pos >= playingRecords.size() ) { return; }
            record = playingRecords.get(pos);
        } while (!record.isVideo());

        // The returned Task is ignored; only the source cached in the record matters.
        loadingRecord = record;
        loadingRecord.getMediaSource();
    }

    /**
     * Shows currentDate through SystemUtils.formatDate. When that returns the app's "Today"
     * string, the next-day button is disabled and its icon and text are greyed.
     */
    private void updateSelectedDateText() {
        String dateString = SystemUtils.formatDate(getApplicationContext(), currentDate, format);

        txtCurrentDate.setText(dateString);

        boolean isToday = dateString.equals(getString(R.string.Today));

        btnNextDate.setEnabled(!isToday);

        ImageView nextIcon = findViewById(R.id.im_next);
        TextView nextText = findViewById(R.id.txt_next);

        nextIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), isToday ? R.color.SettingSummaryText : R.color.CameraViewIconColor));
        nextText.setTextColor(ContextCompat.getColor(getApplicationContext(), !isToday ? R.color.CameraViewIconColor : R.color.SettingSummaryText));
    }

    /**
     * Rebuilds the grid for a tab: 0 shows images of currentDate, 1 shows videos of currentDate, 2
     * shows all favourites grouped under day headers. The list is built on mExecutor, after any
     * sync, sort or delete that changes the record lists, and handed to a new adapter on the UI
     * thread.
     */
    private void updateGridViewWithTab(int tab) {
        // Skipped while a load is refilling the lists; the load rebuilds the grid itself when it
        // ends, for the tab current at that time.
        if ( isLoadingData ) { return; }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<CRecord> newList = new ArrayList<CRecord>();
                // A new SimpleDateFormat per run, because that class is not thread-safe and this
                // body runs on mExecutor.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                // The filter is a substring match of the yyyyMMdd form of currentDate on the file
                // name, so records are placed by the day written in their name rather than by
                // createTime.
                String currentDateString = format.format(currentDate);

                if ( tab == 0 ) {
                    for ( CRecord record : imagesRecords ) {
                        if (record.isValid() && record.getName().contains(currentDateString)) {
                            newList.add(record);
                        }
                    }
                }

                if ( tab == 1 ) {
                    for ( CRecord record : videoRecords ) {
                        if (record.isValid() && record.getName().contains(currentDateString)) {
                            newList.add(record);
                        }
                    }
                }

                if ( tab == 2 ) {
                    // Favourite rows are four cells wide. Each new day label first pads the
                    // previous day's last row with EMPTY cells, then adds the label. Example:
                    // after 6 records, 6 % 4 = 2 and remain = 2, so two EMPTY cells fill the row.
                    // After 8 records remain is 4 and nothing is added, and before the first label
                    // the count is 0, so nothing is added either.
                    headerViews.clear();

                    // Sorting first keeps each day's records together, so each day gets exactly
                    // one header.
                    Collections.sort(favRecords, comparator);
                    int recordsCount = 0;
                    for ( CRecord record : favRecords ) {
                        String text = SystemUtils.formatDate(getApplicationContext(), new Date(record.getTime()), CameraViewAlbum2.this.format);

                        if (!headerViews.containsKey(text)) {
                            int remain = 4 - (recordsCount % 4);
                            if ( remain < 4 ) {
                                for ( int i = 0; i < remain ; i++) {
                                    newList.add(new CRecord());
                                }
                            }

                            TextView header = new TextView(getApplicationContext());
                            header.setText(text);
                            headerViews.put(text, header);
                            // A text makes a HEADER record, and the empty-text cells that follow
                            // are HEADER too, since getType only checks for a non-null string.
                            newList.add(new CRecord(text));
                            // pad the header row to four cells
                            newList.add(new CRecord(""));
                            newList.add(new CRecord(""));
                            newList.add(new CRecord(""));

                            // The new day's count starts at 0 and is raised by the record added
                            // just below.
                            recordsCount = 0;
                        }
                        recordsCount++;
                        newList.add(record);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The bottom bar is hidden on the favourites tab, which covers all days,
                        // and shown on the day-filtered tabs.
                        if ( mTabIndex == 2 ) {
                            hideBottomBar();
                        }
                        else {
                            showBottomBar();
                        }
                        updateSelectedDateText();
                        // The old highlighted cell belongs to the replaced adapter, so the
                        // reference is dropped.
                        selectedViewItem = null;

                        // Replacing the thumbnail pool abandons queued loads for the old cells,
                        // and shutdownNow interrupts the one running.
                        mExecutorImage.shutdownNow();
                        mExecutorImage = Executors.newFixedThreadPool(1);

                        gridView.setAdapter(new ImageAdapter(getApplicationContext(), newList));
                        // An empty list shows a message chosen by the active tab.
                        if ( newList.size() == 0 ) {
                            String noPhoto = getString(R.string.album2_no_photo),
                                    noVideo = getString(R.string.album2_no_video),
                                    noFavorite = getString(R.string.album2_no_favorite);

                            String finalResult = noPhoto;
                            if ( mTabIndex == 1 ) {
                                finalResult = noVideo;
                            }
                            if ( mTabIndex == 2 ) {
                                finalResult = noFavorite;
                            }

                            txtEmptyGridView.setText(finalResult);

                            txtEmptyGridView.setVisibility(View.VISIBLE);
                        }
                        else {
                            txtEmptyGridView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the favourites grid after a favourite changes while that tab is open, then scrolls
     * to backPos. It builds the list the same way as tab 2 of updateGridViewWithTab, but it keeps
     * the thumbnail pool, has no isLoadingData check and does not refresh the date text.
     */
    private void updateGridViewFavoriteTab(int backPos) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<CRecord> newList = new ArrayList<CRecord>();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

                headerViews.clear();

                Collections.sort(favRecords, comparator);
                int recordsCount = 0;
                for ( CRecord record : favRecords ) {
                    String text = SystemUtils.formatDate(getApplicationContext(), new Date(record.getTime()), CameraViewAlbum2.this.format);

                    if (!headerViews.containsKey(text)) {
                        int remain = 4 - (recordsCount % 4);
                        if ( remain < 4 ) {
                            for ( int i = 0; i < remain ; i++) {
                                newList.add(new CRecord());
                            }
                        }

                        TextView header = new TextView(getApplicationContext());
                        header.setText(text);
                        headerViews.put(text, header);
                        newList.add(new CRecord(text));
                        // pad the header row to four cells
                        newList.add(new CRecord(""));
                        newList.add(new CRecord(""));
                        newList.add(new CRecord(""));

                        recordsCount = 0;
                    }
                    recordsCount++;
                    newList.add(record);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBottomBar();

                        selectedViewItem = null;
                        gridView.setAdapter(new ImageAdapter(getApplicationContext(), newList));
                        if ( newList.size() == 0 ) {
                            String noFavorite = getString(R.string.album2_no_favorite);

                            txtEmptyGridView.setText(noFavorite);

                            txtEmptyGridView.setVisibility(View.VISIBLE);
                        }
                        else {
                            txtEmptyGridView.setVisibility(View.GONE);
                        }
                        // The scroll is posted so it runs after the grid has taken the new
                        // adapter. Position 0, and the -1 of a record not in the grid, do no
                        // scrolling.
                        if ( backPos > 0 ) {
                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    gridView.smoothScrollToPosition(backPos);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Toggles a record's favourite state by file name. It updates favRecords and the preference
     * set, sets or clears the "favorite" app property on Drive files, and refreshes the grid,
     * scrolling the favourites tab toward the record.
     */
    private void favoriteRecord(CRecord record) {
        if ( record == null ) { return; }
        // A copy: the set that preferences return must not be changed and stored back.
        Set<String> favRecordsList = new HashSet<String>(Global.sharedPref.getStringSet("favorited_records", new HashSet<String>()));
        ImageAdapter adapter = (ImageAdapter)gridView.getAdapter();

        // Index in the grid list: adding shifts it up by one, and removing shifts it down by one
        // but not below 0. Example: at index 5, adding gives 6 and removing gives 4. A record not
        // in the grid has -1, which becomes 0 when added and stays -1 when removed.
        int scroll_to_position = adapter.records.indexOf(record);
        // Add star into file property
        final Map<String, String> appProperties = new HashMap<>();

        if (!favRecordsList.contains(record.getName())) {
            favRecordsList.add(record.getName());
            favRecords.add(record);

            appProperties.put("favorite", "true");
            scroll_to_position += 1;
        }
        else {
            favRecords.remove(record);
            favRecordsList.remove(record.getName());

            // In a Drive update, a JSON null appProperties value removes that key from the file.
            appProperties.put("favorite", Data.NULL_STRING);
            scroll_to_position -= scroll_to_position > 0 ? 1 : 0;
        }

        // Only Drive records have a file id; local files keep their state in the preference alone.
        // The update runs on mExecutor behind any load.
        if (record.getFileId() != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    com.google.api.services.drive.model.File driveFile = new com.google.api.services.drive.model.File();
                    driveFile.setAppProperties(appProperties);

                    try {
                        mDriveService.files().update(record.getFileId(), driveFile).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if ( mTabIndex == 2 ) {
            updateGridViewFavoriteTab(scroll_to_position);
        }
        else {
            // On the day tabs the same list is kept, and the cells redraw their star from
            // favRecords.
            adapter.notifyDataSetChanged();
        }

        // commit writes the preference synchronously on the calling thread before the method
        // returns.
        SharedPreferences.Editor editor = Global.sharedPref.edit();
        editor.putStringSet("favorited_records", favRecordsList);
        editor.commit();
    }

    // <editor-fold desc="Others Function">
    private boolean isRecordFavorited(CRecord record) {
        // Names are the key, so two records with the same file name share one favourite state.
        Set<String> favRecordsList = Global.sharedPref.getStringSet("favorited_records", new HashSet<String>());

        return favRecordsList.contains(record.getName());
    }

    /**
     * Finds the nearest day in dates after currentDate when isNextDay is set, or before it
     * otherwise. yyyyMMdd strings sort like the days they name, so string comparison is enough.
     * While resultDate is still the very currentDateString object, nothing has been found yet.
     * With days D1 < D2 < D3 and currentDate on D2, next gives D3 and previous gives D1; with no
     * candidate the current day comes back, parsed as midnight.
     */
    private Date searchNextAvailableDay(boolean isNextDay) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        String currentDateString = format.format(currentDate);

        String resultDate = currentDateString;
        if ( isNextDay ) {
            for ( Iterator<String> it = dates.iterator(); it.hasNext(); ) {
                String date = it.next();
                if ( date.compareTo(currentDateString) > 0 ) {
                    if ( resultDate == currentDateString || date.compareTo(resultDate) < 0) {
                        resultDate = date;
                    }
                }
            }
        }
        else {
            for ( Iterator<String> it = dates.iterator(); it.hasNext(); ) {
                String date = it.next();
                if ( date.compareTo(currentDateString) < 0 ) {
                    if ( resultDate == currentDateString || date.compareTo(resultDate) > 0) {
                        resultDate = date;
                    }
                }
            }
        }

        try {
            return format.parse(resultDate);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A positive flag, meaning newest first, shows the descending icon and any other flag the
     * ascending one, both tinted white.
     */
    private void switchSortingMenuWithFlag(int flag) {
        if (flag > 0) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_sort_descending);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
            menuSort.setIcon(drawable);
        } else {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_sort_ascending);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
            menuSort.setIcon(drawable);
        }
    }

    /**
     * Rotates the video texture about the centre of its parent, then scales so the rotated frame
     * fills the parent again. Example: in a 1600×900 parent a 90° turn maps the frame to 900×1600,
     * so it is scaled by 1600/900 ≈ 1.78 horizontally and 900/1600 = 0.5625 vertically; at 0° or
     * 180° both scales are 1. A portrait video is then narrowed horizontally by
     * (height/width)·2/3, which is 0.375 in this parent.
     */
    private void applyVideoFrameAngle() {
        // The player view must render through a TextureView for this cast and for setTransform.
        TextureView textureView = (TextureView)playerView.getVideoSurfaceView();

        float width             = rlVideoViewParent.getWidth();
        float height            = rlVideoViewParent.getHeight();
        float pivotPointX       = width / 2;
        float pivotPointY       = height / 2;

        Matrix matrix = new Matrix();

        matrix.setRotate(currentFrameAngle, pivotPointX, pivotPointY);

        RectF sourceFrameRectF  = new RectF(0, 0, width, height);
        RectF resultFrameRectF  = new RectF();

        matrix.mapRect(resultFrameRectF, sourceFrameRectF);

        float scaleX = width / resultFrameRectF.width();
        float scaleY = height / resultFrameRectF.height();

        matrix.postScale(scaleX, scaleY, pivotPointX, pivotPointY);

        if ( !isTextureViewInLanscape ) {
            Matrix matrixScale      = new Matrix();
            matrixScale.setScale(((height/width) * 2.0f/3.0f), 1, pivotPointX, pivotPointY);
            matrix.postConcat(matrixScale);
        }

        textureView.setTransform(matrix);
    }

    /**
     * Maps an adapter position to its on-screen child, or returns null when it is not laid out.
     * onScroll passes -1 when nothing is pending, which always gives a negative child index and so
     * null.
     */
    private View getGridViewItemByPosition(int position) {
        int firstPosition = gridView.getFirstVisiblePosition();
        int wantedChild = position - firstPosition;
        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        // So that means your view is child element 2 in the ListView
        if (wantedChild < 0 || position > gridView.getLastVisiblePosition()) {
            // The view for that position is not currently laid out.
            return null;
        }

        return gridView.getChildAt(wantedChild);
    }
    // </editor-fold>

    // <editor-fold desc="Events">
    Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
            // A source update starts a 500 ms timer that writes playingTime plus the player
            // position as a clock time, and the previous timer is cancelled so only one runs. The
            // label is written on the UI thread, which is also where the player is read. Example:
            // a record created at 10:00:00 and 75 s into playback shows 10:01:15 with its AM/PM
            // marker.
            if ( reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE ) {
                if (playerTimeUpdater != null) {
                    playerTimeUpdater.cancel();
                }
                playerTimeUpdater = new Timer();
                playerTimeUpdater.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        CameraViewAlbum2.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ( playingTime > 0 ) {
                                    txtPlayingTime.setText(timeFormat.format(new Date(playingTime + exoPlayer.getCurrentPosition())));
                                }
                            }
                        });
                    }
                }, 0, 500);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

        @Override
        public void onLoadingChanged(boolean isLoading) { }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // At the end of a video the screen may turn off again, and playback moves to the next
            // video in playingRecords, skipping photos; at the end of the list nothing more plays.
            // Example: with current at index 2 and a photo at 3, the video at 4 plays. The
            // highlight follows only while the grid still shows the same list object.
            if ( playbackState == Player.STATE_ENDED ) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                int pos = playingRecords.indexOf(currentPlayingRecord) + 1;
                while (pos < playingRecords.size() && !playingRecords.get(pos).isVideo()) {
                    pos += 1;
                }
                if ( pos < playingRecords.size() ) {
                    // Play new RECORD
                    playRecord(playingRecords.get(pos));

                    // Update GridView View
                    ImageAdapter adapter = (ImageAdapter)gridView.getAdapter();
                    if ( playingRecords == adapter.records ) {
                        View view = getGridViewItemByPosition(pos);
                        if ( view != null ) {
                            if (selectedViewItem != null) {
                                selectedViewItem.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
                            }

                            selectedViewItem = view;
                            selectedViewItem.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.videoPlayerBG));
                        }
                        else {
                            // An off-screen cell is scrolled to, and onScroll highlights it once
                            // it appears.
                            scrollToIndex = pos;
                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    gridView.smoothScrollToPosition(scrollToIndex);
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        @Override
        public void onRepeatModeChanged(int repeatMode) {}

        @Override
        public void onPlayerError(ExoPlaybackException error) {}

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onSeekProcessed() {

        }

    };

    /**
     * Header and padding cells are ignored. The clicked adapter's list becomes playingRecords, so
     * auto-advance follows what was shown when the item was picked, and the clicked cell is
     * highlighted.
     */
    AdapterView.OnItemClickListener gridViewOnItemClicked = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();

            CRecord record = adapter.getItem(position);

            if ( record.getType() != CRecord.NORMAL ) { return; }

            playingRecords = adapter.records;

            txtPercentage.setText("0%");
            txtPlayingTime.setText("--:--:--");

            playRecord(adapter.getItem(position));

            if (selectedViewItem != null) {
                selectedViewItem.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
                selectedViewItem.setPressed(false);
            }

            selectedViewItem = v;
            selectedViewItem.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.videoPlayerBG));
            selectedViewItem.setPressed(true);
        }
    };

    CameraViewAlbum2BottomSheetFragment.CameraViewAlbum2BottomSheetFragmentEvents bottomSheetEvents = new CameraViewAlbum2BottomSheetFragment.CameraViewAlbum2BottomSheetFragmentEvents() {
        // Deletion runs on mExecutor, behind any load. On success the record leaves the adapter
        // list, the three shared lists and the favourite preference. The favourites tab is rebuilt
        // because its day headers may change, while other tabs just redraw. The indicator stops
        // whether the delete succeeded, returned false or threw.
        @Override
        public void onDeleteItem(CRecord record) {
            startLoadingAnimation();
            record.delete().addOnSuccessListener(new OnSuccessListener<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    if ( success ) {
                        // On the day tabs the adapter's list is a separate list built by
                        // updateGridViewWithTab, so the record is removed from it as well as from
                        // the source lists.
                        ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();
                        adapter.removeItem(record);
                        if ( videoRecords.contains(record) ) {
                            videoRecords.remove(record);
                        }

                        if ( imagesRecords.contains(record) ) {
                            imagesRecords.remove(record);
                        }

                        if ( favRecords.contains(record) ) {
                            favRecords.remove(record);
                        }
                        Set<String> favRecordsList = new HashSet<String>(Global.sharedPref.getStringSet("favorited_records", new HashSet<String>()));
                        favRecordsList.remove(record.getName());
                        SharedPreferences.Editor editor = Global.sharedPref.edit();
                        editor.putStringSet("favorited_records", favRecordsList);
                        editor.commit();

                        if ( mTabIndex == 2)  {
                            updateGridViewWithTab(mTabIndex);
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    // A file that could not be deleted also ends the loading.
                    stopLoadingAnimation();

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    stopLoadingAnimation();
                }
            });
        }

        // Gets a shareable file Uri, either the local file or a Drive download into the external
        // cache, and offers it through the system share chooser with the record's mime type.
        @Override
        public void onShareItem(CRecord record) {
            startLoadingAnimation();
            record.sharePath().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(record.getMimeType());

                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(intent, getString(R.string.Share_file)));
                    stopLoadingAnimation();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    stopLoadingAnimation();
                }
            });
        }

        @Override
        public void onAddFavorite(CRecord record) {
            favoriteRecord(record);
        }
    };

    /**
     * Returning true consumes the long press, so no click follows. Header and padding cells open
     * nothing.
     */
    AdapterView.OnItemLongClickListener gridViewOnItemLongClicked = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();

            CRecord record = adapter.getItem(position);

            if ( record.getType() != CRecord.NORMAL ) { return true; }

            // The sheet gets the record and its current favourite state, and its delete, share and
            // favourite actions come back through bottomSheetEvents.
            CameraViewAlbum2BottomSheetFragment dialog = CameraViewAlbum2BottomSheetFragment.newInstance(record,
                    isRecordFavorited(record));
            dialog.events = bottomSheetEvents;
            dialog.show(getSupportFragmentManager(), dialog.getTag());

            return true;
        }
    };

    CalendarBottomSheetFragment.OnFragmentInteractionListener calendarListener = new CalendarBottomSheetFragment.OnFragmentInteractionListener() {
        // A day picked in the calendar becomes currentDate, and the grid is rebuilt for it.
        @Override
        public void onSelectOneDay(Date date) {
            Log.e("Album", "GGDrive " + date.toString());
            currentDate = date;
            updateSelectedDateText();
            updateGridViewWithTab(mTabIndex);
        }
    };

    AbsListView.OnScrollListener gridViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        // Every scroll step checks whether the pending auto-advance cell has come into view. Once
        // it has, the cell is highlighted and scrollToIndex goes back to -1.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View currentView = getGridViewItemByPosition(scrollToIndex);

            if ( currentView != null ) {
                if (selectedViewItem != null) {
                    selectedViewItem.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
                }

                selectedViewItem = currentView;
                selectedViewItem.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.videoPlayerBG));
                scrollToIndex = -1;
            }
        }
    };
    // </editor-fold>

    // <editor-fold desc="Data's Classes">
    private class ImageAdapter extends BaseAdapter {
        /**
         * The list the grid shows. Other code compares it by identity with playingRecords and
         * removes deleted records from it.
         */
        public ArrayList<CRecord> records;
        Context mContext;

        public ImageAdapter(Context context, ArrayList<CRecord> list) {
            records = list;
            mContext = context;
        }

        public int getCount() {
            return records.size();
        }

        public void removeItem(CRecord record) {
            records.remove(record);
            notifyDataSetChanged();
        }

        public CRecord getItem(int position) {
            return records.get(position);
        }

        /**
         * Ids are creation times, which are 0 for header and padding cells.
         */
        public long getItemId(int position) {
            return  records.get(position).getTime();
        }

        /**
         * A recycled view is reused only when its tag matches the cell type, so a header layout is
         * never filled as a media cell. Padding cells always get a new GridViewItem.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            CRecord record = getItem(position);

            if (record.getType() == CRecord.NORMAL) {
                if ( convertView == null || (int)convertView.getTag() != CRecord.NORMAL ) {
                    convertView = inflater.inflate(R.layout.layout_album_gridview_item, parent, false);
                }
                convertView.setTag(CRecord.NORMAL);

                final AppCompatImageView imThumnail   = convertView.findViewById(R.id.image_view);
                final AppCompatImageView imDrive = convertView.findViewById(R.id.im_drive);
                AppCompatImageView imStar = convertView.findViewById(R.id.im_star);
                TextView txtTime    = convertView.findViewById(R.id.txt_time);

                // The star shows for favourites. On the favourites tab, where every cell is a
                // favourite, the same icon instead marks video or photo in translucent white.
                imStar.setVisibility(favRecords.contains(record)  ? View.VISIBLE : View.GONE);

                if ( mTabIndex == 2 ) {
                    if ( record.isVideo() ) {
                        imStar.setImageResource(R.drawable.ic_movie_creation_black_24px);
                    }
                    else {
                        imStar.setImageResource(R.drawable.ic_image_black_24px);
                    }
                    imStar.setColorFilter(ContextCompat.getColor(mContext, android.R.color.white));
                    imStar.setAlpha(0.7f);
                }
                else {
                    imStar.setAlpha(1.0f);
                    imStar.setColorFilter(ContextCompat.getColor(mContext, R.color.ConnectionInfoMedium));
                    imStar.setImageResource(R.drawable.ic_baseline_star_24px);
                }

                txtTime.setText(SystemUtils.formatTime(record.getTime(),"h:mma"));

                // The Drive badge shows for records whose link is not local.
                imDrive.setVisibility(record.isLocal() ? View.GONE : View.VISIBLE);

                // The old bitmap is cleared before the thumbnail loads, so a recycled cell does
                // not show another record's image in the meantime.
                imThumnail.setImageBitmap(null);
                record.getThumbnail().addOnSuccessListener(new OnSuccessListener<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        imThumnail.setImageBitmap(bitmap);
                    }
                });
            }
            else if ( record.getType() == CRecord.HEADER ){
                if ( convertView == null || (int)convertView.getTag() != CRecord.HEADER ) {
                    convertView = inflater.inflate(R.layout.layout_camera_view_album_photo_section_header, parent, false);
                }
                convertView.setTag(CRecord.HEADER);

                TextView header = convertView.findViewById(R.id.txt_header);
                header.setText(record.getDateString());
                convertView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));

                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                // Header cells are set 160 dp wide.
                params.width = SystemUtils.convertDpToPixel(160);
                convertView.setLayoutParams(params);
            }
            else {
                GridViewItem item = new GridViewItem(mContext);
                item.setTag(CRecord.EMPTY);
                convertView = item;
            }


            return convertView;
        }
    }

    /**
     * A grid cell. With a date string, including "", it is a HEADER; with neither a string nor a
     * cache record it is EMPTY padding; otherwise it is a NORMAL record whose cache row gives its
     * name, time, size, dimensions and link. For local records the link field holds the file path,
     * which the loaders open directly. Loaded thumbnails and video sources are kept in the record
     * for reuse.
     */
    public class CRecord {
        public static final int NORMAL = 0;
        public static final int HEADER = 1;
        public static final int EMPTY = 2;
        long                    createTime = 0;
        int                     width = -1, height = -1;
        String                  dateString = null;
        Bitmap                  thumbnail;
        MediaSource             mediaSource = null;
        CacheAlbumRecord        cacheRecord;
        final CameraViewAlbum2  album = CameraViewAlbum2.this;

        public CRecord() {}

        public CRecord(String text) {
            dateString = text;
        }

        /**
         * A link that does not start with "https" counts as a local file path; for Drive records
         * it is the thumbnail URL.
         */
        public boolean isLocal() {
            return !(cacheRecord.getThumbnaiLink().startsWith("https"));
        }

        /**
         * createTime, used by the comparator, and the width and height are copied from the cache
         * row once, at construction.
         */
        public CRecord(CacheAlbumRecord record) {
            cacheRecord = record;
            createTime = cacheRecord.getCreatedTime();
            width = cacheRecord.getWidth();
            height = cacheRecord.getHeight();
        }

        public String getName() {
            return cacheRecord.getName();
        }

        public String getMimeType() {
            return cacheRecord.getMimeType();
        }

        public Task<Bitmap> getThumbnail() {
            return Tasks.call(mExecutorImage, () -> {
                // The thumbnail is loaded once and kept, and header and padding cells get null.
                if ( thumbnail == null && getType() == CRecord.NORMAL ) {
                    if ( isLocal() ) {
                        if ( isVideo() ) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                // A local video's thumbnail is a frame taken from the file. A
                                // failure leaves it null, and the retriever is still released.
                                retriever.setDataSource(cacheRecord.getThumbnaiLink());

                                thumbnail = retriever.getFrameAtTime();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            retriever.release();
                        }
                        else {
                            // A local photo is decoded whole and used as its own thumbnail.
                            thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new java.io.File(cacheRecord.getThumbnaiLink())));
                        }
                    }
                    else{
                        try {
                            // Remote thumbnails are fetched over HTTP from the link. A failed
                            // request leaves null, and the next call tries again.
                            URL url = new URL(cacheRecord.getThumbnaiLink());
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            thumbnail = BitmapFactory.decodeStream(input);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return thumbnail;
            });
        }

        /**
         * Full image for the viewer. A local file is decoded directly; a Drive file is downloaded
         * into a temporary .jpg in 1,000,000-byte chunks and then decoded. Progress shows as a
         * percentage with two decimals, so 0.4567 shows "45.67%".
         */
        public Task<Bitmap> getImage() {
            return Tasks.call(mExecutorLoadResource, () -> {
                if ( getType() != CRecord.NORMAL ) { return null; }
                if ( isLocal() ) {
                    return MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new java.io.File(cacheRecord.getThumbnaiLink())));
                }
                else {
                    java.io.File outputFile = java.io.File.createTempFile("alderex", ".jpg");
                    final FileOutputStream outputStream = new FileOutputStream(outputFile);

                    Drive.Files.Get get = mDriveService.files().get(cacheRecord.getRecordId());
                    get.getMediaHttpDownloader()
                            .setProgressListener(new MediaHttpDownloaderProgressListener() {
                                @Override public void progressChanged(MediaHttpDownloader mediaHttpDownloader) throws IOException {
                                    switch (mediaHttpDownloader.getDownloadState()) {
                                        case MEDIA_IN_PROGRESS:
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    txtPercentage.setVisibility(View.VISIBLE);
                                                    txtPercentage.setText(String.format("%.2f", mediaHttpDownloader.getProgress() * 100) + "%");
                                                }
                                            });
                                            break;
                                        case MEDIA_COMPLETE:
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    txtPercentage.setText("100%");
                                                }
                                            });
                                            break;
                                    }
                                }
                            })
                            .setChunkSize(1000000);
                    get.executeMediaAndDownloadTo(outputStream);
                    outputStream.flush();
                    outputStream.close();
                    return BitmapFactory.decodeFile(outputFile.getPath());
                }
            });
        }

        public long getTime() {
         return cacheRecord != null ? cacheRecord.getCreatedTime() : 0;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight(){
            return height;
        }

        public String getDateString() {
            return dateString;
        }

        public long getDuration() {
            return cacheRecord.getDuration();
        }

        public long getFileSize() {
            return cacheRecord.getLength();
        }

        /**
         * A record with zero size or no link is not shown.
         */
        public boolean isValid() {
            if ( getFileSize() == 0 ) { return false; }
            return cacheRecord != null &&
                    cacheRecord.getThumbnaiLink() != null;
        }
        /**
         * Only NORMAL records can be videos, decided by a name ending in "mp4".
         */
        public boolean isVideo() {
            if ( getType() != CRecord.NORMAL ) { return false; }
            return cacheRecord.getName().endsWith("mp4");
        }

        public int getType() {
            return dateString != null ? HEADER : (cacheRecord == null ? EMPTY : NORMAL);
        }

        /**
         * Drive records, whose link starts with "http", return their Drive id. Local records
         * return null, so favoriteRecord skips the Drive update for them.
         */
        public String getFileId() {
            return cacheRecord != null && cacheRecord.getThumbnaiLink().startsWith("http") ? cacheRecord.getRecordId() : null;
        }

        public boolean isVideoLoaded() {
            return mediaSource != null;
        }

        /**
         * Video source, built once and reused so that a prefetched video starts at once. A local
         * file is read in place; a Drive file is first downloaded in 1,000,000-byte chunks into a
         * temporary .mp4 that is deleted when the process exits.
         */
        public Task<MediaSource> getMediaSource() {
            return Tasks.call(mExecutorLoadResource, () -> {
                if ( mediaSource != null ) {
                    return mediaSource;
                }

                DataSource.Factory ds = new DefaultDataSourceFactory(getApplicationContext(), "alderex");

                if ( isLocal() ) {
                    mediaSource = new ProgressiveMediaSource.Factory(ds)
                            .createMediaSource(Uri.parse(cacheRecord.getThumbnaiLink()));
                }
                else {
                    java.io.File outputFile = java.io.File.createTempFile("alderex", ".mp4");
                    final FileOutputStream outputStream = new FileOutputStream(outputFile);

                    Drive.Files.Get get = mDriveService.files().get(cacheRecord.getRecordId());
                    get.getMediaHttpDownloader()
                            .setProgressListener(new MediaHttpDownloaderProgressListener() {
                                @Override public void progressChanged(MediaHttpDownloader mediaHttpDownloader) throws IOException {
                                    switch (mediaHttpDownloader.getDownloadState()) {
                                        case MEDIA_IN_PROGRESS:
                                            // Progress is written only while this record is
                                            // loadingRecord, so when another record is chosen
                                            // mid-download only the chosen one's progress shows,
                                            // and nothing shows after onPause. Example: progress
                                            // 0.45678 gives floor(456.78) / 10 = 45.6%.
                                            if ( loadingRecord == CRecord.this ) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txtPercentage.setVisibility(View.VISIBLE);
                                                        txtPercentage.setText((Math.floor(mediaHttpDownloader.getProgress() * 10 * 100) / 10) + "%");
                                                    }
                                                });
                                            }
                                            break;
                                        case MEDIA_COMPLETE:
                                            break;
                                    }
                                }
                            })
                            .setChunkSize(1000000);
                    get.executeMediaAndDownloadTo(outputStream);
                    outputStream.flush();
                    outputStream.close();
                    outputFile.deleteOnExit();

                    mediaSource = new ProgressiveMediaSource.Factory(ds).createMediaSource(Uri.fromFile(outputFile));
                }
                return mediaSource;
            });
        }

        /**
         * Runs on mExecutor. A local file is deleted from storage, and a Drive file is moved to
         * the trash by setting trashed; the Task result tells whether that worked.
         */
        public Task<Boolean> delete() {
            return Tasks.call(mExecutor, () -> {
                if ( isLocal() ) {
                    return new java.io.File(cacheRecord.getThumbnaiLink()).delete();
                }
                else {
                    com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                    file.setTrashed(true);
                    return mDriveService.files()
                            .update(cacheRecord.getRecordId(), file)
                            .execute() != null;
                }
            });
        }

        /**
         * A local record shares its file directly. A Drive record is downloaded into the external
         * cache directory, named .jpg for image/jpeg and .mp4 otherwise, and marked for deletion
         * when the process exits.
         */
        public Task<Uri> sharePath() {
            return Tasks.call(mExecutorLoadResource, () -> {
                if ( isLocal() ) {
                    return Uri.fromFile(new java.io.File(cacheRecord.getThumbnaiLink()));
                }
                else {
                    java.io.File tempFile = java.io.File.createTempFile("alderex", cacheRecord.getMimeType().equals("image/jpeg") ? ".jpg" : ".mp4", getExternalCacheDir());

                    FileOutputStream outputStream = new FileOutputStream(tempFile);

                    mDriveService.files()
                            .get(cacheRecord.getRecordId())
                            .executeMediaAndDownloadTo(outputStream);
                    outputStream.flush();
                    outputStream.close();
                    tempFile.deleteOnExit();
                    return Uri.fromFile(tempFile);
                }
            });
        }
    }
    // </editor-fold>
}
