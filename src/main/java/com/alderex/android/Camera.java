/*
 * Runs the phone as an unattended security camera. It watches for motion, through periodic still
 * photos that are diffed or labelled on-device, and for loud sound. On a detection it notifies,
 * sounds a siren, saves photos for upload and can record or stream over WebRTC. Startup goes
 * onCreate, onStart's sign-in, silentSignInAndInit, initAllServices and then, once,
 * prepareAllRequiredVariable, which attaches database listeners and starts the one-second
 * timerRunnable loop. Stream requests pass through connectToRoom and the static connectionState
 * into the signaling and peer callbacks, and disconnect returns to detection. The cameraStat bits,
 * the takingPhoto guard and the deviceInfo JSON are shared by all these paths.
 */
package com.alderex.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.alderex.android.util.AppRTCUtils;
import com.alderex.android.util.AsyncHttpURLConnection;
import com.alderex.android.util.AlderexScheduledThreadPoolExecutor;
import com.alderex.android.util.AlderexThreadFactory;
import com.alderex.android.util.DriveServiceHelper;
import com.alderex.android.util.SystemUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.common.modeldownload.FirebaseLocalModel;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;
import com.google.firebase.ml.custom.FirebaseModelDataType;
import com.google.firebase.ml.custom.FirebaseModelInputOutputOptions;
import com.google.firebase.ml.custom.FirebaseModelInputs;
import com.google.firebase.ml.custom.FirebaseModelInterpreter;
import com.google.firebase.ml.custom.FirebaseModelOptions;
import com.google.firebase.ml.custom.FirebaseModelOutputs;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class Camera extends AppCompatActivity implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents, EglRenderer.FrameListener, StreamRecorder.EncoderFileRendererEvents, LocalAudioRecorder.LocalAudioRecordDataReceive, NetworkMonitor.NetworkObserver {

    static {
        // Loads the native libraries the WebRTC stack links against. An UnsatisfiedLinkError is
        // swallowed, so the class still loads when one of them cannot be found.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("boringssl.cr");
            System.loadLibrary("protobuf_lite.cr");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    private static final String TAG = "Camera";
    /**
     * Request code for the interactive Google sign-in started in onStart; onActivityResult matches
     * it and continues with silentSignInAndInit.
     */
    private static final int REQUEST_CODE_SIGN_IN = 100;
    /**
     * Period in milliseconds handed to enableStatsEvents in callConnected, so peer-connection
     * stats arrive about once a second.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;
    private static Intent mediaProjectionPermissionResultData;
    private static int mediaProjectionPermissionResultCode;
    /**
     * Id of the ongoing notification posted in onCreate; the back, leave-hint and logout paths
     * cancel the same id.
     */
    private final int RUNNING_NOTIF_ID = 1;
    /**
     * Forwards local camera frames to whichever SurfaceViewRenderer initVideoView last set, so the
     * view can be swapped through setTarget while the peer connection keeps the same sink.
     */
    private final ProxyRenderer localProxyRenderer = new ProxyRenderer();
    /**
     * Sits in front of StreamRecorder and rewrites each frame's rotation from the current device
     * orientation before it is recorded.
     */
    private final ProxyRendererRotate recordProxyRender = new ProxyRendererRotate();
    private final List<VideoSink> remoteRenderers = new ArrayList<>();
    /**
     * Bit flags held in cameraStat. WAITING is zero, the empty mask, and the others are separate
     * bits; for example 2 | 4 = 6 means motion detection is enabled but on hold while a stream
     * runs.
     */
    private final int CAMERA_STAT_WAITING = 0;
    private final int CAMERA_STAT_MOTION_DETECTON = 2;
    private final int CAMERA_STAT_MOTION_DETECTON_HOLD = 4;
    private final int CAMERA_STAT_SOUND_DETECTON = 8;
    private final int CAMERA_STAT_SOUND_DETECTON_HOLD = 16;
    /**
     * Set while the siren loops: playAlarmSound sets it and stopAlarmSound clears it, and
     * sendDeviceStatus reports the masked value, so the viewer sees "32" or "0".
     */
    private final int CAMERA_STAT_ALARM = 32;
    /**
     * Drive folder named in every upload intent. It is loaded from prefs in onCreate, then kept
     * current by the drive_folder_id listener, which falls back to "root" when the node is absent.
     */
    public String driveFolderID;
    public PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private AppRTCClient appRtcClient;
    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager;
    private EglBase rootEglBase;
    private SurfaceViewRenderer fullscreenRenderer;
    /**
     * True only between onIceConnected and the next disconnect or ICE loss; status messages,
     * including those from the battery receiver, are sent only while it holds.
     */
    private boolean iceConnected;
    private boolean commandLineRun;
    private boolean activityRunning;
    /**
     * Wall-clock start of the current call attempt, or 0 when idle. The timer loop's comparison
     * with 100 000 only tests that it has been set.
     */
    private long callStartedTimeMs = 0;
    private boolean micEnabled = true;
    private boolean isError;
    private boolean recording = false;
    private Toast logToast;
    LocalAudioRecorder localAudioRecorder;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> roomList;
    private boolean screencaptureEnabled = false;
    private String keyprefFps;
    private String keyprefVideoBitrateType;
    private String keyprefVideoBitrateValue;
    private String keyprefAudioBitrateType;
    private String keyprefAudioBitrateValue;
    private SharedPreferences sharedPref;
    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
    /**
     * Combination of the CAMERA_STAT_* bits. updateMotionAndSoundStats sets the detection bits
     * from prefs, startCall and disconnect set and clear the HOLD bits, and the siren methods own
     * the ALARM bit.
     */
    private int cameraStat = 0;
    /**
     * Reference frame for motion comparison, held as gray-image bytes. A null value means the next
     * photo, or a rendered frame during a stream, becomes the new reference.
     */
    byte[] lastBitmapBytes = null;
    Bitmap lastBitmapPhoto = null;
    /**
     * Time the last stream was torn down; connectToRoom uses it to count restarts that follow
     * within 45 seconds.
     */
    long lastStreamingTime = 0;
    long counterLoopStreaming = 0;
    /**
     * Guard that lets only one still capture run at a time. Every capture path, on success or
     * failure, has to reset it, or the timer's failure counter eventually forces a restart.
     */
    boolean takingPhoto = false;

    /**
     * Updated by onConnectionTypeChanged from the WebRTC network monitor.
     */
    boolean isNetworkAvailable = false;

    /**
     * Counts photo requests since the last image actually arrived: requestTakePhoto increments it
     * and each decoded image resets it. The timer releases the legacy camera above 5 and forces a
     * restart above 50.
     */
    int cameraErrorCounter = 0;

    StreamRecorder streamRecorder;

    /**
     * Legacy camera handle, used only where Camera2 is not supported. It stays open between photos
     * and is released when a stream starts or errors pile up.
     */
    android.hardware.Camera camera = null;

    /**
     * Whether the current detection event should start a recording. It is read in
     * onConnectedToRoom and when connectToRoom chooses a resolution; disconnect clears it.
     */
    boolean needToRecord = false;

    /**
     * Set by any detection event so that onFrame captures a fresh reference frame while streaming;
     * disconnect clears it.
     */
    boolean needToKeepDetection = false;

    /**
     * Armed state taken from pref_secure_home, where "1" means armed. While false, the loop
     * neither samples sound nor takes motion photos.
     */
    boolean secureStat = true;

    Handler mainThreadHandler;

    /**
     * Capture size for the current stream. connectToRoom recomputes it on every open and may swap
     * the two values for portrait.
     */
    int videoWidth = 480;

    int videoHeight = 320;

    int frameCouter = 0;

    /**
     * Ticks of timerRunnable, one per second after a three-second delay; the modulo tests inside
     * turn it into 3-, 30-, 60- and 300-second schedules.
     */
    int eventCounter = 0;

    /**
     * Freeze reports from the WebRTC capturer since the last room opened; more than 10 throws to
     * force a restart.
     */
    int eventCameraFreezedCounter = 0;

    int capturingStat = 0;

    /**
     * Number of cameras the enumerator found, sent to the viewer in the joinroom message together
     * with the flash flag below.
     */
    int cameraCounter = 0;
    int cameraFlashAvaible = 0;

    /**
     * Watchdog intent that relaunches ActivitySplash in a fresh task. It is armed about a minute
     * ahead and pushed back every 30 seconds, so it fires once the loop has stopped re-arming it
     * for a minute, or if the loop has not started within a minute of onCreate.
     */
    PendingIntent restartPendingIntent;
    PendingIntent eventSchedulePendingIntent;
    /**
     * Timer ticks spent while takingPhoto stays set; more than 20 such ticks make the loop throw
     * to force a restart.
     */
    int captureFailedCounter = 0;

    int joinWifiFailureCounter = 0;

    /**
     * When the last capture finished or failed; the loop waits at least three seconds after it
     * before starting another.
     */
    long lastTimeCapturePhoto = 0;

    /**
     * Stream sizes for HD recording (HD) and HD live view (FHD). onCreate lowers the HD pair to
     * 640x480 on listed device models.
     */
    int videoHDWidth = 1280;

    int videoHDHeight = 720;

    int videoFHDWidth = 1920;

    int videoFHDHeight = 1080;

    /**
     * Becomes true once this device's pref_need_update node has been seen; after that, the node
     * disappearing logs the device out.
     */
    boolean checkToAutoLogout = false;

    TextView txtHelper;

    ImageView imFocusMark;

    /**
     * Background looper for photo callbacks, Camera2 events and evidence saving, which keeps JPEG
     * decoding and file writes off the main thread.
     */
    HandlerThread ggDriveHThread;
    Handler ggDriveHandle;

    /**
     * Token and user of the viewer who currently holds the stream; connectToRoom compares incoming
     * requests against them.
     */
    String connectedUser = null;
    String imei;
    String userid;
    String email;
    String connectedToken;
    /**
     * SSID the phone was on at init, used to re-enable that saved network when connectivity is
     * lost.
     */
    String wifiSSID;
    /**
     * Room id returned by getRoomIdFromServer and cleared by disconnect.
     */
    String roomId;
    int temperature;
    int batteryVoltage;
    int batteryLevel;
    boolean isCharging;
    boolean supportRecording;
    int imageReaderCouting = 0;
    /**
     * Makes prepareAllRequiredVariable run once per activity, even though onStart, initAllServices
     * and syncConfigurationData can each reach it.
     */
    boolean alreadyInitService = false;
    /**
     * Notification-stream volume before onCreate raised it to the maximum.
     */
    int originMusicStreamVolume;
    /**
     * When true, onUserLeaveHint keeps the activity running instead of exiting.
     */
    boolean selectingFolder = false;
    Typeface appFont;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    SoundPool soundPool;
    int soundParam;
    int motionParam;
    /**
     * Index into soundIDs, taken from pref_siren_alarm; it has to be 0, 1 or 2.
     */
    int currentSoundPos = 0;
    /**
     * Start of the current siren, or 0 when silent; the loop stops a siren that has played for
     * over 60 seconds.
     */
    long startAlarmTime = 0;
    /**
     * SoundPool ids for the three alarm clips, filled in onCreate.
     */
    int soundIDs[] = new int[]{0, 0, 0};
    /**
     * Throttle shared by sound and motion notifications: a new one goes out only when over 15
     * seconds have passed since the last.
     */
    long lastTimeSendDetectionNotif = 0;
    SoundMeter soundMeter;
    ImageView imAlderexLogo;
    LinearLayout lnHelpText;
    LinearLayout lnLocked;
    LinearLayout lnBlurLayer;
    Button btnLogout;
    boolean isLightOn;
    Sensor rotationSensor;
    /**
     * Surface over the TextureView. It is created on the first Camera2 photo and reused as the
     * preview target of later sessions.
     */
    Surface sharedSurface;
    /**
     * True while the battery-optimization settings screen is open, so onUserLeaveHint does not
     * exit the app.
     */
    boolean showingOptimizeDialog = false;
    /**
     * Keyguard state captured by the screen receiver; while locked, back and leave-hint do not
     * close the app.
     */
    boolean isPhoneLocked = false;
    CameraDevice cameraDevice;
    CameraCaptureSession currentCameraSession;
    /**
     * Chosen camera: true picks a front-facing camera in createCameraCapturer and camera index 1
     * for photos. It is persisted as CurrentCamera.
     */
    boolean currentCamera;
    DriveServiceHelper mDriveServiceHelper;
    TextureView sharedTextureView;
    RelativeLayout rlVideoViewParent;
    List<String> lastAILabelList = null;
    /**
     * The signed-in user's node under Users; every device setting and command below lives at
     * devices/<imei> beneath it.
     */
    DatabaseReference refDeviceData;
    /**
     * Device settings as strings keyed like pref_motion_detection. They are cached in prefs under
     * "data" and refreshed by syncConfigurationData.
     */
    JSONObject deviceInfo;
    /**
     * Watched region for the motion diff within the 480x320 frame, parsed from motionpos and
     * motionsize strings such as "40x30".
     */
    int motionPosX;
    int motionPosY;
    int motionSizeW;
    int motionSizeH;
    /**
     * 0 counts differences inside the region and 1 ("out") outside it; it also decides how the
     * motion threshold is scaled.
     */
    int motionType;
    /**
     * Single-thread scheduler for timerRunnable, created once in prepareAllRequiredVariable;
     * disconnect also uses it for a delayed restart of sound detection.
     */
    ScheduledThreadPoolExecutor executorService = null;
    /**
     * Token of the master device, kept current by the token listener; status, error and fullroom
     * messages are addressed to it.
     */
    public String masterToken;
    /**
     * Once-a-second housekeeping loop. Each tick checks the sound level, stops a siren older than
     * a minute and sends status while streaming. Every third tick may start a motion photo, every
     * 30th re-arms the restart alarm, every 60th checks connectivity and refreshes the messaging
     * token, and every 300th queues unsent files for upload.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                eventCounter++;
                AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                //Every 1 minute, check the network and re-join the Wifi if it fails
                if (eventCounter % 60 == 0) {
                    // An HTTP GET serves as the connectivity probe. On error, the saved network
                    // whose SSID equals wifiSSID is re-enabled; success resets the failure
                    // counter.
                    AsyncHttpURLConnection checkAlive = new AsyncHttpURLConnection("GET", "https://google.com", null, "", new AsyncHttpURLConnection.AsyncHttpEvents() {
                        @Override
                        public void onHttpError(String errorMessage) {
                            Log.e(TAG, "onHttpError keep awake " + errorMessage);
                            joinWifiFailureCounter++;
                            WifiManager currentWifiManage = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            List<WifiConfiguration> availableWifi = currentWifiManage.getConfiguredNetworks();
                            for (WifiConfiguration wifi : availableWifi) {
                                if (wifi.SSID.equals(wifiSSID)) {
                                    boolean bjoin = currentWifiManage.enableNetwork(wifi.networkId, true);
                                    Log.e(TAG, "Finish join wifi " + bjoin);
                                    Crashlytics.log("Finish join wifi " + bjoin);
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onHttpComplete(String response) {
                            Log.e(TAG, "onHttpComplete keep awake");
                            joinWifiFailureCounter = 0;
                        }
                    });
                    checkAlive.send();

                    // Refreshes the messaging token and republishes it under this device only when
                    // it changed; the room token always follows it.
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener(Camera.this, new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    // Get new Instance ID token
                                    String newToken = instanceIdResult.getToken();
                                    if (!newToken.equals(Global.token)) {
                                        Global.token = newToken;
                                        refDeviceData.child("devices").child(imei).child("token").setValue(Global.token);
                                    }
                                    Global.roomToken = Global.token;
                                }
                            });
                }
                try {
                    // pref_sound_detection 1, 2 and 3 scale the threshold by 1, 0.7 and 0.5. With
                    // the default soundParam of 5000, level 3 fires on any peak above 2500.
                    int soundDetectionPref = deviceInfo.getInt("pref_sound_detection");
                    if (secureStat && soundMeter.isRunning()) {
                        // The meter returns the peak since its previous read, so each one-second
                        // tick sees the loudest sample of roughly the last second.
                        double amp = soundMeter.getAmplitude();
                        int currentSoundParam = soundParam;
                        if (soundDetectionPref == 2) {
                            currentSoundParam = (int) (currentSoundParam * 0.7);
                        }
                        if (soundDetectionPref == 3) {
                            currentSoundParam = (int) (currentSoundParam * 0.5);
                        }
                        if (amp > currentSoundParam) {
                            // Only the notification goes through the shared 15-second timestamp;
                            // the siren and recording below react to every loud tick.
                            if ((System.currentTimeMillis() - lastTimeSendDetectionNotif) > 15000) {
                                lastTimeSendDetectionNotif = System.currentTimeMillis();
                                String messageBody = getString(R.string.notification_sound_message);
                                String messageTitle = getString(R.string.notification_sound_title);
                                messageBody = messageBody.replace("%1", DateFormat.getDateTimeInstance(
                                        DateFormat.MEDIUM,
                                        DateFormat.MEDIUM).format(new Date()));
                                messageTitle = messageTitle.replace("%1", deviceInfo.getString("name"));
                                sendNotificationToMasterDevice(messageTitle , messageBody);
                            }
                            try {
                                needToKeepDetection = true;
                                needToRecord = deviceInfo.getString("pref_auto_record").equals("true");
                                // pref_auto_siren_alarm 2 or 3 sounds the siren on noise, while
                                // motion uses 1 or 3. A siren already playing is not restarted.
                                int autoSirenAlarm = Integer.parseInt(deviceInfo.getString("pref_auto_siren_alarm"));
                                if ((cameraStat & CAMERA_STAT_ALARM) == 0 && (autoSirenAlarm == 2 || autoSirenAlarm == 3)) {
                                    playAlarmSound();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing or unreadable pref turns recording off for this event.
                                needToRecord = false;
                            }
                            // Recording starts by opening a room with a null token and user, which
                            // begins a new session only from the CLOSED or ERROR states.
                            if (needToRecord)
                                connectToRoom(null, null);
                        }
                    }
                    // Caps the siren at one minute, whether it came from a detection or a viewer
                    // command.
                    if (startAlarmTime > 0 && System.currentTimeMillis() - startAlarmTime > 60000)
                        stopAlarmSound();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The five-minute pass is skipped while a recording is being written, so a file
                // still in progress is not queued, and it needs the network monitor to report
                // online.
                if (eventCounter > 5) {
                    //Each 5 munites heal check to send offline video recorded!
                    if (eventCounter % (60 * 5) == 0 && (streamRecorder == null || !streamRecorder.recording)) {
                        if (NetworkMonitor.isOnline()) {
                            //get file not synced
                            File alderexFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM/Alderex");
                            if (!alderexFile.exists())
                                alderexFile.mkdir();
                            else {
                                // Every file still in the folder is handed to AlderexService each
                                // pass, so a file is sent again on each five-minute pass for as
                                // long as it remains.
                                for (File file : alderexFile.listFiles()) {
                                    Intent svc = new Intent(Camera.this, AlderexService.class);
                                    svc.putExtra("folderid", driveFolderID);
                                    svc.putExtra("filepath", file.getAbsolutePath());
                                    startService(svc);
                                }
                            }

                            // Online time is published only here, so the stored value moves in
                            // five-minute steps while the device is online.
                            updateOnlineTime();
                        }
                    }
                }
                //Every 3 seconds in motion detection mode, check the image
                if (eventCounter % 3 == 0 && secureStat && (cameraStat & CAMERA_STAT_MOTION_DETECTON) > 0 && (cameraStat & CAMERA_STAT_MOTION_DETECTON_HOLD) == 0) {
                    Log.e(TAG, "Take photo to check motion!");
                    // pref_motion_detection 1 to 3 selects frame diffing at decreasing thresholds,
                    // a value above 3 selects on-device image labelling, and 0 turns photos off.
                    int motionDetection = 0;
                    try {
                        motionDetection = deviceInfo.getInt("pref_motion_detection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Photos are skipped while a stream owns the camera.
                    if (motionDetection > 0 && peerConnectionClient == null) {
                        captureFailedCounter = captureFailedCounter + 1;
                        // About 60 seconds (20 ticks of 3 s) with a capture still flagged as
                        // running is treated as a hung camera.
                        if (takingPhoto && captureFailedCounter > 20)
                            throw new RuntimeException("Need to restart app!");
                        if (!takingPhoto && System.currentTimeMillis() - lastTimeCapturePhoto > 3 * 1000) {
                            captureFailedCounter = 0;
                            // cameraErrorCounter grows with each request that produced no image.
                            // Above 5, the legacy camera is released so the next request reopens
                            // it; above 50, the app restarts.
                            if (cameraErrorCounter > 50) {
                                throw new RuntimeException("Need to restart app!");
                            }
                            if (cameraErrorCounter > 5) {
                                if (camera != null) {
                                    camera.stopPreview();
                                    camera.setPreviewCallback(null);
                                    camera.release();
                                    camera = null;
                                }
                                takingPhoto = false;
                            }
                            requestTakePhoto(motionDetection);
                        }
                    }
                }

                //Every 30 seconds, move the restart alarm one minute ahead
                if (eventCounter % 30 == 0) {
                    // Cancelling and then setting keeps a single pending alarm about 60 s out;
                    // exact-and-allow-while-idle lets it fire in Doze on API 23 and later.
                    Calendar calendar = Calendar.getInstance();
                    alarmMgr.cancel(restartPendingIntent);
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000 * 60);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartPendingIntent);
                    } else {
                        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartPendingIntent);
                    }
                }

                // A call whose ICE is still unconnected a minute after it started is dropped.
                if (eventCounter > 5 && peerConnectionClient != null && !iceConnected && callStartedTimeMs > 100 * 1000) {
                    if (System.currentTimeMillis() - callStartedTimeMs > 1000 * 60) {
                        disconnect();
                    }
                }
                sendDeviceStatus();
            } catch (Exception ex) {
                // Runtime, IO and illegal-state exceptions, including the deliberate restart
                // throws above, leave the runnable wrapped. Other checked exceptions are
                // swallowed, so the loop keeps its schedule.
                if (ex instanceof RuntimeException || ex instanceof IOException || ex instanceof IllegalStateException) {
                    throw new RuntimeException(ex);
                }
            }
        }

    };

    /**
     * Handles screen on, screen off and unlock. It brings this activity to the front and switches
     * between the help text, the locked badge, the logo and the streaming indicator, depending on
     * the keyguard state and whether a stream exists.
     */
    BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.e(TAG, intentAction);
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            isPhoneLocked = myKM.isKeyguardLocked();
            if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {
                if (isPhoneLocked) {
                    showCameraFromBackground();
                    lnHelpText.setVisibility(View.GONE);
                    lnLocked.setVisibility(View.VISIBLE);
                    // The badge takes the help text's current rotation, which the sensor listener
                    // keeps in step with the device.
                    updateLayoutLocked((int) lnHelpText.getRotation());
                    if (peerConnectionClient == null) {
                        imAlderexLogo.setVisibility(View.VISIBLE);
                        imFocusMark.setVisibility(View.GONE);
                    } else {
                        imAlderexLogo.setVisibility(View.GONE);
                        imFocusMark.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (peerConnectionClient == null) {
                        lnHelpText.setVisibility(View.VISIBLE);
                        lnLocked.setVisibility(View.GONE);
                    } else {
                        lnHelpText.setVisibility(View.GONE);
                        imFocusMark.setVisibility(View.VISIBLE);
                        imAlderexLogo.setVisibility(View.GONE);
                        lnLocked.setVisibility(View.GONE);
                    }
                }
            }
            if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
                showCameraFromBackground();
            }
            if (intentAction.equals(Intent.ACTION_USER_PRESENT)) {
                if (peerConnectionClient == null) {
                    lnHelpText.setVisibility(View.VISIBLE);
                    lnLocked.setVisibility(View.GONE);
                } else {
                    lnHelpText.setVisibility(View.GONE);
                    imFocusMark.setVisibility(View.VISIBLE);
                    imAlderexLogo.setVisibility(View.GONE);
                    lnLocked.setVisibility(View.GONE);
                }
                showCameraFromBackground();
            }
        }
    };

    IntentFilter theScreenOffIntentFilter = new IntentFilter();
    /**
     * Camera events from the WebRTC capturer. Only freezes have an effect: they are counted, and
     * the eleventh one throws to force a restart.
     */
    CameraVideoCapturer.CameraEventsHandler cameraEventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
        @Override
        public void onCameraError(String s) {
            if (peerConnectionClient != null && iceConnected) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("cmd", "camerastats");
                    obj.put("status", s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCameraDisconnected() {
        }

        @Override
        public void onCameraFreezed(String s) {
            Log.e(TAG, "onCameraFreezed");
            eventCameraFreezedCounter++;
            if (peerConnectionClient != null && iceConnected) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("cmd", "camerastats");
                    obj.put("status", "freezed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (eventCameraFreezedCounter > 10)
                throw new RuntimeException("Need to restart app!");
        }

        @Override
        public void onCameraOpening(String s) {
        }

        @Override
        public void onFirstFrameAvailable() {
        }

        @Override
        public void onCameraClosed() {

        }
    };

    int currentOrientation = 0;
    /**
     * Maps accelerometer readings to one of four orientations and stores them in
     * currentOrientation as degrees. For example, x=0.3, y=9.7 (upright) gives 0; y=-9.5 gives
     * 180; x=9.6, y=0.5 gives 90; x=-9.6, y=0.5 gives 270. A reading that matches no branch keeps
     * the previous orientation.
     */
    SensorEventListener sensorEventListener = new SensorEventListener() {
        // Last classified orientation code, -1 until the first match; while it is -1, the rotation
        // stays 0.
        int orientation = -1;

        @Override
        public void onSensorChanged(SensorEvent event) {
            int newOrientation = orientation;
            // The first matching test wins, so upright and upside-down are checked before the
            // sideways cases.
            if (event.values[0] < 4 && event.values[1] > 4) {
                newOrientation = 0;
            } else if (event.values[0] < 6 && event.values[1] < -6) {
                newOrientation = 2;
            } else if (event.values[0] > 0 && event.values[1] < 4) {
                newOrientation = 1;
            } else if (event.values[0] < 0 && event.values[1] < 2) {
                newOrientation = 3;
            }
            int rotation = 0;
            if (newOrientation == 0) {
                rotation = 0;
            } else if (newOrientation == 2) {
                rotation = 180;
            } else if (newOrientation == 3) {
                rotation = 270;
            } else if (newOrientation == 1) {
                rotation = 90;
            }
            currentOrientation = rotation;
            // The orientation is persisted and the UI re-rotated only on a change, so steady
            // readings cause no writes.
            if (orientation != newOrientation) {
                orientation = newOrientation;
                //Changed, we need to store last rotation
                SharedPreferences.Editor editor = Global.sharedPref.edit();
                editor.putInt("last_orientation", currentOrientation);
                editor.commit();
                //check setting auto-rotation enable
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    // The UI follows the device only when system auto-rotate is on; the stored
                    // orientation is updated either way.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imFocusMark.setRotation(currentOrientation);
                            imAlderexLogo.setRotation(currentOrientation);
                            lnHelpText.setRotation(currentOrientation);
                            lnHelpText.forceLayout();
                            updateLayoutLocked(currentOrientation);
                        }
                    });
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }
    };

    /**
     * Reset by any touch on the root view. It is static, like connectionState, so it is shared
     * across activity instances in the process.
     */
    static int deviceMoveCounter = 0;

    /**
     * Stream state machine: CLOSED and ERROR accept a new room, OPENING waits for the room id and
     * signaling, READY has signaling but no viewer media, and CONNECTED has ICE. Being static, it
     * outlives a single activity instance within the process.
     */
    static ConnectionState connectionState = ConnectionState.CLOSED;

    public Camera() {

    }

    /**
     * Writes the rotated photo as a quality-100 JPEG, named by the current second, into the app's
     * DCIM folder, then hands the path to AlderexService for upload. Nothing is saved while
     * offline, and a second event within the same second finds the file present and is dropped.
     * The detection callbacks post it to the Drive handler thread.
     */
    private void saveBitmapToDrive(Bitmap btm) {
        if (!NetworkMonitor.isOnline())
            return;
        Bitmap finalBitmap = rotateBitmap(btm);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String astorDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM/Alderex";
        String pathToFile = astorDir + "/" + timeStamp + ".jpg";
        final File file = new File(pathToFile);
        if (file.exists()) return;
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            Intent svc = new Intent(Camera.this, AlderexService.class);
            svc.putExtra("folderid", driveFolderID);
            svc.putExtra("filepath", pathToFile);
            this.startService(svc);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the motion and sound prefs into cameraStat bits and starts or stops the sound meter
     * to match. The meter is not started while the sound HOLD bit is set, so a stream keeps the
     * microphone until disconnect restarts detection.
     */
    private void updateMotionAndSoundStats() {
        try {
            int motionDetection = deviceInfo.getInt("pref_motion_detection");
            if (motionDetection == 0) {
                cameraStat &= ~CAMERA_STAT_MOTION_DETECTON;
            } else {
                cameraStat |= CAMERA_STAT_MOTION_DETECTON;
            }
            int soundDetect = deviceInfo.getInt("pref_sound_detection");
            if (soundDetect == 0) {
                cameraStat &= ~CAMERA_STAT_SOUND_DETECTON;
                stopSoundDetection();
            } else {
                cameraStat |= CAMERA_STAT_SOUND_DETECTON;
                //check to start
                if ((cameraStat & CAMERA_STAT_SOUND_DETECTON_HOLD) == 0)
                    startSoundDetection();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the photo upright for the current orientation. Orientation 0 rotates by 90 for the
     * back camera and 270 for the front; 180 gives 270, or 90 for the front; 90 gives 0 and 270
     * gives 180 for either camera.
     */
    private Bitmap rotateBitmap(Bitmap bitmap) {
        int rotate = 0;
        if (currentOrientation == 0 || currentOrientation == 180) {
            rotate = currentOrientation + 90;
            if (currentCamera)
                rotate += 180;
        } else {
            rotate = currentOrientation - 90;
        }
        rotate = rotate % 360;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Called by StreamRecorder when a file is complete; the upload service is started from the
     * main thread with the path and the current Drive folder.
     */
    @Override
    public void onRecordFinshed(final String path) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent svc = new Intent(Camera.this, AlderexService.class);
                svc.putExtra("folderid", driveFolderID);
                svc.putExtra("filepath", path);
                startService(svc);
            }
        });
    }

    /**
     * When the WebRTC monitor reports no connection, re-enables the saved network matching
     * wifiSSID, then updates isNetworkAvailable from the new type.
     */
    @Override
    public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
        if (connectionType == NetworkMonitorAutoDetect.ConnectionType.CONNECTION_NONE) {
            WifiManager currentWifiManage = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> availableWifi = currentWifiManage.getConfiguredNetworks();
            for (WifiConfiguration wifi : availableWifi) {
                if (wifi.SSID.equals(wifiSSID)) {
                    boolean bjoin = currentWifiManage.enableNetwork(wifi.networkId, true);
                    Log.e(TAG, "Finish join wifi " + bjoin);
                    Crashlytics.log("Finish join wifi " + bjoin);
                    break;
                }
            }
        }
        Log.e(TAG, "onConnectionTypeChanged " + isNetworkAvailable);
        isNetworkAvailable = connectionType != NetworkMonitorAutoDetect.ConnectionType.CONNECTION_NONE;
    }

    /**
     * Audio chunks from LocalAudioRecorder are appended to the recording; startRecording creates
     * streamRecorder's file before starting the audio recorder that calls this.
     */
    @Override
    public void onRecordDataReceived(byte[] an, int offset, int length) {
        streamRecorder.appendAudio(Arrays.copyOfRange(an, offset, length));
    }

    // Activity interfaces
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up globals, the Drive thread, the watchdog alarm, UI handlers, the siren sounds and
        // the ongoing notification. Anything that needs device settings waits for the sign-in path
        // that starts in onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Installed first so every later throw, including the deliberate restart throws, reaches
        // AlderexExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new AlderexExceptionHandler(this));
        // Blocks the main thread in 100 ms steps until a user is signed in; the later
        // getCurrentUser() calls rely on this loop having ended.
        while (FirebaseAuth.getInstance().getCurrentUser()==null){
            try{
                Thread.sleep(100);
            }catch (InterruptedException e){}
        }
        if (Global.sharedPref == null)
            Global.sharedPref = getApplicationContext().getSharedPreferences("appdata", Context.MODE_PRIVATE);
        // The stored type lasts only until this method sets Global.type to 2 further down.
        Global.type = Global.sharedPref.getInt("type", 0);
        Global.appContext = getApplicationContext();
        Global.imei = AppRTCUtils.getDeviceID(getApplicationContext());
        Global.name = Global.sharedPref.getString("name", AppRTCUtils.getDeviceName());
        // Restores the last orientation so the overlays start rotated before the sensor reports.
        currentOrientation = Global.sharedPref.getInt("last_orientation", 0);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(Camera.this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Get new Instance ID token
                        Global.token = instanceIdResult.getToken();
                    }
                });

        appFont = ResourcesCompat.getFont(this, R.font.asap_regular);
        mainThreadHandler = new Handler(getMainLooper());
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        keyprefFps = getString(R.string.pref_fps_key);

        keyprefVideoBitrateType = getString(R.string.pref_maxvideobitrate_key);
        keyprefVideoBitrateValue = getString(R.string.pref_maxvideobitratevalue_key);

        keyprefAudioBitrateType = getString(R.string.pref_startaudiobitrate_key);
        keyprefAudioBitrateValue = getString(R.string.pref_startaudiobitratevalue_key);

        iceConnected = false;
        signalingParameters = null;
        isLightOn = false;
        Global.expectExit = false;
        // Minimum-priority looper shared by photo capture, image decoding and evidence saving.
        ggDriveHThread = new HandlerThread("GoogleDrive");
        ggDriveHThread.setPriority(Thread.MIN_PRIORITY);
        ggDriveHThread.start();
        ggDriveHandle = new Handler(ggDriveHThread.getLooper());
        try {
            // Writing WIFI_SLEEP_POLICY can throw when the app may not change system settings;
            // such a failure is only logged.
            Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers this activity for connection-type changes and records the current online
        // state.
        NetworkMonitor.getInstance();
        NetworkMonitor.getInstance().addObserver(this);
        isNetworkAvailable = NetworkMonitor.isOnline();

        // Clear-task flags make the watchdog relaunch start a fresh task at the splash screen.
        Intent restartIntent = new Intent(this, ActivitySplash.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        restartPendingIntent =
                PendingIntent.getActivity(AlderexApplication.getIntance().getBaseContext(), 0, restartIntent, restartIntent.getFlags());

        // First arming of the watchdog, one minute out; timerRunnable keeps pushing it forward
        // once it runs.
        Calendar calendar = Calendar.getInstance();
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000 * 60);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartPendingIntent);
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), restartPendingIntent);
        }

        File alderexFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM/Alderex");
        if (!alderexFile.exists())
            alderexFile.mkdir();
        // Create UI controls.
        imFocusMark = (ImageView) findViewById(R.id.im_focus_mark);
        imAlderexLogo = (ImageView) findViewById(R.id.im_alderex_logo);
        lnHelpText = (LinearLayout) findViewById(R.id.ln_help_text);
        lnLocked = (LinearLayout) findViewById(R.id.ln_locked);
        lnBlurLayer = (LinearLayout) findViewById(R.id.ln_blur_layer);
        supportRecording = AppRTCUtils.checkSupportRecording();
        userid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        imei = AppRTCUtils.getDeviceID(getApplicationContext());
        email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        Global.type = 2;
        driveFolderID = Global.sharedPref.getString(Global.infoKeyDeviceGGDriveFolderID, null);
        // Any touch resets deviceMoveCounter and consumes the event.
        View.OnTouchListener screenTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                deviceMoveCounter = 0;
                return true;
            }
        };
        this.findViewById(R.id.rootView).setOnTouchListener(screenTouchListener);

        sharedTextureView = (TextureView) findViewById(R.id.textureview);
        rlVideoViewParent = (RelativeLayout) findViewById(R.id.video_view_parent);
        btnLogout = (Button) findViewById(R.id.btn_logout);
        // Logout happens only after confirmation; logoutAccount ends by throwing so that the crash
        // handler restarts the app.
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Camera.this, R.style.SharingDialogTheme);
                builder.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_confirm_logout_message)));
                builder.setTitle(SystemUtils.typeface(appFont, getString(R.string.dialog_confirm_logout_title)));
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutAccount();
                    }
                });
                builder.create().show();
            }
        });
        Global.camera = this;
        // Detection thresholds, editable through the btnSwap dialog and saved to prefs. The
        // defaults are 3 500 000 for the motion difference and 5000 for the sound amplitude.
        motionParam = Global.sharedPref.getInt("motion_param", 3500000);
        soundParam = Global.sharedPref.getInt("sound_param", 5000);
        // The button opens a dialog that edits both thresholds at once.
        ImageButton btnSwap = (ImageButton) findViewById(R.id.btnSwap);
        btnSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(Camera.this, R.style.SharingDialogTheme);
                View viewInflated = getLayoutInflater().inflate(R.layout.layout_camera_detection_config, null);
                final EditText motion = (EditText) viewInflated.findViewById(R.id.txt_motion);
                motion.setTypeface(appFont);
                final EditText sound = (EditText) viewInflated.findViewById(R.id.txt_sound);
                sound.setTypeface(appFont);
                motion.setText("" + motionParam);
                sound.setText("" + soundParam);
                builder2.setView(viewInflated);
                builder2.setTitle(SystemUtils.typeface(appFont, "Config detection sensitive"));
                builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final int newMotionParam, newSoundParam;
                        try {
                            newMotionParam = Integer.parseInt(motion.getText().toString());
                            newSoundParam = Integer.parseInt(sound.getText().toString());
                        } catch (NumberFormatException e) {
                            // An empty or non-numeric field leaves both thresholds as they were.
                            return;
                        }
                        motionParam = newMotionParam;
                        soundParam = newSoundParam;
                        SharedPreferences.Editor editor = Global.sharedPref.edit();
                        editor.putInt("motion_param", motionParam);
                        editor.putInt("sound_param", soundParam);
                        editor.commit();
                    }
                });
                builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder2.create().show();
            }
        });
        // Screen-on, screen-off and unlock broadcasts drive screenOnOffReceiver.
        theScreenOffIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        theScreenOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theScreenOffIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenOnOffReceiver, theScreenOffIntentFilter);
        // Models whose lowercase name equals one of two maker prefixes joined with an entry of
        // Global.SpecDeviceList get a 640x480 HD stream instead of 1280x720.
        String deviceName = SystemUtils.getDeviceModel();
        boolean found = false;
        String[] deviceMarkets = new String[]{"ARCHOS", "WIKO"};
        for (String deviceMarket : deviceMarkets) {
            for (String deviceModel : Global.SpecDeviceList) {
                if ((deviceMarket + " " + deviceModel).toLowerCase().equals(deviceName)) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            videoHDWidth = 640;
            videoHDHeight = 480;
        }
        // The previous notification volume is kept in originMusicStreamVolume before it is raised;
        // any failure here is ignored.
        try {
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            originMusicStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            // Set the notification volume to max.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
        } catch (Exception ex) {
        }
        //create soundpool
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and later build the pool from sonification attributes; older versions use the
            // notification stream with three voices.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();

        } else
            soundPool = new SoundPool(3, AudioManager.STREAM_NOTIFICATION, 0);
        // currentSoundPos later picks one of these three ids to loop as the siren.
        soundIDs[0] = soundPool.load(getApplicationContext(), R.raw.alarm_1, 1);
        soundIDs[1] = soundPool.load(getApplicationContext(), R.raw.alarm_2, 2);
        soundIDs[2] = soundPool.load(getApplicationContext(), R.raw.alarm_3, 3);
        soundMeter = new SoundMeter();

        // keepSynced keeps a local copy of the whole user node in sync for the listeners attached
        // below and in prepareAllRequiredVariable.
        refDeviceData = FirebaseDatabase.getInstance().getReference("Users").child(userid);
        refDeviceData.keepSynced(true);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(Camera.this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Get new Instance ID token
                        Global.token = instanceIdResult.getToken();
                        Global.roomToken = Global.token;
                        refDeviceData.child("devices").child(imei).child("token").setValue(Global.token);
                    }
                });
        // Silent, minimum-priority, ongoing notification that stays up while the camera runs.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getBaseContext(), "com.alderex.android.notifications")
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_baseline_cctv_camera)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_2019))
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.LayoutTwoHighLightButton))
                        .setSound(null).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).setVibrate(null)
                        .setContentTitle(getString(R.string.notif_camera_title))
                        .setContentText(getString(R.string.notif_camera_message));
        NotificationManager notificationManager
                = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification newNotification = builder.build();
        // The ongoing flag is also set directly on the built notification.
        newNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(RUNNING_NOTIF_ID, newNotification);
        //end build notification
    }

    /**
     * One-time setup once device settings exist. It attaches listeners for the master token, Drive
     * folder, feature checker, config updates, arming and streaming commands, then parses the
     * motion region, takes the wake and Wi-Fi locks, registers the battery receiver, replays a
     * saved command and starts the timer loop. deviceInfo has to be set first, which
     * initAllServices and syncConfigurationData ensure.
     */
    private void prepareAllRequiredVariable() {
        //Renew Token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Get new Instance ID token
                        Global.token = instanceIdResult.getToken();
                        Global.roomToken = Global.token;
                        refDeviceData.child("devices").child(imei).child("token").setValue(Global.token);
                    }
                });
        // The master device's token; status, error and fullroom messages go to it.
        refDeviceData.child("token").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    masterToken = dataSnapshot.getValue(String.class);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // An absent folder id sends uploads to "root".
        refDeviceData.child("drive_folder_id").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    driveFolderID = dataSnapshot.getValue(String.class);
                } else
                    driveFolderID = "root";
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // A missing checker value turns off the gated features both locally and in the database:
        // labelling-based motion detection (values above 3) drops to 0, and auto-record and HD
        // become "false".
        refDeviceData.child("checker").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Global.checker = dataSnapshot.getValue(String.class);
                } else
                    Global.checker = null;
                // Without a checker, the limited features are turned off
                if (Global.checker == null) {
                    try {
                        if (deviceInfo != null) {
                            if (deviceInfo.has("pref_motion_detection") && deviceInfo.getInt("pref_motion_detection") > 3) {
                                refDeviceData.child("devices").child(imei).child("pref_motion_detection").setValue("0");
                                deviceInfo.put("pref_motion_detection", "0");
                            }
                            deviceInfo.put("pref_auto_record", "false");
                            deviceInfo.put("pref_hd_quality", "false");
                        }
                        refDeviceData.child("devices").child(imei).child("pref_auto_record").setValue("false");
                        refDeviceData.child("devices").child(imei).child("pref_hd_quality").setValue("false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Then records blank entries for the three changed keys in the user-level
                    // pref_need_update JSON. In every branch this device's entry ends up as
                    // exactly those three blank keys, and other devices' entries are kept.
                    refDeviceData.child("pref_need_update").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                JSONObject deviceUpdateInfo = new JSONObject();
                                deviceUpdateInfo.put("pref_motion_detection", "");
                                deviceUpdateInfo.put("pref_auto_record", "");
                                deviceUpdateInfo.put("pref_hd_quality", "");
                                JSONObject updateConfigObject = new JSONObject(dataSnapshot.getValue(String.class));
                                if (updateConfigObject.has("devices")) {
                                    if (updateConfigObject.getJSONObject("devices").has(imei)) {
                                        JSONObject obj = updateConfigObject.getJSONObject("devices").getJSONObject(imei);
                                        obj.put("pref_motion_detection", "");
                                        obj.put("pref_auto_record", "");
                                        obj.put("pref_hd_quality", "");
                                        updateConfigObject.getJSONObject("devices").put(imei, deviceUpdateInfo);
                                    } else {
                                        updateConfigObject.getJSONObject("devices").put(imei, deviceUpdateInfo);
                                    }
                                } else {
                                    JSONObject obj = new JSONObject();
                                    obj.put(imei, deviceUpdateInfo);
                                    updateConfigObject.put("devices", obj);
                                }

                                refDeviceData.child("pref_need_update").setValue(updateConfigObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // A true flag triggers a full resync, which writes false back. That write fires this
        // listener again, and with false it only sets checkToAutoLogout. Once the flag has
        // existed, its removal means the device was removed, and the app logs out.
        refDeviceData.child("devices").child(imei).child("pref_need_update").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    boolean needUpdateConfigure = dataSnapshot.getValue(boolean.class);
                    if (needUpdateConfigure)
                        syncConfigurationData();
                    checkToAutoLogout = true;
                } else if (checkToAutoLogout)
                    logoutAccount();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Arming switch. Disarming stops a recording stream, the sound meter and the siren; arming
        // reapplies the detection prefs.
        refDeviceData.child("devices").child(imei).child("pref_secure_home").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    secureStat = dataSnapshot.getValue().toString().equals("1");
                    if (!secureStat) {
                        if (streamRecorder != null && streamRecorder.recording)
                            disconnect();
                        stopSoundDetection();
                        stopAlarmSound();
                    } else {
                        updateMotionAndSoundStats();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Remote command slot for this device. openroom and forceroom open a stream, forceroom
        // without a user. switchcamera flips the camera of an open stream, checkstatus replies to
        // the given token, and wakeup reacquires the locks. closeroom and any other value do
        // nothing here.
        refDeviceData.child("devices").child(imei).child("pref_streaming_command").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String command = dataSnapshot.child("cmd").getValue(String.class);
                    boolean needClear;
                    switch (command) {
                        case "openroom":
                            needClear = true;
                            connectToRoom(dataSnapshot.child("token").getValue(String.class), dataSnapshot.child("user").getValue(String.class));
                            break;
                        case "forceroom":
                            needClear = true;
                            connectToRoom(dataSnapshot.child("token").getValue(String.class), null);
                            break;
                        case "closeroom":
                            needClear = false;
                            break;
                        case "switchcamera":
                            // Only an open stream has a camera to switch.
                            if (peerConnectionClient != null)
                                peerConnectionClient.switchCamera();
                            needClear = true;
                            break;
                        // Replies to the asking token with this device's current token in a status
                        // message.
                        case "checkstatus": {
                            try {
                                String token = dataSnapshot.child("token").getValue(String.class);
                                JSONObject obj = new JSONObject();
                                obj.put("cmd", "status");
                                obj.put("token", Global.token);
                                AppRTCUtils.SendCommandMessage(token, obj, new AsyncHttpURLConnection.AsyncHttpEvents() {
                                    @Override
                                    public void onHttpError(String errorMessage) {
                                    }

                                    @Override
                                    public void onHttpComplete(String response) {
                                    }
                                });
                                needClear = true;
                            } catch (JSONException e) {
                                needClear = true;
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "wakeup":
                            needClear = true;
                            wakeupDevice();
                            break;
                        default:
                            needClear = false;
                            break;
                    }

                    // Handled commands are cleared by writing null, which fires the listener again
                    // with no data and is ignored by the exists() check. Unhandled ones, including
                    // the joinroom, fullroom, rejectroom and errorroom replies this class writes
                    // into the same node, stay in place.
                    if (needClear) {
                        //Clear request
                        refDeviceData.child("devices").child(imei).child("pref_streaming_command").setValue(null);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Region strings are split on "x": "240x160" gives 240 by 160, and a string without "x"
        // falls back to the full 480x320 frame at 0,0. A JSON error resets the region to that
        // default.
        try {
            currentSoundPos = deviceInfo.getInt("pref_siren_alarm");
            String mSize[] = deviceInfo.getString("motionsize").split("x");
            if (mSize.length > 1) {
                motionSizeW = Integer.parseInt(mSize[0]);
                motionSizeH = Integer.parseInt(mSize[1]);
            } else {
                motionSizeW = 480;
                motionSizeH = 320;
            }
            mSize = deviceInfo.getString("motionpos").split("x");
            if (mSize.length > 1) {
                motionPosX = Integer.parseInt(mSize[0]);
                motionPosY = Integer.parseInt(mSize[1]);
            } else {
                motionPosX = 0;
                motionPosY = 0;
            }
            // Only "out" selects outside-the-region mode; any other value counts the inside.
            if (deviceInfo.getString("motiontype").equals("out")) {
                motionType = 1;
            } else {
                motionType = 0;
            }
        } catch (JSONException e) {
            motionPosX = 0;
            motionPosY = 0;
            motionSizeW = 480;
            motionSizeH = 320;
            e.printStackTrace();
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock and a high-performance Wi-Fi lock keep the CPU and network up with
        // the screen off; onDestroy releases them.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alderex:AlderexWakelockTag");
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AlderexWifiLockTAG");
        // Remembers the current network for the reconnect logic in the timer and in
        // onConnectionTypeChanged.
        wifiSSID = wm.getConnectionInfo().getSSID();
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state
        // straight away.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        wakeLock.acquire();
        wifiLock.acquire();
        alreadyInitService = true;

        imFocusMark.setRotation(currentOrientation);
        imAlderexLogo.setRotation(currentOrientation);
        lnHelpText.setRotation(currentOrientation);
        // A command saved in the lastcmd prefs is cleared first, so it is replayed at most once,
        // 1.5 s later: openroom with its user, anything else as a forced room.
        SharedPreferences lastCMDPref = getApplicationContext().getSharedPreferences("lastcmd", Context.MODE_PRIVATE);
        if (lastCMDPref.contains("cmd")) {
            try {
                final JSONObject object = new JSONObject(lastCMDPref.getString("cmd", "{}"));
                Log.e(TAG, object.toString());
                //Clear
                SharedPreferences.Editor prefUpdater = lastCMDPref.edit();
                prefUpdater.clear();
                prefUpdater.commit();
                if (object.has("cmd")) {
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (object.get("cmd").equals("openroom"))
                                    connectToRoom(object.getString("token"), object.getString("user"));
                                else
                                    connectToRoom(object.getString("token"), null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1500);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Three seconds in, the device announces itself to the master with a status message
        // carrying its token.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", "status");
                    obj.put("token", Global.token);
                    AppRTCUtils.SendCommandMessage(masterToken, obj, new AsyncHttpURLConnection.AsyncHttpEvents() {
                        @Override
                        public void onHttpError(String errorMessage) {

                        }

                        @Override
                        public void onHttpComplete(String response) {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 3 * 1000);
        // Starts the loop three seconds from now and then every second; the null check keeps a
        // repeat call from adding a second schedule.
        if (executorService == null) {
            executorService = new AlderexScheduledThreadPoolExecutor(1, new AlderexThreadFactory(Camera.this));
            executorService.scheduleAtFixedRate(timerRunnable, 3, 1, TimeUnit.SECONDS);
        }
        // On API 23 and later, if the app is still subject to battery optimization, a dialog sends
        // the user to the exemption screen with request code 10020, and onActivityResult checks
        // the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Ask the user to remove the battery optimization
            if (!powerManager.isIgnoringBatteryOptimizations("com.alderex.android")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Camera.this, R.style.SharingDialogTheme);
                builder.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_message_battery_optimize)));
                builder.setTitle(SystemUtils.typeface(appFont, getString(R.string.dialog_title_battery_optimize)));
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            @SuppressLint("BatteryLife") Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:com.alderex.android"));
                            // Set before leaving so onUserLeaveHint does not close the app while
                            // the settings screen is open.
                            showingOptimizeDialog = true;
                            startActivityForResult(intent, 10020);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.create().show();
            }
        }
        Log.e(TAG, "Finish init all services");
    }

    /**
     * Reads this device's node once, copies its settings into deviceInfo as strings, re-parses the
     * motion region and caches the JSON under "data". The completion step clears pref_need_update,
     * runs first-time setup if needed and reapplies the detection state. A missing field throws a
     * NullPointerException, which logs the device out and leaves the task unfinished, so that step
     * never runs.
     */
    private void syncConfigurationData() {
        List<Task<?>> tasks = new ArrayList<>();
        final TaskCompletionSource<Void> currentDeviceInfo = new TaskCompletionSource<>();
        tasks.add(currentDeviceInfo.getTask());
        refDeviceData.child("devices").child(imei).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    deviceInfo.put("name", dataSnapshot.child("name").getValue().toString());
                    deviceInfo.put("pref_notification", dataSnapshot.child("pref_notification").getValue().toString());
                    deviceInfo.put("pref_hd_quality", dataSnapshot.child("pref_hd_quality").getValue().toString());
                    deviceInfo.put("pref_motion_detection", dataSnapshot.child("pref_motion_detection").getValue().toString());
                    deviceInfo.put("pref_sound_detection", dataSnapshot.child("pref_sound_detection").getValue().toString());
                    deviceInfo.put("pref_siren_alarm", dataSnapshot.child("pref_siren_alarm").getValue().toString());
                    deviceInfo.put("pref_auto_siren_alarm", dataSnapshot.child("pref_auto_siren_alarm").getValue().toString());
                    currentSoundPos = deviceInfo.getInt("pref_siren_alarm");
                    // These use getValue(String.class), so the stored values have to be strings;
                    // the fields above accept any type through toString().
                    deviceInfo.put("pref_auto_record", dataSnapshot.child("pref_auto_record").getValue(String.class));
                    deviceInfo.put("pref_storage_place", dataSnapshot.child("pref_storage_place").getValue(String.class));
                    deviceInfo.put("motionsize", dataSnapshot.child("motionsize").getValue(String.class));
                    String mSize[] = dataSnapshot.child("motionsize").getValue(String.class).split("x");
                    if (mSize.length > 1) {
                        motionSizeW = Integer.parseInt(mSize[0]);
                        motionSizeH = Integer.parseInt(mSize[1]);
                    } else {
                        motionSizeW = 480;
                        motionSizeH = 320;
                    }
                    deviceInfo.put("motionpos", dataSnapshot.child("motionpos").getValue(String.class));
                    mSize = dataSnapshot.child("motionpos").getValue(String.class).split("x");
                    if (mSize.length > 1) {
                        motionPosX = Integer.parseInt(mSize[0]);
                        motionPosY = Integer.parseInt(mSize[1]);
                    } else {
                        motionPosX = 0;
                        motionPosY = 0;
                    }
                    deviceInfo.put("motiontype", dataSnapshot.child("motiontype").getValue(String.class));
                    if (dataSnapshot.child("motiontype").getValue(String.class).equals("out")) {
                        motionType = 1;
                    } else {
                        motionType = 0;
                    }

                    SharedPreferences.Editor editor = Global.sharedPref.edit();
                    editor.putString("data", deviceInfo.toString());
                    editor.commit();
                    currentDeviceInfo.setResult(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    currentDeviceInfo.setException(e);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    logoutAccount();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                currentDeviceInfo.setException(databaseError.toException());
            }
        });
        // whenAll completes after a failure too, so the flag is cleared and setup proceeds even
        // after a read error or cancellation.
        Tasks.whenAll(tasks).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                FirebaseDatabase.getInstance().getReference("Users").child(userid).child("devices").child(imei).child("pref_need_update").setValue(false);
                if (!alreadyInitService)
                    prepareAllRequiredVariable();
                updateMotionAndSoundStats();
            }
        });
    }

    /**
     * Entry point after sign-in. With settings cached under "data", it parses them and starts
     * setup at once; otherwise syncConfigurationData fetches them first and starts setup when it
     * completes. A malformed cache is logged and nothing further starts.
     */
    private void initAllServices() {
        Log.e(TAG, "try to initAllServices");
        deviceInfo = new JSONObject();
        if (Global.sharedPref.contains("data")) {
            try {
                deviceInfo = new JSONObject(Global.sharedPref.getString("data", "{}"));
                if (!alreadyInitService) {
                    //Renew Token
                    prepareAllRequiredVariable();
                }
                updateMotionAndSoundStats();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            syncConfigurationData();
        }
    }

    /**
     * Stops a still capture in progress and releases the camera it holds; it does nothing unless
     * takingPhoto is set.
     */
    private void stopWorkingCamera() {
        if (takingPhoto) {
            //Stop working capture
            if (useCamera2()) {
                if (currentCameraSession != null) {
                    try {
                        currentCameraSession.abortCaptures();
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    currentCameraSession.close();
                    currentCameraSession = null;
                }
            } else {
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
            }
            takingPhoto = false;
        }

    }

    /**
     * Starts the sound meter unless it is already running; a start failure is only logged and
     * leaves detection off.
     */
    private void startSoundDetection() {
        try {
            if (!soundMeter.isRunning())
                soundMeter.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the meter only if it runs; stop() also releases the underlying recorder.
     */
    private void stopSoundDetection() {
        if (soundMeter.isRunning())
            soundMeter.stop();
    }

    /**
     * 44100 Hz mono audio starts before video. The file is "<yyyyMMdd_HHmmss>.mp4" in DCIM/Alderex.
     * Nothing happens when recording is not supported.
     */
    private void startRecording() {
        Log.e(TAG, "startRecording");
        if (supportRecording) {
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String astorDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM/Alderex";
                String pathToFile = astorDir + "/" + timeStamp + ".mp4";
                localAudioRecorder = new LocalAudioRecorder(getApplicationContext());
                LocalAudioRecorder.dataReceiveCallback = this;
                localAudioRecorder.initRecording(44100, 1);
                localAudioRecorder.startRecording();
                streamRecorder.startRecord(pathToFile, videoWidth, videoHeight);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the video file, and once StreamRecorder signals completion, stops and drops the audio
     * recorder on the UI thread.
     */
    private void stopRecording() {
        Log.e(TAG, "stopRecording");
        streamRecorder.stopRecord(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localAudioRecorder != null)
                            localAudioRecorder.stopRecording();
                        localAudioRecorder = null;
                    }
                });
            }
        });
    }

    /**
     * Removes this device from the user node and leaves a placeholder for it in the user-level
     * pending-update JSON. It then clears local prefs, signs out of Firebase and Google, cancels
     * the ongoing notification and throws. A cancelled read still completes the wait with "bad",
     * so logout goes ahead.
     */
    private void logoutAccount() {
        refDeviceData.child("devices").child(imei).setValue(null);
        final List<Task<?>> tasks = new ArrayList<>();
        final TaskCompletionSource<String> deviceRemoved = new TaskCompletionSource<>();
        tasks.add(deviceRemoved.getTask());
        refDeviceData.child("pref_need_update").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    JSONObject updateConfigObject = new JSONObject(dataSnapshot.getValue(String.class));
                    if (updateConfigObject.has("devices")) {
                        if (!updateConfigObject.getJSONObject("devices").has(imei)) {
                            updateConfigObject.getJSONObject("devices").put(imei, "{\"name\":\"\"}");
                        }
                    } else {
                        updateConfigObject.put("devices", new JSONObject("{\"" + imei + "\":{\"name\":\"\"}}"));
                    }
                    final TaskCompletionSource<String> updateSaved = new TaskCompletionSource<>();
                    tasks.add(updateSaved.getTask());
                    refDeviceData.child("pref_need_update").setValue(updateConfigObject.toString())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    updateSaved.setResult("good");
                                    // whenAll below holds only this task, so it ends once the
                                    // update is saved.
                                    deviceRemoved.setResult("good");
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                    deviceRemoved.setResult("good");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                deviceRemoved.setResult("bad");
            }
        });
        Tasks.whenAll(tasks).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                SharedPreferences.Editor editor = Global.sharedPref.edit();
                editor.clear();
                editor.commit();
                FirebaseAuth.getInstance().signOut();
                GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail().requestProfile().build();
                GoogleSignIn.getClient(Camera.this, signInOptions).signOut()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> signOutTask) {
                                NotificationManager manager =
                                        (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.cancel(RUNNING_NOTIF_ID);
                                // The crash handler restarts the app
                                throw new RuntimeException("Reset Alderex when logout");
                            }
                        });
            }
        });
    }

    /**
     * Brings this app's task whose base activity is Camera to the front; on API 20 and below it
     * does nothing.
     */
    private void showCameraFromBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                if (taskInfo == null || !taskInfo.baseIntent.getComponent().getClassName().equals("com.alderex.android.Camera"))
                    continue;
                task.moveToFront();
            }
        }
    }

    /**
     * Places the locked badge by rotation: 0 top-right, 90 bottom-right, 180 bottom-left and 270
     * top-left. For 90 and 270 the margins are computed from the badge's current width and height,
     * which are 0 before its first layout.
     */
    private void updateLayoutLocked(int rotation) {
        lnLocked.setRotation(rotation);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if ((rotation == 0)) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.rightMargin = SystemUtils.convertDpToPixel(24);
            params.topMargin = SystemUtils.convertDpToPixel(22);
        }
        if ((rotation == 90)) {
            int xJumps = SystemUtils.convertDpToPixel(24) - (lnLocked.getWidth() / 2) + SystemUtils.convertDpToPixel(24) - (lnLocked.getHeight() / 2);
            int yJumps = SystemUtils.convertDpToPixel(24) + (lnLocked.getHeight() / 2);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.rightMargin = SystemUtils.convertDpToPixel(xJumps);
            params.bottomMargin = SystemUtils.convertDpToPixel(yJumps);
        }
        if ((rotation == 180)) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.leftMargin = SystemUtils.convertDpToPixel(24);
            params.bottomMargin = SystemUtils.convertDpToPixel(22);
        }
        if ((rotation == 270)) {
            int xJumps = SystemUtils.convertDpToPixel(24) - (lnLocked.getWidth() / 2) + SystemUtils.convertDpToPixel(24) - (lnLocked.getHeight() / 2);
            int yJumps = SystemUtils.convertDpToPixel(24) + (lnLocked.getHeight() / 2);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.leftMargin = SystemUtils.convertDpToPixel(xJumps);
            params.topMargin = SystemUtils.convertDpToPixel(yJumps);
        }
        lnLocked.setLayoutParams(params);
        lnLocked.forceLayout();
    }

    /**
     * Called by the wakeup command to take the wake and Wi-Fi locks again.
     */
    public void wakeupDevice() {
        wakeLock.acquire();
        wifiLock.acquire();
    }

    /**
     * Stores epoch milliseconds; the GMT calendar does not change that value.
     */
    private void updateOnlineTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        refDeviceData.child("devices").child(imei).child("pref_last_online_time").setValue(Long.valueOf(cal.getTimeInMillis()));
    }

    /**
     * Runs a bundled TensorFlow Lite model over a 416x416 copy of the image and logs, for each
     * output cell and box, the best class and its score. The 13x13 output cells hold 125 values
     * each, read as 5 boxes of 25: index 4 is the box confidence and 5 to 24 are 20 class scores.
     * Results are only logged.
     */
    private void scanObjectWithAI(final Bitmap theFinalBitmap) throws FirebaseMLException {
        FirebaseLocalModel localModel = new FirebaseLocalModel.Builder("yolo_local_model")
                .setAssetFilePath("tiny_yolo_voc.tflite")
                .build();
        FirebaseModelManager.getInstance().registerLocalModel(localModel);
        FirebaseModelOptions options =
                new FirebaseModelOptions.Builder()
                        .setLocalModelName("yolo_local_model")
                        .build();
        FirebaseModelInterpreter interpreter = FirebaseModelInterpreter.getInstance(
                options);
        FirebaseModelInputOutputOptions inputOutputOptions =
                new FirebaseModelInputOutputOptions.Builder()
                        .setInputFormat(0, FirebaseModelDataType.FLOAT32,
                                new int[]{1, 416, 416, 3})
                        .setOutputFormat(0, FirebaseModelDataType.FLOAT32,
                                new int[]{1, 13, 13, 125})
                        .build();
        Bitmap bitmap = Bitmap.createScaledBitmap(theFinalBitmap, 416, 416, true);
        int batchNum = 0;
        // The input tensor is filled indexed by x, then y, with channel values from the scaled
        // bitmap.
        float[][][][] input = new float[1][416][416][3];
        for (int x = 0; x < 416; x++) {
            for (int y = 0; y < 416; y++) {
                int pixel = bitmap.getPixel(x, y);
                // Normalize channel values to [0.0, 1.0].
                input[batchNum][x][y][0] = Color.red(pixel) / 255.0f;
                input[batchNum][x][y][1] = Color.green(pixel) / 255.0f;
                input[batchNum][x][y][2] = Color.blue(pixel) / 255.0f;
            }
        }
        FirebaseModelInputs inputs = new FirebaseModelInputs.Builder()
                .add(input)
                .build();
        interpreter.run(inputs, inputOutputOptions)
                .addOnSuccessListener(
                        new OnSuccessListener<FirebaseModelOutputs>() {
                            @Override
                            public void onSuccess(FirebaseModelOutputs result) {
                                float[][][][] output = result.getOutput(0);
                                for (int x = 0; x < 13; x++) {
                                    for (int y = 0; y < 13; y++) {
                                        for (int c = 0; c < 5; c++) {
                                            // The logged score is sigmoid(confidence) times the
                                            // top softmax probability; a raw confidence of 0 and a
                                            // top probability of 0.6 give 0.3.
                                            float confidence = expit(output[0][x][y][c * 25 + 4]);
                                            float[] classes = new float[20];
                                            for (int i = 0; i < 20; i++) {
                                                classes[i] = output[0][y][x][5 + c * 25 + i];
                                            }
                                            softmax(classes);
                                            float maxValue = 0;
                                            int classIndex = -1;
                                            for (int i = 0; i < 20; i++) {
                                                if (classes[i] > maxValue) {
                                                    maxValue = classes[i];
                                                    classIndex = i;
                                                }
                                            }
                                            Log.e("MLKIT", "class " + classIndex + " confident " + (maxValue * confidence));
                                        }
                                    }
                                }
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                            }
                        });
    }

    /**
     * Logistic sigmoid: 0 maps to 0.5, 2 to about 0.88 and -2 to about 0.12.
     */
    private float expit(float x) {
        return (float) (1. / (1. + Math.exp(-x)));
    }

    /**
     * In-place softmax. Subtracting the maximum first keeps exp from overflowing without changing
     * the result; [1, 2, 3] becomes about [0.090, 0.245, 0.665].
     */
    private void softmax(float[] vals) {
        float max = Float.NEGATIVE_INFINITY;
        for (float val : vals) {
            max = Math.max(max, val);
        }
        float sum = 0.0f;
        for (int i = 0; i < vals.length; ++i) {
            vals[i] = (float) Math.exp(vals[i] - max);
            sum += vals[i];
        }
        for (int i = 0; i < vals.length; ++i) {
            vals[i] = vals[i] / sum;
        }
    }

    /**
     * Ignored while the keyguard is up. Otherwise the watchdog alarm is cancelled first, so the
     * exit below is not undone by a relaunch a minute later, and then the process ends.
     */
    @Override
    public void onBackPressed() {
        if (isPhoneLocked)
            return;
        super.onBackPressed();
        if (restartPendingIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmMgr.cancel(restartPendingIntent);
        }
        NotificationManager manager =
                (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(RUNNING_NOTIF_ID);
        this.finish();
        System.exit(0);
    }

    /**
     * Leaving the app closes it the same way as back, except while locked or while the folder
     * picker or battery dialog is open. The alarm is cancelled before that second check, so in
     * those cases the watchdog stays off until the loop's next 30-second re-arm.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (isPhoneLocked) {
            return;
        }
        if (restartPendingIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmMgr.cancel(restartPendingIntent);
        }
        if (selectingFolder || showingOptimizeDialog)
            return;
        NotificationManager manager =
                (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(RUNNING_NOTIF_ID);
        this.finish();
        System.exit(0);
    }

    /**
     * Sends a push unless pref_notification is false. org.json's getBoolean also accepts the
     * string "true" or "false" stored here; a missing key ends in the toast branch.
     */
    public void sendNotificationToMasterDevice(String notificationTitle, String notificationBody) {
        try {
            boolean needNotification = deviceInfo.getBoolean("pref_notification");
            if (!needNotification)
                return;
            AppRTCUtils.SendCommandNotify(notificationTitle, notificationBody, new AsyncHttpURLConnection.AsyncHttpEvents() {
                @Override
                public void onHttpError(String errorMessage) {

                }

                @Override
                public void onHttpComplete(String response) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the decoded still, already scaled to the requested width and height.
     */
    public interface TakePhotoCallback {
        void OnPhotoTaken(Bitmap btm);
    }

    /**
     * Takes one JPEG still and delivers it to callback. From API 21 it uses Camera2: a session
     * with the preview surface and an ImageReader, a repeating preview that triggers autofocus on
     * a 300x300 centre spot, the still once focus settles, then an AF cancel that closes session,
     * device and reader. Below API 21 it uses the legacy camera, with autofocus when available.
     * Failures clear takingPhoto.
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    @SuppressWarnings("static-access")
    private void takePhoto(final int width, final int height, final TakePhotoCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Log.e(TAG, "Start capture photo to check!");
                final CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                // Room for two images; acquireLatestImage keeps only the newest.
                final ImageReader imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader imageReader) {
                        Log.e(TAG, "Receive 1 image");
                        Image image = imageReader.acquireLatestImage();
                        if (image == null)
                            return;
                        // An arriving image shows the camera works, so the error count resets.
                        cameraErrorCounter = 0;

                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        buffer.rewind();
                        byte[] fc = new byte[buffer.remaining()];
                        buffer.get(fc, 0, fc.length);
                        Bitmap bm = BitmapFactory.decodeByteArray(fc, 0, fc.length);
                        image.close();
                        if (bm == null)
                            return;
                        // A device may return another size, so the bitmap is scaled to the exact
                        // request; a 640x480 result for a 480x320 request becomes 480x320 without
                        // filtering.
                        if (bm.getWidth() != width) {
                            Log.e(TAG, "Correct bitmap resolution!");
                            bm = bm.createScaledBitmap(bm, width, height, false);
                        }
                        callback.OnPhotoTaken(bm);
                        lastTimeCapturePhoto = System.currentTimeMillis();
                    }
                }, ggDriveHandle);
                // Camera ids are taken by position: 1 for the front choice, 0 otherwise.
                final String frontCameraIndex = manager.getCameraIdList()[currentCamera ? 1 : 0];
                Log.e(TAG, "Try open camera");
                // Runs after the still: it stamps the time, clears takingPhoto and cancels
                // autofocus, which ends the capture cycle.
                CameraCaptureSession.CaptureCallback imageCaptureSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                        unlockFocus(session);
                        takingPhoto = false;
                        lastTimeCapturePhoto = System.currentTimeMillis();
                        Log.e(TAG, "Capture complete with " + result.get(CaptureResult.CONTROL_AF_STATE));
                    }

                    @Override
                    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        Log.e(TAG, "onCaptureFailed1 " + failure.getReason());
                        takingPhoto = false;
                        lastTimeCapturePhoto = System.currentTimeMillis();
                        unlockFocus(session);
                    }

                    // Cancels the AF trigger with a plain preview request, then closes session,
                    // device and reader when that request completes or fails.
                    private void unlockFocus(CameraCaptureSession session) {
                        try {
                            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            builder.addTarget(sharedSurface);
                            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                                @Override
                                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                                    super.onCaptureCompleted(session, request, result);
                                    currentCameraSession.close();
                                    cameraDevice.close();
                                    imageReader.close();
                                }

                                @Override
                                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                                    super.onCaptureFailed(session, request, failure);
                                    currentCameraSession.close();
                                    cameraDevice.close();
                                    imageReader.close();
                                }
                            }, ggDriveHandle);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            takingPhoto = false;
                        }
                    }
                };
                // Repeating preview results decide the moment the still is taken; a failed preview
                // closes the session and device.
                CameraCaptureSession.CaptureCallback previewCaptureSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        Log.e(TAG, "onCaptureCompleted " + result.get(CaptureResult.CONTROL_AF_STATE));
                        super.onCaptureCompleted(session, request, result);
                        // AF states below NOT_FOCUSED_LOCKED (inactive, scanning, focused,
                        // focused-locked) start the still, while NOT_FOCUSED_LOCKED and
                        // PASSIVE_UNFOCUSED wait for a later preview frame. Stopping the repeating
                        // request first keeps preview frames from competing with the still.
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        // CONTROL_AF_STATE can be null on some devices
                        if (afState == null || afState < CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                            try {
                                CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                captureBuilder.addTarget(imageReader.getSurface());
                                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                session.stopRepeating();
                                session.abortCaptures();
                                session.capture(captureBuilder.build(), imageCaptureSessionCaptureCallback, ggDriveHandle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                takingPhoto = false;
                            }
                        }
                    }

                    @Override
                    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        Log.e(TAG, "onCaptureFailed2 " + failure.getReason());
                        currentCameraSession.close();
                        cameraDevice.close();
                        takingPhoto = false;
                    }
                };
                // On configuration it stores the session, sends one preview frame and starts the
                // focusing preview. Any failure aborts and closes the session and clears
                // takingPhoto.
                CameraCaptureSession.StateCallback captureSessionStateCallback = new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        Log.e(TAG, "success create capture session");
                        try {
                            currentCameraSession = session;
                            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            builder.addTarget(sharedSurface);
                            session.capture(builder.build(), null, ggDriveHandle);
                            CameraCharacteristics characteristics = manager.getCameraCharacteristics(frontCameraIndex);
                            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

                            // If there is no auto-focus support, turn auto-focus off
                            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                            // Autofocus is switched off when the camera lists no modes, or only
                            // OFF.
                            if (afModes.length == 0 || (afModes.length == 1 && afModes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF)) {
                                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            } else {
                                // Focus on a 300x300 area in the middle of the sensor
                                Rect firstPixelPosition = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                                int playRegionWidth = 300;
                                int playRegionHeight = 300;
                                // Example: a 4000x3000 active array gives a spot at 1850,1350 of
                                // 300x300, weighted 999 out of a maximum of 1000.
                                int firstPixelPosX = (firstPixelPosition.width() - playRegionWidth) / 2;
                                int firstPixelPosY = (firstPixelPosition.height() - playRegionHeight) / 2;
                                int focusAreaTouchWeight = 999;
                                MeteringRectangle centerSpot = new MeteringRectangle(firstPixelPosX, firstPixelPosY, playRegionWidth, playRegionHeight, focusAreaTouchWeight);
                                // The region is set only when the camera accepts at least one AF
                                // region.
                                if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >= 1) {
                                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{centerSpot});
                                }
                                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                                if (useCamera2()) {
                                    builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                                }
                            }
                            session.setRepeatingRequest(builder.build(), previewCaptureSessionCaptureCallback, ggDriveHandle);
                        } catch (Exception e) {
                            e.printStackTrace();
                            takingPhoto = false;
                            try {
                                currentCameraSession.abortCaptures();
                                currentCameraSession.close();
                            } catch (CameraAccessException e1) {
                                Crashlytics.logException(e1);
                            } catch (IllegalStateException e2) {
                                Crashlytics.logException(e2);
                            }
                            currentCameraSession = null;
                        }
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        takingPhoto = false;
                        try {
                            session.abortCaptures();
                            session.close();
                        } catch (CameraAccessException e1) {
                            Crashlytics.logException(e1);
                        } catch (IllegalStateException e2) {
                            Crashlytics.logException(e2);
                        }
                        currentCameraSession = null;
                    }
                };
                // Opening the camera starts the chain; disconnection, error or close of the device
                // each clear takingPhoto, so the loop can try again.
                manager.openCamera(frontCameraIndex, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice mCameraDevice) {

                        Log.e(TAG, "Finish open the camera");
                        cameraDevice = mCameraDevice;
                        try {
                            imageReaderCouting = 0;
                            capturingStat = 0;
                            // The shared surface is built once from the TextureView and reused by
                            // later sessions.
                            if (sharedSurface == null)
                                sharedSurface = new Surface(sharedTextureView.getSurfaceTexture());
                            Log.e(TAG, "Try create capture session ");
                            cameraDevice.createCaptureSession(Arrays.asList(sharedSurface, imageReader.getSurface()), captureSessionStateCallback, ggDriveHandle);
                        } catch (Exception e) {
                            e.printStackTrace();
                            takingPhoto = false;
                        }
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice currentCameraDevice) {
                        takingPhoto = false;
                    }

                    @Override
                    public void onError(@NonNull CameraDevice currentCameraDevice, int error) {
                        takingPhoto = false;
                    }

                    @Override
                    public void onClosed(@NonNull CameraDevice currentCameraDevice) {
                        super.onClosed(currentCameraDevice);
                        takingPhoto = false;
                    }
                }, ggDriveHandle);
            } catch (Exception ex) {
                ex.printStackTrace();
                takingPhoto = false;
            }
        } else {
            try {
                // The legacy camera is opened and configured only when no handle is kept, so later
                // photos reuse its settings.
                if (camera == null) {
                    CameraEnumerator enumerator = new Camera1Enumerator(captureToTexture());
                    int cameraId = Camera1Enumerator.getCameraIndex(enumerator.getDeviceNames()[currentCamera ? 1 : 0]);
                    camera = android.hardware.Camera.open(cameraId);
                    android.hardware.Camera.Parameters param = camera.getParameters();
                    List<android.hardware.Camera.Size> cameraSizes = param.getSupportedPictureSizes();
                    // Sizes are sorted widest first. The pick is the exact request if listed,
                    // otherwise the smallest landscape size still larger in both dimensions. For
                    // 480x320 from 1920x1080, 1280x720, 640x480 and 320x240, the start value is
                    // replaced by 1280x720 and then 640x480, and 320x240 is too small, so 640x480
                    // is used. With nothing larger, the widest size stays.
                    Collections.sort(cameraSizes, new Comparator<android.hardware.Camera.Size>() {
                        @Override
                        public int compare(android.hardware.Camera.Size size1, android.hardware.Camera.Size size2) {
                            return size2.width - size1.width;
                        }
                    });
                    //Only support higher resolution
                    int fixHeight = 0;
                    int fixWidth = 0;
                    boolean foundIdeal = false;
                    for (android.hardware.Camera.Size size : cameraSizes) {
                        if (fixWidth == 0) {
                            fixHeight = size.height;
                            fixWidth = size.width;
                        }
                        if (size.width == width && size.height == height) {
                            foundIdeal = true;
                            continue;
                        }
                        if (size.width > size.height && size.width > width && size.height > height && size.width < fixWidth && size.height <= fixHeight) {
                            fixHeight = size.height;
                            fixWidth = size.width;
                        }
                    }

                    if (foundIdeal)
                        param.setPictureSize(width, height);
                    else
                        param.setPictureSize(fixWidth, fixHeight);

                    List<android.hardware.Camera.Size> previewSizes = param.getSupportedPreviewSizes();
                    // The preview size is the first one the camera lists.
                    android.hardware.Camera.Size previewSize = previewSizes.get(0);
                    param.setPreviewSize(previewSize.width, previewSize.height);
                    param.setPictureFormat(ImageFormat.JPEG);
                    if (param.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        param.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setParameters(param);
                }
                camera.setPreviewTexture(sharedTextureView.getSurfaceTexture());
                camera.startPreview();
                // Decodes the JPEG, scales it to the request if needed, resets the error count,
                // delivers the bitmap and stamps the capture time.
                final android.hardware.Camera.PictureCallback jpegCallback = new android.hardware.Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
                        camera.stopPreview();
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                        Log.e(TAG, "Image size " + bm.getWidth() + "x" + bm.getHeight());
                        if (bm.getWidth() != width)
                            bm = bm.createScaledBitmap(bm, width, height, false);
                        cameraErrorCounter = 0;
                        callback.OnPhotoTaken(bm);
                        takingPhoto = false;
                        lastTimeCapturePhoto = System.currentTimeMillis();
                        stopWorkingCamera();
                    }
                };
                // With continuous-picture focus available, the shot waits for an autofocus pass
                // and is abandoned if focus fails; otherwise it is taken at once.
                if (camera.getParameters().getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    camera.autoFocus(new android.hardware.Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, android.hardware.Camera camera) {
                            if (success) {
                                camera.takePicture(null, null, jpegCallback);
                            } else {
                                takingPhoto = false;
                                stopWorkingCamera();
                            }

                        }
                    });
                } else {
                    camera.takePicture(null, null, jpegCallback);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure drops the handle, so the next request opens the camera again.
                camera = null;
                takingPhoto = false;
            }
        }
    }

    /**
     * Starts one detection photo unless the device is disarmed, streaming or already capturing.
     * Levels up to 3 compare a 480x320 photo with a rolling reference; higher levels take 640x480
     * and look for person labels. A detection saves the photo, notifies, may sound the siren and,
     * with auto-record on, opens a recording room.
     */
    private void requestTakePhoto(final int motionDetection) {
        if (!secureStat)
            return;
        if (peerConnectionClient != null)
            return;
        if (takingPhoto)
            return;
        takingPhoto = true;
        // Counted before the capture; each image that arrives resets it, so it measures requests
        // that produced no image.
        cameraErrorCounter++;
        TakePhotoCallback callback = new TakePhotoCallback() {
            @Override
            public void OnPhotoTaken(final Bitmap btm) {
                if (motionDetection <= 3) {
                    byte[] newBitmapBytes = AppRTCUtils.bitmapToByteArray(btm);
                    // Each photo is compared with the previous quiet one rather than a fixed
                    // background, since a quiet result becomes the new reference.
                    if (lastBitmapBytes != null) {
                        long amp = AppRTCUtils.SumDiff2Gray(lastBitmapBytes, newBitmapBytes, 480, 320, motionPosX, motionPosY, motionSizeW, motionSizeH, motionType);
                        Log.e(TAG, "Images differents " + amp);
                        try {
                            // Example: motionParam 3 500 000 at level 3 gives 1 750 000. An inside
                            // region of 240x160 is 38 400 of 153 600 pixels, a quarter, so the
                            // threshold becomes 437 500; an outside region would use the remaining
                            // three quarters.
                            float currentMotionParam = motionParam;
                            if (motionDetection == 2)
                                currentMotionParam = (float) (currentMotionParam * 0.7);
                            if (motionDetection == 3)
                                currentMotionParam = (float) (currentMotionParam * 0.5);
                            //scale param to the watched area (153600 = 480x320)
                            if (motionType == 0)
                                currentMotionParam *= (motionSizeW * motionSizeH) * 1.0f / 153600.0f;
                            else if (motionType == 1)
                                currentMotionParam *= (153600 - motionSizeW * motionSizeH) * 1.0f / 153600.0f;
                            if (amp > currentMotionParam) {
                                ggDriveHandle.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveBitmapToDrive(btm);
                                    }
                                });
                                // The same 15-second notification throttle as for sound; the siren
                                // and recording react to every detection.
                                if ((System.currentTimeMillis() - lastTimeSendDetectionNotif) > 15000) {
                                    lastTimeSendDetectionNotif = System.currentTimeMillis();
                                    String messageBody = getString(R.string.notification_motion_message);
                                    String messageTitle = getString(R.string.notification_motion_title);
                                    messageBody = messageBody.replace("%1", DateFormat.getDateTimeInstance(
                                            DateFormat.MEDIUM,
                                            DateFormat.MEDIUM).format(new Date()));
                                    messageTitle = messageTitle.replace("%1", deviceInfo.getString("name"));
                                    sendNotificationToMasterDevice(messageTitle, messageBody);
                                }
                                needToKeepDetection = true;
                                needToRecord = deviceInfo.getString("pref_auto_record").equals("true");
                                int autoSirenAlarm = Integer.parseInt(deviceInfo.getString("pref_auto_siren_alarm"));
                                // pref_auto_siren_alarm 1 or 3 sounds the siren on motion.
                                if ((cameraStat & CAMERA_STAT_ALARM) == 0 && (autoSirenAlarm == 1 || autoSirenAlarm == 3)) {
                                    playAlarmSound();
                                }
                                takingPhoto = false;
                                // Clearing the reference makes the next quiet photo, or onFrame
                                // during a stream, supply a new one.
                                lastBitmapBytes = null;
                                lastBitmapPhoto = null;
                                if (needToRecord)
                                    connectToRoom(null, null);
                            } else {
                                lastBitmapBytes = newBitmapBytes;
                                lastBitmapPhoto = btm;
                                takingPhoto = false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            takingPhoto = false;
                        }
                    } else {
                        // With no reference yet, a frame is adopted only if its gray sum exceeds 4
                        // 000 000; otherwise the next photo tries again.
                        long amp = AppRTCUtils.SumGrayImage(newBitmapBytes, 480, 320);
                        Log.e(TAG, "Sum " + amp);
                        if (amp > 4000000) {
                            lastBitmapBytes = newBitmapBytes;
                            lastBitmapPhoto = btm;
                        }
                        takingPhoto = false;
                    }
                } else {
                    // Levels above 3 use the on-device labeler, and any label text listed in
                    // Global.PersonCategory counts as a detection. This branch sends its
                    // notification on every detection, without the 15-second throttle.
                    FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(btm);
                    FirebaseVision.getInstance()
                            .getOnDeviceImageLabeler()
                            .processImage(image)
                            .addOnSuccessListener(
                                    new OnSuccessListener<List<FirebaseVisionImageLabel>>() {
                                        @Override
                                        public void onSuccess(List<FirebaseVisionImageLabel> labels) {
                                            boolean hasPerson = false;
                                            List<String> persons = Arrays.asList(Global.PersonCategory);
                                            for (FirebaseVisionImageLabel label : labels) {
                                                String text = label.getText();
                                                if (persons.contains(text)) {
                                                    hasPerson = true;
                                                    break;
                                                }
                                            }
                                            if (hasPerson) {
                                                try {
                                                    ggDriveHandle.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            saveBitmapToDrive(btm);
                                                        }
                                                    });
                                                    String messageBody = getString(R.string.notification_motion_message);
                                                    String messageTitle = getString(R.string.notification_motion_title);
                                                    messageBody = messageBody.replace("%1", DateFormat.getDateTimeInstance(
                                                            DateFormat.MEDIUM,
                                                            DateFormat.MEDIUM).format(new Date()));
                                                    messageTitle = messageTitle.replace("%1", deviceInfo.getString("name"));
                                                    sendNotificationToMasterDevice(messageTitle, messageBody);
                                                    needToKeepDetection = true;
                                                    needToRecord = deviceInfo.getString("pref_auto_record").equals("true");
                                                    int autoSirenAlarm = Integer.parseInt(deviceInfo.getString("pref_auto_siren_alarm"));
                                                    if ((cameraStat & CAMERA_STAT_ALARM) == 0 && (autoSirenAlarm == 1 || autoSirenAlarm == 3)) {
                                                        playAlarmSound();
                                                    }
                                                    takingPhoto = false;
                                                    lastBitmapBytes = null;
                                                    lastBitmapPhoto = null;
                                                    if (needToRecord)
                                                        connectToRoom(null, null);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                lastBitmapPhoto = btm;
                                                takingPhoto = false;
                                            }
                                        }
                                    })
                            .addOnFailureListener(
                                    new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            lastBitmapPhoto = btm;
                                            takingPhoto = false;
                                        }
                                    });
                }
            }
        };
        // Labelling uses 640x480, and diffing uses 480x320, the size passed to the diff routines.
        takePhoto(motionDetection > 3 ? 640 : 480, motionDetection > 3 ? 480 : 320, callback);
    }

    /**
     * Sends charging state, battery level, Wi-Fi bars (0 to 4 from calculateSignalLevel with 5
     * levels), light, alarm bit and flash support over the data channel, and only while a
     * connected stream exists.
     */
    private void sendDeviceStatus() {
        if (peerConnectionClient != null && iceConnected) {
            JSONObject obj = new JSONObject();
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int rssi = wifiManager.getConnectionInfo().getRssi();
                obj.put("cmd", "status");
                obj.put("charging", "" + isCharging);
                obj.put("battery", "" + batteryLevel);
                obj.put("signal", "" + WifiManager.calculateSignalLevel(rssi, 5));
                obj.put("light", "" + isLightOn);
                obj.put("alarm", "" + (cameraStat & CAMERA_STAT_ALARM));
                obj.put("flash", "" + peerConnectionClient.hasFlashLight());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            peerConnectionClient.sendToDataChannel(obj.toString().getBytes());
        }
    }

    /**
     * Handles every stream request on the main thread. From CLOSED or ERROR it moves to OPENING,
     * fetches a room id and then runs the setup block; from READY it invites the requester. From
     * CONNECTED, a repeat from the current viewer restarts the stream, the master can take over or
     * is told the room is full, and others are told it is full. Calls in OPENING are ignored.
     */
    public void connectToRoom(final String token, final String user) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "connectToRoom");
                // Room setup, run when the room id arrives; it stops if the state has left OPENING
                // meanwhile.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (connectionState != Camera.ConnectionState.OPENING)
                            return;
                        // Counts opens within 45 s of the previous teardown; the fifth in a row
                        // logs one Loop_Streaming analytics event, and a gap of 45 s or more
                        // resets the count.
                        if (lastStreamingTime > 0) {
                            if (System.currentTimeMillis() - lastStreamingTime < 45 * 1000) {
                                counterLoopStreaming++;
                                if (counterLoopStreaming == 5) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Streaming_Action", "Loop_Streaming");
                                    FirebaseAnalytics.getInstance(Camera.this).logEvent("Streaming_Status", bundle);
                                }
                            } else
                                counterLoopStreaming = 0;
                        } else
                            counterLoopStreaming = 0;
                        Log.e("camera", "Running block code to open room");
                        // initVideoView runs synchronously here, because this block is already on
                        // the main thread, so rootEglBase is ready for the clients created below.
                        initVideoView();
                        if (localAudioRecorder != null) {
                            localAudioRecorder.stopRecording();
                        }
                        localAudioRecorder = null;
                        eventCameraFreezedCounter = 0;
                        connectedToken = token;
                        connectedUser = user;
                        Bundle bundle = new Bundle();
                        bundle.putString("Streaming_Action", "Try_Open_Room");
                        FirebaseAnalytics.getInstance(Camera.this).logEvent("Streaming_Status", bundle);
                        // Release the camera used for photos
                        if (camera != null) {
                            // The stream needs the camera, so the photo camera, legacy or Camera2,
                            // is released first.
                            camera.stopPreview();
                            camera.setPreviewCallback(null);
                            camera.release();
                            camera = null;
                            takingPhoto = false;
                        }
                        if (cameraDevice != null) {
                            // A photo session that failed or was aborted is already closed.
                            if (currentCameraSession != null)
                                currentCameraSession.close();
                            cameraDevice.close();
                            takingPhoto = false;
                        }

                        // Default 320x240; with pref_hd_quality, a recording uses the HD pair and
                        // a live view the FHD pair.
                        videoWidth = 320;
                        videoHeight = 240;
                        if (deviceInfo != null) {
                            try {
                                if (deviceInfo.getString("pref_hd_quality").equals("true")) {
                                    if (needToRecord) {
                                        videoWidth = videoHDWidth;
                                        videoHeight = videoHDHeight;
                                    } else {
                                        videoWidth = videoFHDWidth;
                                        videoHeight = videoFHDHeight;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        //CHECK RESOLUTION PIXEL
                        if (!useCamera2()) {
                            // On legacy-camera devices the size is snapped to a supported video
                            // size, the exact one if listed, otherwise the smallest landscape size
                            // larger in both dimensions. For example, 800x600 against 1920x1080,
                            // 1280x720 and 640x480 becomes 1280x720.
                            CameraEnumerator enumerator = new Camera1Enumerator(captureToTexture());
                            int cameraId = Camera1Enumerator.getCameraIndex(enumerator.getDeviceNames()[currentCamera ? 1 : 0]);
                            android.hardware.Camera videoCamera = android.hardware.Camera.open(cameraId);
                            //Only support higher resolution
                            List<android.hardware.Camera.Size> cameraSizes = videoCamera.getParameters().getSupportedVideoSizes();
                            Collections.sort(cameraSizes, new Comparator<android.hardware.Camera.Size>() {
                                @Override
                                public int compare(android.hardware.Camera.Size size1, android.hardware.Camera.Size size2) {
                                    return size2.width - size1.width;
                                }
                            });
                            int fixHeight = 0;
                            int fixWidth = 0;
                            boolean foundIdeal = false;
                            for (android.hardware.Camera.Size size : cameraSizes) {
                                if (fixWidth == 0) {
                                    fixHeight = size.height;
                                    fixWidth = size.width;
                                }
                                if (size.width == videoWidth && size.height == videoHeight) {
                                    foundIdeal = true;
                                    break;
                                }
                                if (size.width > size.height && size.width > videoWidth && size.height > videoHeight && size.width < fixWidth && size.height <= fixHeight) {
                                    fixHeight = size.height;
                                    fixWidth = size.width;
                                }
                            }
                            if (!foundIdeal) {
                                videoWidth = fixWidth;
                                videoHeight = fixHeight;
                            }
                            videoCamera.release();
                        }

                        // Drops the detection reference so the stream starts with a fresh one.
                        lastBitmapBytes = null;
                        lastBitmapPhoto = null;
                        takingPhoto = false;

                        iceConnected = false;
                        signalingParameters = null;

                        //END CHECK RESOLUTION PIXEL
                        String roomUrl = getString(R.string.pref_room_server_url_default);
                        // Bitrate value from the chosen width before any swap: 2 400 000 above 480
                        // wide, 900 000 otherwise.
                        int videoBitrate0 = videoWidth > 480 ? 40 * 60 * 1000 : 15 * 60 * 1000;
                        if (videoBitrate0 == 0) {
                            String bitrateTypeDefault = getString(R.string.pref_maxvideobitrate_default);
                            String bitrateType = sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
                            if (!bitrateType.equals(bitrateTypeDefault)) {
                                String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue, getString(R.string.pref_maxvideobitratevalue_default));
                                videoBitrate0 = Integer.parseInt(bitrateValue);
                            }
                        }
                        // The audio bitrate stays 0 unless the saved bitrate type differs from the
                        // default.
                        String audioBitrate0 = getString(R.string.pref_startaudiobitrate_default);
                        int audioBitrate = 0;
                        if (!sharedPref.getString(keyprefAudioBitrateType, audioBitrate0).equals(audioBitrate0)) {
                            String bitrateValue = sharedPref.getString(keyprefAudioBitrateValue, getString(R.string.pref_startaudiobitratevalue_default));
                            audioBitrate = Integer.parseInt(bitrateValue);
                        }
                        Uri url = Uri.parse(roomUrl);
                        if (url == null) {
                            logAndToast(getString(R.string.missing_url));
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }
                        screencaptureEnabled = false;
                        fullscreenRenderer.setMirror(currentCamera);
                        PeerConnectionClient.DataChannelParameters dataChannelParameters = new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, -1);
                        // Portrait orientations swap the capture size, so 1280x720 becomes
                        // 720x1280.
                        if (currentOrientation == 0 || currentOrientation == 180) {
                            int wtmp = videoWidth;
                            videoWidth = videoHeight;
                            videoHeight = wtmp;
                        }
                        Log.e(TAG, "Video size " + videoWidth + "x" + videoHeight);
                        peerConnectionParameters =
                                new PeerConnectionClient.PeerConnectionParameters(true, false, false,
                                        videoWidth, videoHeight, 25, videoBitrate0, "VP8", true,
                                        false, audioBitrate, "OPUS", false, false, true,
                                        false, false, false, true,false, false, dataChannelParameters);
                        // Marks the client as a recorder; frames reach StreamRecorder through
                        // recordProxyRender.
                        peerConnectionParameters.isRecorder = true;
                        commandLineRun = false;
                        // New signaling and peer clients for each room; both report their events
                        // back to this activity.
                        appRtcClient = new WebSocketRTCClient(Camera.this);
                        roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(url.toString(), roomId, false);
                        peerConnectionClient = new PeerConnectionClient(
                                getApplicationContext(), rootEglBase, peerConnectionParameters, Camera.this);
                        // A new recorder for each room, sharing the EGL context of the view
                        // created above.
                        streamRecorder = new StreamRecorder(rootEglBase.getEglBaseContext());
                        StreamRecorder.eventCallbacks = Camera.this;

                        recordProxyRender.setTarget(streamRecorder);
                        peerConnectionClient.recordRenderer = recordProxyRender;

                        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                        // startCall follows on the main thread and needs appRtcClient and
                        // roomConnectionParameters set here.
                        peerConnectionClient.createPeerConnectionFactory(options);
                        startCall();
                    }
                };

                // Only CLOSED and ERROR start a new room; the state becomes OPENING before the
                // request, so repeat calls fall through.
                if (connectionState == Camera.ConnectionState.CLOSED || connectionState == ConnectionState.ERROR) {
                    connectionState = Camera.ConnectionState.OPENING;
                    Log.e(TAG, "Open room 1");
                    stopWorkingCamera();
                    getRoomIdFromServer(runnable);
                } else {
                    try {
                        // The room exists but has no viewer yet: any recording is stopped, the
                        // photo camera is freed and this token is invited.
                        if (connectionState == Camera.ConnectionState.READY) {
                            Log.e(TAG, "Open room 3");
                            connectedToken = token;
                            connectedUser = user;
                            if (streamRecorder != null && streamRecorder.recording)
                                stopRecording();
                            stopWorkingCamera();
                            sendJoinCommand(token);
                        } else if (connectionState == Camera.ConnectionState.CONNECTED) {
                            if (connectedToken.equals(token)) {
                                Log.e(TAG, "Open room 4");
                                // As for the master token below: the room closes on a later pass,
                                // then the call is made again.
                                disconnect();
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        connectToRoom(token, user);
                                    }
                                }, 1000);
                            } else if (token.equals(masterToken)) {
                                Log.e(TAG, "Open room 5");
                                // A null user means a forced request from the master: the current
                                // viewer is told rejectroom over both channels, and the stream
                                // restarts for the master a second later.
                                if (user == null) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("cmd", "rejectroom");
                                    obj.put("token", connectedToken);
                                    AppRTCUtils.SendCommandMessage(connectedToken, obj, new AsyncHttpURLConnection.AsyncHttpEvents() {
                                        @Override
                                        public void onHttpError(String errorMessage) {

                                        }

                                        @Override
                                        public void onHttpComplete(String response) {
                                        }
                                    });
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("token", connectedToken);
                                    map.put("cmd", "rejectroom");
                                    refDeviceData.child("devices").child(imei).child("pref_streaming_command").updateChildren(map);
                                    disconnect();
                                    Timer t = new Timer();
                                    t.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            connectToRoom(token, user);
                                        }
                                    }, 1000);
                                } else {
                                    // A normal request from the master is answered with fullroom
                                    // naming the current viewer, unless the master already holds
                                    // the stream.
                                    if (!connectedToken.equals(masterToken)) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("cmd", "fullroom");
                                        obj.put("user", connectedUser);
                                        obj.put("token", Global.token);
                                        AppRTCUtils.SendCommandMessage(token, obj, new AsyncHttpURLConnection.AsyncHttpEvents() {
                                            @Override
                                            public void onHttpError(String errorMessage) {
                                            }

                                            @Override
                                            public void onHttpComplete(String response) {
                                            }
                                        });
                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("token", Global.token);
                                        map.put("cmd", "fullroom");
                                        map.put("user", connectedUser);
                                        refDeviceData.child("devices").child(imei).child("pref_streaming_command").updateChildren(map);
                                    }
                                }
                            } else {
                                // Any other device gets fullroom over HTTP and through the command
                                // node.
                                JSONObject obj = new JSONObject();
                                obj.put("cmd", "fullroom");
                                obj.put("token", Global.token);
                                AppRTCUtils.SendCommandMessage(token, obj, new AsyncHttpURLConnection.AsyncHttpEvents() {
                                    @Override
                                    public void onHttpError(String errorMessage) {
                                    }

                                    @Override
                                    public void onHttpComplete(String response) {
                                    }
                                });
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("token", Global.token);
                                map.put("cmd", "fullroom");
                                refDeviceData.child("devices").child(imei).child("pref_streaming_command").updateChildren(map);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Invites targetToken into the open room, only in READY. The rotation field is renderer width
     * x height x angle: "-1" when system auto-rotate is off, otherwise the help-text angle with 0
     * and 180 swapped, prefixed with "-" for the front camera. A 720x1280 view at angle 0 with the
     * front camera gives "720x1280x-180".
     */
    private void sendJoinCommand(String targetToken) {
        if (connectionState == ConnectionState.READY) {
            try {
                Log.e(TAG, "sendJoinCommand");
                JSONObject obj = new JSONObject();
                obj.put("token", Global.token);
                obj.put("roomid", roomConnectionParameters.roomId);
                String rotation00 = fullscreenRenderer.getWidth() + "x" + fullscreenRenderer.getHeight() + "x";
                int lnRotation = (int) lnHelpText.getRotation();
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                    rotation00 += "-1";
                } else {
                    if (lnRotation == 0)
                        lnRotation = 180;
                    else if (lnRotation == 180)
                        lnRotation = 0;
                    if (currentCamera)
                        rotation00 += "-";
                    rotation00 += lnRotation;
                }
                obj.put("rotation", rotation00);
                obj.put("cmd", "joinroom");
                obj.put("cameracouter", "" + cameraCounter);
                obj.put("availableflash", "" + cameraFlashAvaible);
                obj.put("model", SystemUtils.getDeviceModel());
                // The same joinroom data goes out over HTTP and into this device's command node,
                // where the command listener leaves it in place.
                AppRTCUtils.SendCommandMessage(targetToken, obj, new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                    }

                    @Override
                    public void onHttpComplete(String response) {
                    }
                });
                HashMap<String, Object> map = new HashMap<>();
                map.put("token", Global.token);
                map.put("cmd", "joinroom");
                map.put("roomid", roomConnectionParameters.roomId);
                map.put("rotation", rotation00);
                map.put("cameracouter", "" + cameraCounter);
                map.put("availableflash", "" + cameraFlashAvaible);
                map.put("model", SystemUtils.getDeviceModel());
                refDeviceData.child("devices").child(imei).child("pref_streaming_command").updateChildren(map);
            } catch (Exception ex) {
                Crashlytics.logException(ex.getCause());
            }

        }
    }

    /**
     * Asks the room server for a room id by POSTing to its /leave/ path and takes the response
     * body as the id. Success posts the setup block to the main thread; failure goes to
     * disconnectWithErrorMessage.
     */
    private void getRoomIdFromServer(final Runnable runnable) {
        String routeUrl = getString(R.string.pref_room_server_url_default);
        AsyncHttpURLConnection httpConnection =
                new AsyncHttpURLConnection("POST", routeUrl + "/leave/", null, new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        disconnectWithErrorMessage(errorMessage);
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        roomId = response;
                        mainThreadHandler.post(runnable);
                    }
                });
        httpConnection.setContentType("text/plain; charset=UTF-8");
        httpConnection.send();
    }

    /**
     * Replaces the full-screen renderer and EGL base with fresh ones, registers this activity as a
     * full-scale frame listener and points the local proxy at the new view. The saved
     * CurrentCamera choice is reloaded here.
     */
    private void initVideoView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fullscreenRenderer != null) {
                    fullscreenRenderer.release();
                    fullscreenRenderer = null;
                    rootEglBase = null;
                }
                fullscreenRenderer = new SurfaceViewRenderer(Camera.this);
                rootEglBase = EglBase.create();
                rlVideoViewParent.removeAllViews();
                rlVideoViewParent.addView(fullscreenRenderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rlVideoViewParent.forceLayout();
                fullscreenRenderer.init(rootEglBase.getEglBaseContext(), null);
                fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                fullscreenRenderer.setEnableHardwareScaler(true);
                fullscreenRenderer.addFrameListener(Camera.this, 1.0f);
                localProxyRenderer.setTarget(fullscreenRenderer);
                currentCamera = Global.sharedPref.getBoolean("CurrentCamera", false);
                fullscreenRenderer.setMirror(currentCamera);
            }
        });
    }

    /**
     * 10020 is the battery-optimization request; once the app is exempt, the window may show over
     * the lock screen. A successful sign-in continues startup.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10020) {
            Log.e(TAG, "Result code " + resultCode);
            //Request optimize, reCheck
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations("com.alderex.android")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    this.setShowWhenLocked(true);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }
            showingOptimizeDialog = false;
        }
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                silentSignInAndInit();
            }
        }
    }

    /**
     * Camera2 is used whenever the WebRTC enumerator reports support for it; otherwise the legacy
     * camera is used.
     */
    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(this);
    }

    /**
     * Loops the chosen clip indefinitely (loop -1) at full volume until stopAlarmSound; it does
     * nothing without a pool.
     */
    private void playAlarmSound() {
        if (soundPool != null) {
            soundPool.play(soundIDs[currentSoundPos], 1, 1, 1, -1, 1.0f);
            cameraStat |= CAMERA_STAT_ALARM;
            startAlarmTime = System.currentTimeMillis();
        }
    }

    /**
     * autoPause pauses every active stream of the pool, which ends the looping siren.
     */
    private void stopAlarmSound() {
        if (soundPool != null) {
            soundPool.autoPause();
            cameraStat &= ~CAMERA_STAT_ALARM;
            startAlarmTime = 0;
        }
    }

    /**
     * Texture capture is used above API 19.
     */
    private boolean captureToTexture() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            return true;
        else
            return false;
    }

    /**
     * Picks the capturer and records the camera count and flash support for the joinroom message.
     * With several cameras it takes the first one facing the chosen way; with exactly one it takes
     * that one and leaves the flash value unchanged; otherwise, or when creation fails, it returns
     * null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        cameraCounter = deviceNames.length;
        // With several cameras, pick the front one when requested, otherwise a back one
        if (deviceNames.length > 1) {
            for (String deviceName : deviceNames) {
                if (!currentCamera) {
                    if (!enumerator.isFrontFacing(deviceName)) {
                        VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, cameraEventsHandler);
                        cameraFlashAvaible = enumerator.hasFlash(deviceName) ? 1 : 0;
                        if (videoCapturer != null) {
                            return videoCapturer;
                        }
                    }
                } else {
                    if (enumerator.isFrontFacing(deviceName)) {
                        VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, cameraEventsHandler);
                        cameraFlashAvaible = enumerator.hasFlash(deviceName) ? 1 : 0;
                        if (videoCapturer != null) {
                            return videoCapturer;
                        }
                    }
                }
            }
        }
        if (deviceNames.length == 1) {
            VideoCapturer videoCapturer = enumerator.createCapturer(deviceNames[0], cameraEventsHandler);
            if (videoCapturer != null) {
                return videoCapturer;
            }
        }
        return null;
    }

    // Activity interfaces
    @Override
    protected void onPause() {
        // The accelerometer listener lives from onStart to onPause.
        super.onPause();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(sensorEventListener);
    }

    /**
     * Sets the music stream volume to originMusicStreamVolume and marks the activity as not
     * running.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(
                AudioManager.STREAM_MUSIC, originMusicStreamVolume, 0);
        activityRunning = false;
    }

    /**
     * Refreshes the help text, resumes a stream's video source and continues startup. A cached
     * account that already has the Drive-file scope signs in silently; otherwise the interactive
     * sign-in runs and onActivityResult takes over. The accelerometer listener is registered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        txtHelper = (TextView) findViewById(R.id.txt_helper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtHelper.setText(Html.fromHtml(getString(R.string.activity_camera_help_text), Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtHelper.setText(Html.fromHtml(getString(R.string.activity_camera_help_text)));
        }
        activityRunning = true;
        if (peerConnectionClient != null && !screencaptureEnabled) {
            peerConnectionClient.startVideoSource();
        }
        final Set<Scope> requiredScopes = new HashSet<>(1);
        requiredScopes.add(new Scope(DriveScopes.DRIVE_FILE));
        final GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            silentSignInAndInit();
        } else {
            GoogleSignInClient _googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().requestProfile()
                    .build());
            Intent signInIntent = _googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
        }
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(sensorEventListener, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Tracks battery level (the raw EXTRA_LEVEL, not divided by EXTRA_SCALE), charging state,
     * voltage and temperature; while streaming, each change sends a status update.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            if (iceConnected)
                sendDeviceStatus();
        }
    };

    /**
     * Tears down the stream and releases receivers, locks and the sound pool. Before
     * prepareAllRequiredVariable has run, the battery receiver and locks do not exist, and the
     * resulting exceptions are caught.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityRunning = false;
        if (isFinishing()) {
            disconnect();
            if (logToast != null) {
                logToast.cancel();
            }
        }
        try {
            unregisterReceiver(screenOnOffReceiver);
            disconnect();
            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception ex) {

        }
        if (peerConnectionClient != null && !screencaptureEnabled) {
            peerConnectionClient.stopVideoSource();
        }
        try {
            wifiLock.release();
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (soundPool != null)
            soundPool.release();
    }

    /**
     * Signs in silently with the Drive-file scope and builds the Drive helper. On the first
     * success it reads the Drive folder id once, falling back to "root" when it is absent or the
     * read fails, then calls initAllServices. A failed sign-in is only logged, so startup waits
     * for the next onStart.
     */
    private void silentSignInAndInit() {
        GoogleSignInClient _googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().requestProfile()
                .build());
        Task<GoogleSignInAccount> googleSignInAccountTask = _googleSignInClient.silentSignIn();
        googleSignInAccountTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    GoogleSignInAccount signInAccount = task.getResult();
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    Camera.this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(signInAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    new NetHttpTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Alderex")
                                    .build();

                    // Initializing Drive service
                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                    if (!alreadyInitService) {
                        refDeviceData.child("drive_folder_id").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists())
                                    driveFolderID = dataSnapshot.getValue(String.class);
                                else
                                    driveFolderID = "root";
                                initAllServices();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                driveFolderID = "root";
                                initAllServices();
                            }
                        });
                    }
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

    /**
     * Puts detection on hold, frees the microphone from the sound meter and starts the room
     * connection and audio routing on the main thread; without an AppRTC client it disconnects
     * instead.
     */
    private void startCall() {
        Log.e(TAG, "startCall");
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraStat |= CAMERA_STAT_MOTION_DETECTON_HOLD;
                cameraStat |= CAMERA_STAT_SOUND_DETECTON_HOLD;
                stopSoundDetection();
                if (appRtcClient == null) {
                    disconnect();
                    return;
                }
                callStartedTimeMs = System.currentTimeMillis();
                // Start room connection.
                logAndToast(getString(R.string.connecting_to, roomConnectionParameters.roomUrl));
                appRtcClient.connectToRoom(roomConnectionParameters);

                audioManager = AppRTCAudioManager.create(getApplicationContext());

                // Start AppRTC
                audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                    @Override
                    public void onAudioDeviceChanged(
                            AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                        onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
                    }
                });
            }
        });

    }

    /**
     * Marks the stream CONNECTED and, unless an error was reported earlier, logs success, starts
     * stats every second and sends a first status.
     */
    private void callConnected() {
        Log.e(TAG, "callConnected");
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionState = ConnectionState.CONNECTED;
                if (peerConnectionClient != null && !isError) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Streaming_Action", "Success_Streaming");
                    FirebaseAnalytics.getInstance(Camera.this).logEvent("Streaming_Status", bundle);
                    peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
                    sendDeviceStatus();
                }
            }
        });
    }

    // Disconnect from remote resources and dispose of local resources.
    private void disconnect() {
        // The UI reset and the state reset are queued separately: runOnUiThread runs at once when
        // already on the main thread, while the second block waits its turn on the handler.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopAlarmSound();
                imFocusMark.setVisibility(View.GONE);
                AnimationDrawable aniDraw = (AnimationDrawable) imFocusMark.getDrawable();
                aniDraw.stop();
                if (!isPhoneLocked) {
                    lnHelpText.setVisibility(View.VISIBLE);
                    imAlderexLogo.setVisibility(View.GONE);
                } else {
                    imAlderexLogo.setVisibility(View.VISIBLE);
                }
                lnBlurLayer.setVisibility(View.VISIBLE);
            }
        });
        // Stops recording, signaling, the peer connection and audio, clears call state, lifts both
        // HOLD bits and resumes sound detection one second later if enabled. The state ends
        // CLOSED, which lets connectToRoom open again.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                //Stop all connection
                Log.e(TAG, "disconnect");
                activityRunning = false;
                needToRecord = false;
                needToKeepDetection = false;
                if (streamRecorder != null && streamRecorder.recording) {
                    stopRecording();
                }
                if (appRtcClient != null) {
                    appRtcClient.disconnectFromRoom();
                    appRtcClient = null;
                }
                if (peerConnectionClient != null) {
                    peerConnectionClient.close();
                    peerConnectionClient = null;
                }
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
                roomId = null;
                connectedUser = null;
                iceConnected = false;
                callStartedTimeMs = 0;

                lastBitmapBytes = null;

                takingPhoto = false;
                // Timestamp for connectToRoom's count of quick restarts.
                lastStreamingTime = System.currentTimeMillis();
                cameraStat &= ~CAMERA_STAT_MOTION_DETECTON_HOLD;
                cameraStat &= ~CAMERA_STAT_SOUND_DETECTON_HOLD;
                if (executorService != null) {
                    executorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if ((cameraStat & CAMERA_STAT_SOUND_DETECTON) > 0)
                                startSoundDetection();
                        }
                    }, 1, TimeUnit.SECONDS);
                }
                connectionState = ConnectionState.CLOSED;
            }
        });

    }

    // Report the error to the master device, then disconnect.
    private void disconnectWithErrorMessage(final String errorMessage) {
        // Reports errorroom with the message to the master over HTTP and through the command node.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Crashlytics.log(Log.DEBUG, TAG, errorMessage);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("cmd", "errorroom");
                    obj.put("token", Global.token);
                    obj.put("message", errorMessage);
                    AppRTCUtils.SendCommandMessage(masterToken, obj, new AsyncHttpURLConnection.AsyncHttpEvents() {
                        @Override
                        public void onHttpError(String errorMessage) {
                        }

                        @Override
                        public void onHttpComplete(String response) {
                        }
                    });
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("token", Global.token);
                    map.put("cmd", "errorroom");
                    map.put("message", errorMessage);
                    refDeviceData.child("devices").child(imei).child("pref_streaming_command").updateChildren(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // disconnect() only queues its reset, so that reset runs after the ERROR
                // assignment below and leaves the state CLOSED.
                if (commandLineRun || !activityRunning) {
                    disconnect();
                } else {
                    disconnect();
                }
                connectionState = ConnectionState.ERROR;
            }
        });

    }

    // Log |msg|.
    private void logAndToast(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Routes the error through disconnectWithErrorMessage and latches isError; nothing in this
     * class clears it, so callConnected skips its success steps from then on.
     */
    private void reportError(final String description) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                disconnectWithErrorMessage(description);
                if (!isError) {
                    isError = true;
                }
            }
        });
    }

    /**
     * Camera2 requires texture capture; a missing capturer is reported as an error.
     */
    private VideoCapturer createVideoCapturer() {
        final VideoCapturer videoCapturer;
        if (useCamera2()) {
            if (!captureToTexture()) {
                reportError(getString(R.string.camera2_texture_only_error));
                return null;
            }

            videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            reportError("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    // Should be called from UI thread
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        // Creates the peer connection with the local proxy sink. The initiator makes the offer;
        // otherwise a received offer is answered and the room's ICE candidates are added.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        if (peerConnectionClient == null) {
            return;
        }
        signalingParameters = params;
        logAndToast("Creating peer connection, delay=" + delta + "ms");
        VideoCapturer videoCapturer = null;
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
            if (videoCapturer == null) {
                disconnectWithErrorMessage("Cannot open camera!");
            }
        }
        peerConnectionClient.createPeerConnection(localProxyRenderer, remoteRenderers, videoCapturer, signalingParameters);
        if (signalingParameters.initiator) {
            logAndToast("Creating OFFER...");
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            peerConnectionClient.createOffer();
        } else {
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                logAndToast("Creating ANSWER...");
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                peerConnectionClient.createAnswer();
            }
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        // Accepted only in OPENING. The state then becomes READY, a waiting viewer is invited, the
        // connecting animation shows and recording starts if this open came from a detection; any
        // other state is treated as an error.
        Log.e(TAG, "onConnectedToRoom");
        if (connectionState == Camera.ConnectionState.OPENING)
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectedToRoomInternal(params);
                    connectionState = Camera.ConnectionState.READY;
                    if (connectedToken != null) {
                        sendJoinCommand(connectedToken);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imFocusMark.setVisibility(View.VISIBLE);
                            imFocusMark.setImageResource(R.drawable.connect_animation);
                            AnimationDrawable aniDraw = (AnimationDrawable) imFocusMark.getDrawable();
                            aniDraw.start();
                            imAlderexLogo.setVisibility(View.GONE);
                            lnHelpText.setVisibility(View.GONE);
                            lnBlurLayer.setVisibility(View.GONE);
                        }
                    });

                    Bundle bundle = new Bundle();
                    bundle.putString("Streaming_Action", "Success_Open_Room");
                    FirebaseAnalytics.getInstance(Camera.this).logEvent("Streaming_Status", bundle);
                    if (needToRecord) {
                        Log.e(TAG, "Try to record the video!");
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startRecording();
                            }
                        });
                    }
                }
            });
        else {
            disconnectWithErrorMessage("Messed connection!");
        }
    }

    @Override
    public void onRemoteDescription(final SessionDescription desc) {
        Log.e(TAG, "onRemoteDescription");
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }
                logAndToast("Received remote " + desc.type + ", delay=" + delta + "ms");
                peerConnectionClient.setRemoteDescription(desc);
                // Only the answering side replies to a remote description.
                if (!signalingParameters.initiator) {
                    logAndToast("Creating ANSWER...");
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        Log.e(TAG, "onRemoteIceCandidate");
        // Remote candidates that arrive after disconnect are dropped.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    @Override
    public void onChannelClose() {
        // A remote hang-up tears the stream down.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up; dropping PeerConnection");
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        reportError("onChannelError: " + description);
    }

    @Override
    public void onLocalDescription(final SessionDescription desc) {
        Log.e(TAG, "onLocalDescription");
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (signalingParameters == null || peerConnectionClient == null)
                    return;
                if (appRtcClient != null) {
                    logAndToast("Sending " + desc.type + ", delay=" + delta + "ms");
                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(desc);
                    } else {
                        appRtcClient.sendAnswerSdp(desc);
                    }
                }
                // A positive videoMaxBitrate is applied after each local description.
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log.e(TAG, "onIceCandidate " + candidate.toString());
        // Local candidates are signalled only while a room client exists.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        Log.e(TAG, "onIceConnected");
        // ICE connected marks the stream as usable; callConnected then moves the state to
        // CONNECTED.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE connected, delay=" + delta + "ms");
                iceConnected = true;
                callConnected();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        // Losing ICE ends the stream.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "onIceDisconnected");
                iceConnected = false;
                disconnect();
            }
        });
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPeerConnectionClosed() {
        // Closing the peer connection also returns the state to CLOSED.
        connectionState = ConnectionState.CLOSED;
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        Log.e(TAG, "onPeerConnectionStatsReady");
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isError && iceConnected) {

                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError("onPeerConnectionError: " + description);
    }

    @Override
    public void onDataChannelReceived(final String message) {
        // Viewer commands over the data channel: alarm toggles the siren, switchcamera flips and
        // saves the camera choice after turning the flash off, and light toggles the flash when
        // there is one. Unknown commands are ignored.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(message);
                    String cmd = json.getString("cmd");
                    SharedPreferences.Editor editor = Global.sharedPref.edit();
                    switch (cmd) {
                        case "alarm":
                            if ((cameraStat & CAMERA_STAT_ALARM) == 0)
                                playAlarmSound();
                            else
                                stopAlarmSound();
                            break;
                        case "switchcamera":
                            currentCamera = !currentCamera;
                            editor.putBoolean("CurrentCamera", currentCamera);
                            editor.commit();
                            //Adjust front / back camera!
                        {
                            isLightOn = false;
                            peerConnectionClient.turnFlash(isLightOn);
                            peerConnectionClient.switchCamera();
                        }
                        break;
                        case "light":
                            if (peerConnectionClient.hasFlashLight()) {
                                isLightOn = !isLightOn;
                                peerConnectionClient.turnFlash(isLightOn);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onFrame(Bitmap btm) {
        // Frame listener on the full-screen view at scale 1.0. While a detection is active during
        // a stream, the first frame after the reference was cleared becomes the new reference;
        // every bitmap is recycled afterwards.
        frameCouter++;
        if (needToKeepDetection) {
            if (lastBitmapBytes == null)
                lastBitmapBytes = AppRTCUtils.bitmapToByteArray(btm);
        }
        btm.recycle();
    }

    private void onAudioManagerDevicesChanged(
            AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
    }

    /**
     * Sound level probe: records from the camcorder microphone as AMR into /dev/null only to read
     * peak amplitudes, and isRunning tracks start and stop for its callers.
     */
    @SuppressWarnings("WeakerAccess")
    public class SoundMeter {
        private MediaRecorder mRecorder = null;
        private boolean running = false;

        public void start() throws IOException {
            // The recorder is created and prepared only when absent; stop() releases and nulls it,
            // so the next start builds a fresh one.
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(
                        MediaRecorder.AudioSource.CAMCORDER);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setOutputFile("/dev/null");
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.prepare();

            }
            mRecorder.start();
            running = true;
        }

        public void stop() {
            Log.e(TAG, "Stop sound meter");
            running = false;
            if (mRecorder != null) {
                try {
                    // Stopping can throw, for example right after a start; the recorder is reset
                    // and released either way.
                    mRecorder.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

            }
        }

        /**
         * Peak since the previous call, from 0 to 32767, or 0 when there is no recorder.
         */
        public double getAmplitude() {
            if (mRecorder != null)
                return (mRecorder.getMaxAmplitude());
            else
                return 0;

        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * ERROR, like CLOSED, lets connectToRoom open a new room.
     */
    private enum ConnectionState {
        OPENING,
        READY,
        CONNECTED,
        CLOSED,
        ERROR
    }

    /**
     * Synchronized forwarding sink whose target can be swapped; frames that arrive with no target
     * are dropped.
     */
    private class ProxyRenderer implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {

                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * Like ProxyRenderer, but sets each frame's rotation first. Portrait 0 gives 90 (270 for the
     * front camera), 180 gives 270 (90 for the front camera), 90 gives 0 and 270 gives 180.
     */
    private class ProxyRendererRotate implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                return;
            }
            if (currentOrientation == 0 || currentOrientation == 180) {
                frame.rotation = currentOrientation + 90;
                if (currentCamera)
                    frame.rotation = (frame.rotation + 180) % 360;
            } else {
                frame.rotation = currentOrientation - 90;
            }
            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

}
