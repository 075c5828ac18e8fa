/*
 * Shows one camera's live stream and its control pages. On resume with no room, it writes an
 * "openroom" command to the device's command node and sends the same command as a push, then
 * listens on that node for a "joinroom" reply with a room id and the camera's capabilities.
 * ConnectToRoom, which is public, builds the signalling client and peer connection on the UI
 * thread. Signalling and WebRTC callbacks hop to the UI thread and null-check the clients, because
 * disconnect may already have cleared them. After ICE connects, commands go out over the data
 * channel and status messages come back. disconnect is the one teardown, and clearing roomId lets
 * the next resume ask again.
 */
package com.alderex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.alderex.android.util.AppRTCUtils;
import com.alderex.android.util.AsyncHttpURLConnection;
import com.alderex.android.util.SystemUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The live view of the camera in Global.currentDeviceData (Global.viewer). It asks the camera to
 * open a room, joins the room the camera names in its "joinroom" reply, shows the stream, and
 * drives the three control pages: the camera's status, its remote controls (switch camera, flash,
 * alarm over the data channel; rotate, sound and night filter here) and its motion area.
 */
public class CameraViewPeerService extends AppCompatActivity implements AppRTCClient.SignalingEvents,
        PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "CameraViewPeerService";

    /** Bits of the push dialogs on screen: 2 full room, 4 rejected, 8 error. */
    public int showingDialogIndex = 0;

    /**
     * The same object as Global.currentDeviceData, not a copy, so saveMotionArea's in-place writes
     * are seen wherever that global is read.
     */
    private JSONObject device;
    /**
     * Users/<owner>/devices/<id>, where owner is the sharing user for a shared camera and the
     * signed-in user otherwise.
     */
    private DatabaseReference deviceRef;
    private DatabaseReference commandRef;
    /**
     * Non-null only from askCameraToOpenRoom until disconnect. It guards against attaching a
     * second listener on a later resume.
     */
    private ValueEventListener commandListener;
    private CameraViewPagerAdapter pagerAdapter;
    private SurfaceViewRenderer videoView;
    private TextView txtStatus;
    private EglBase eglBase;
    private AppRTCClient appRtcClient;
    private PeerConnectionClient peerConnectionClient;
    private AppRTCAudioManager audioManager;
    /**
     * Set at the start of ConnectToRoom and cleared by disconnect. onResume asks for a room only
     * while it is null, and ConnectToRoom drops a repeat of the same id.
     */
    private String roomId;
    /**
     * True only between onIceConnected and disconnect; sendCommand drops anything sent outside
     * that window.
     */
    private boolean connected;
    private boolean soundOn = true;
    private boolean nightFilter;
    /**
     * Degrees applied to videoView. The rotate button keeps it in 0..359, but a value taken from
     * the camera is only made positive, not reduced mod 360.
     */
    private int rotation;
    /**
     * The latest batch from onPeerConnectionStatsReady, read by the stats dialog. It stays null
     * until the first batch arrives.
     */
    private StatsReport[] lastStats;
    private Typeface appFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no current device there is nothing to show, so the task is cleared and restarted at
        // the splash screen. The return skips all setup, which is why onResume, disconnect and
        // onDestroy null-check the fields set below.
        if (Global.currentDeviceData == null) {
            Intent intent = new Intent(getApplicationContext(), ActivitySplash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_camera_view_peer_service);
        device = Global.currentDeviceData;
        // onDestroy clears this only while it still points here, so a newer viewer that has
        // already replaced it is left alone.
        Global.viewer = this;
        appFont = ResourcesCompat.getFont(this, R.font.asap_regular);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(device.optString(Global.infoKeyDeviceName));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        txtStatus = findViewById(R.id.txt_status);
        videoView = findViewById(R.id.video_view);
        // One EGL context is shared by the renderer here and by the peer connection client built
        // in ConnectToRoom.
        eglBase = EglBase.create();
        videoView.init(eglBase.getEglBaseContext(), null);
        pagerAdapter = new CameraViewPagerAdapter(this, getSupportFragmentManager(), controlListener);
        ((ViewPager) findViewById(R.id.view_pager)).setAdapter(pagerAdapter);
        // All three pages stay alive, so that the listeners set at connect hold on each of them.
        ((ViewPager) findViewById(R.id.view_pager)).setOffscreenPageLimit(2);

        String owner = device.optBoolean("shared") ? device.optString(Global.infoKeyCameraPermissionOwner) : Global.userid;
        deviceRef = FirebaseDatabase.getInstance().getReference("Users").child(owner).child("devices").child(device.optString("id"));
        commandRef = deviceRef.child(Global.infoKeyDeviceCommand);
        // commit writes the preference synchronously. The next statement records the same device
        // id under the signed-in user's own node, even for a shared camera.
        Global.sharedPref.edit().putString("last", device.optString("id")).commit();
        FirebaseDatabase.getInstance().getReference("Users").child(Global.userid).child(Global.infoKeyDeviceLastActive)
                .setValue(device.optString("id"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlderexApplication.currentActivity = this;
        // A resume while a room is already set does not ask again, so returning from the
        // background keeps the running call.
        if (device != null && roomId == null) askCameraToOpenRoom();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that is not finishing, such as another app coming forward, keeps the call up.
        if (isFinishing()) disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tear down the call before releasing the renderer it draws into. A second disconnect
        // after onPause is harmless, because every field is checked or already null.
        disconnect();
        if (videoView != null) videoView.release();
        if (Global.viewer == this) Global.viewer = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The request goes both as a push and into the camera's command node; the camera's answer,
     * "joinroom", comes back the same two ways.
     */
    private void askCameraToOpenRoom() {
        txtStatus.setText(R.string.connecting);
        Map<String, Object> command = new HashMap<>();
        command.put("cmd", "openroom");
        command.put("token", Global.token);
        command.put("user", Global.name);
        // setValue replaces the whole node, so any older reply left there is gone before the
        // listener below is attached.
        commandRef.setValue(command);
        if (commandListener == null) {
            commandListener = commandRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Ignores this activity's own "openroom" write and any reply without a room
                    // id.
                    if (!"joinroom".equals(snapshot.child("cmd").getValue()) || snapshot.child("roomid").getValue() == null) return;
                    // The camera's lenses, flash and model, with the push path's defaults.
                    Object counter = snapshot.child("cameracouter").getValue(), flash = snapshot.child("availableflash").getValue();
                    Object model = snapshot.child("model").getValue();
                    // A missing rotation becomes the string "null", which splits into one part and
                    // leaves rotation unchanged. A missing cameracouter becomes 2, which keeps the
                    // switch button on. A missing availableflash becomes 1, which keeps flash on.
                    ConnectToRoom(String.valueOf(snapshot.child("roomid").getValue()), false, false, 0,
                            String.valueOf(snapshot.child("rotation").getValue()), counter == null ? 2 : Integer.parseInt(counter.toString()),
                            flash == null ? 1 : Integer.parseInt(flash.toString()), model == null ? "" : model.toString());
                }

                // Listener errors are ignored; the push path can still deliver the reply.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }
        try {
            JSONObject message = new JSONObject().put("cmd", "openroom").put("token", Global.token).put("user", Global.name);
            // getString throws if the device has no push token. That is caught below, and the
            // Firebase write above has already gone out, so the camera can still see the request
            // there.
            AppRTCUtils.SendCommandMessage(device.getString(Global.infoKeyDeviceToken), message, new AsyncHttpURLConnection.AsyncHttpEvents() {
                @Override
                public void onHttpError(String errorMessage) {
                    Log.e(TAG, errorMessage);
                }

                @Override
                public void onHttpComplete(String response) {
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "The camera has no push token yet", e);
        }
    }

    /**
     * Joins the camera's room. rotation is "<width>x<height>x<degrees>" ("-1" for none);
     * cameraCounter below 2 and availableFlash 0 turn their controls off. A second call for the
     * same room does nothing.
     */
    public void ConnectToRoom(final String roomId, final boolean loopback, boolean commandLineRun, int runTimeMs, final String rotation,
                              final int cameraCounter, final int availableFlash, String model) {
        // Replies arrive on Firebase or push threads, and the work below touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both reply paths can deliver the same room; the second delivery stops here, so
                // the room is joined only once.
                if (isFinishing() || roomId.equals(CameraViewPeerService.this.roomId)) return;
                // Tears down any previous room, and also removes commandListener. roomId is set
                // after this because disconnect nulls it, and the "connecting" text overwrites
                // disconnect's "disconnected".
                disconnect();
                txtStatus.setText(R.string.connecting);
                CameraViewPeerService.this.roomId = roomId;
                // Example: "640x480x-90" gives three parts and rotation 90. "640x480x-1" or any
                // string without three parts keeps the previous rotation.
                String[] parts = rotation == null ? new String[0] : rotation.split("x");
                if (parts.length == 3 && !parts[2].equals("-1")) {
                    try {
                        CameraViewPeerService.this.rotation = Math.abs(Integer.parseInt(parts[2]));
                    } catch (NumberFormatException e) {
                        CameraViewPeerService.this.rotation = 0;
                    }
                }
                videoView.setRotation(CameraViewPeerService.this.rotation);
                // If page two's views do not exist yet, the switch and flash states are not set,
                // and nothing later in this class sets them.
                if (pagerAdapter.layoutTwo.cardViewSwitch != null) {
                    pagerAdapter.layoutTwo.cardViewSwitch.setEnabled(cameraCounter > 1);
                    pagerAdapter.layoutTwo.cardViewFlash.setEnabled(availableFlash != 0);
                }
                // Positional parameters with VP8 video and OPUS audio. The data channel parameters
                // are what sendCommand and onDataChannelReceived rely on.
                PeerConnectionClient.PeerConnectionParameters parameters = new PeerConnectionClient.PeerConnectionParameters(
                        true, loopback, false, 0, 0, 0, 0, "VP8", true, false, 0, "OPUS", false, false, false,
                        false, false, false, false, false, false,
                        new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, -1));
                appRtcClient = new WebSocketRTCClient(CameraViewPeerService.this);
                peerConnectionClient = new PeerConnectionClient(getApplicationContext(), eglBase, parameters, CameraViewPeerService.this);
                // The factory must exist before connectToRoom, because onConnectedToRoom creates
                // the peer connection from this client.
                peerConnectionClient.createPeerConnectionFactory(new PeerConnectionFactory.Options());
                appRtcClient.connectToRoom(new AppRTCClient.RoomConnectionParameters(getString(R.string.pref_room_server_url_default), roomId, loopback));
                audioManager = AppRTCAudioManager.create(getApplicationContext());
                audioManager.start(null);
            }
        });
    }

    /** Leaves the room and lets the camera go back to watching. */
    public void disconnect() {
        // Cleared first so sendCommand stops at once, even while teardown runs.
        connected = false;
        roomId = null;
        if (appRtcClient != null) appRtcClient.disconnectFromRoom();
        if (peerConnectionClient != null) peerConnectionClient.close();
        if (audioManager != null) audioManager.stop();
        appRtcClient = null;
        peerConnectionClient = null;
        audioManager = null;
        // After this, replies on the command node go unheard until askCameraToOpenRoom attaches a
        // listener again.
        if (commandListener != null) commandRef.removeEventListener(commandListener);
        commandListener = null;
        if (txtStatus != null) txtStatus.setText(R.string.disconnected);
        // Page three, the motion area, is usable only while live; onIceConnected enables it again.
        if (pagerAdapter != null) pagerAdapter.layoutThree.disableFragment();
    }

    private void sendCommand(String cmd) {
        // Commands before ICE connects, or after disconnect, are dropped without notice.
        if (peerConnectionClient == null || !connected) return;
        // cmd is placed in the JSON text without escaping. For cmd "x" the bytes are {"cmd":"x"}.
        peerConnectionClient.sendToDataChannel(("{\"cmd\":\"" + cmd + "\"}").getBytes());
    }

    /** Writes the motion area to the camera's settings and asks the camera to read them again. */
    private void saveMotionArea(String type, boolean reset) {
        Map<String, Object> values = new HashMap<>();
        values.put(Global.valueKeyMotionType, type);
        // Reset clears position and size to empty strings. The control listener only ever pairs
        // reset with type "in".
        if (reset) {
            values.put(Global.valueKeyMotionPos, "");
            values.put(Global.valueKeyMotionSize, "");
        }
        values.put(Global.infoKeyDeviceNeedUpdate, true);
        // updateChildren touches only these keys and leaves the rest of the device node as it is.
        deviceRef.updateChildren(values);
        try {
            // Mirrors the write into the local device JSON so later reads of device match Firebase
            // without a reload.
            for (Map.Entry<String, Object> value : values.entrySet()) device.put(value.getKey(), value.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // true for "in" and false for "out".
        pagerAdapter.layoutThree.switchStats(type.equals("in"));
    }

    /**
     * Shared by every page's control views and dispatched on the view id.
     */
    private final View.OnClickListener controlListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // These three go over the data channel and are dropped until connected.
            if (id == R.id.cardView_switch_camera) sendCommand(Global.cmdKeySwitchCamera);
            else if (id == R.id.cardView_flash) sendCommand(Global.cmdKeyLightOnOff);
            else if (id == R.id.cardView_alarm) sendCommand(Global.cmdKeyAlarmOnOff);
            else if (id == R.id.cardView_rotate_camera) {
                // Example: 270 + 90 = 360, and 360 % 360 = 0, which returns to upright.
                rotation = (rotation + 90) % 360;
                videoView.setRotation(rotation);
            } else if (id == R.id.cardView_sound) {
                soundOn = !soundOn;
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        soundOn ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
                if (pagerAdapter.layoutTwo.txtSound != null)
                    pagerAdapter.layoutTwo.txtSound.setText(soundOn ? R.string.sound : R.string.sound_off);
            } else if (id == R.id.cardView_night_filter) {
                nightFilter = !nightFilter;
                // The filter state lives only in this field, so each new activity starts with it
                // off.
                SystemUtils.setBrightness(CameraViewPeerService.this, nightFilter ? 0.1f : -1f);
            } else if (id == R.id.radioInclude || id == R.id.btn_include) saveMotionArea("in", false);
            else if (id == R.id.radioExclude || id == R.id.btn_exclude) saveMotionArea("out", false);
            else if (id == R.id.btnReset) saveMotionArea("in", true);
        }
    };

    /** The camera's status message: {"cmd":"status", charging, battery, signal (0-4), light, alarm, flash}. */
    private void showStatus(JSONObject status) {
        CameraViewLayoutOne pageOne = pagerAdapter.layoutOne;
        CameraViewLayoutTwo pageTwo = pagerAdapter.layoutTwo;
        int battery = status.optInt("battery");
        int signal = status.optInt("signal");
        boolean charging = status.optBoolean("charging");
        // Example: battery 57 while charging shows "57% +".
        pageOne.setBatteryValue(battery + "%" + (charging ? " +" : ""));
        pageOne.setBatteryPercent(battery);
        pageOne.setSignalValue(signal + "/4");
        // Signal 0..4 maps to 1..5 here; signal 3 shows "3/4" and passes 4.
        pageOne.setWifiSignal(signal + 1);
        // Quality comes from the stored device JSON, not from the status message.
        pageOne.setQualityValue(getString(device.optBoolean(Global.infoKeyDeviceHDQuality) ? R.string.quality_hd : R.string.quality_sd));
        if (pageTwo.txtAlarm != null)
            pageTwo.txtAlarm.setText("0".equals(status.optString("alarm", "0")) ? R.string.alarm : R.string.alarm_on);
        if (pageTwo.txtFlash != null)
            pageTwo.txtFlash.setText(status.optBoolean("light") ? R.string.flash_on : R.string.flash);
    }

    /**
     * Each report's type line is followed by its name: value lines. The dialog is empty if no
     * stats have arrived yet.
     */
    private void showStats() {
        StringBuilder text = new StringBuilder();
        if (lastStats != null) {
            for (StatsReport report : lastStats) {
                text.append(report.type).append('\n');
                for (StatsReport.Value value : report.values) text.append(value.name).append(": ").append(value.value).append('\n');
            }
        }
        new AlertDialog.Builder(this, R.style.SharingDialogTheme).setTitle(SystemUtils.typeface(appFont, getString(R.string.stats)))
                .setMessage(text.toString()).setNegativeButton(R.string.ok, null).create().show();
    }

    // Signalling, called on the room client's thread.
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // disconnect may have run between the callback and this runnable, and then there
                // is nothing to connect.
                if (peerConnectionClient == null) return;
                peerConnectionClient.createPeerConnection(null, Collections.singletonList(videoView), null, params);
                // The initiator sends its own offer and returns without adding the stored
                // candidates. Otherwise a received offer is applied and answered, then the
                // candidates are added.
                if (params.initiator) {
                    peerConnectionClient.createOffer();
                    return;
                }
                if (params.offerSdp != null) {
                    peerConnectionClient.setRemoteDescription(params.offerSdp);
                    peerConnectionClient.createAnswer();
                }
                for (IceCandidate candidate : params.iceCandidates) peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) return;
                peerConnectionClient.setRemoteDescription(sdp);
                // Only an offer needs an answer; an answer to this side's offer is just applied.
                if (sdp.type == SessionDescription.Type.OFFER) peerConnectionClient.createAnswer();
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient != null) peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient != null) peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Channel errors, ICE loss and peer connection errors all end here, so every
                // failure path has the same teardown.
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        Log.e(TAG, description);
        onChannelClose();
    }

    // The call, called on WebRTC's threads.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient == null) return;
                // The local description's type picks which signalling message carries it.
                if (sdp.type == SessionDescription.Type.OFFER) appRtcClient.sendOfferSdp(sdp);
                else appRtcClient.sendAnswerSdp(sdp);
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) appRtcClient.sendLocalIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) appRtcClient.sendLocalIceCandidateRemovals(candidates);
            }
        });
    }

    @Override
    public void onIceConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) return;
                // From here on sendCommand passes commands to the data channel.
                connected = true;
                txtStatus.setText(R.string.live);
                // Stats events are turned on with a period argument of 1000; each batch arrives in
                // onPeerConnectionStatsReady.
                peerConnectionClient.enableStatsEvents(true, 1000);
                // The stats button is wired only once live, so it opens the dialog over real
                // reports.
                pagerAdapter.layoutOne.setBtnPopupWindowOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showStats();
                    }
                });
                pagerAdapter.layoutThree.enableFragment();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        onChannelClose();
    }

    /**
     * Connection state is handled in onIceConnected and onIceDisconnected; this callback and the
     * next two do nothing.
     */
    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each batch replaces the previous one, and page one is told whether it holds any
                // reports.
                lastStats = reports;
                pagerAdapter.layoutOne.updateStatsFragment(reports.length > 0);
            }
        });
    }

    @Override
    public void onPeerConnectionError(String description) {
        onChannelError(description);
    }

    @Override
    public void onDataChannelReceived(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(message);
                    // Only "status" messages change the screen; every other message is logged.
                    if ("status".equals(json.optString("cmd"))) showStatus(json);
                    else Log.d(TAG, "Camera says " + message);
                } catch (JSONException e) {
                    // A message that is not JSON is logged and dropped.
                    Log.e(TAG, "Bad message " + message);
                }
            }
        });
    }
}
