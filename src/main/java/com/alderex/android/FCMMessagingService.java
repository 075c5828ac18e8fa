/*
 * Handles Firebase Cloud Messaging traffic for the app: data messages carry a "cmd" key that
 * drives the shared viewer or camera objects held in Global, and notification payloads become
 * system notifications. Which commands apply depends on Global.type: type 1 works on
 * Global.viewer, Global.cameraList and dialogs over the current activity, while type 2 works on
 * Global.camera and replies to the console that sent the command. Devices reach each other through
 * AppRTCUtils.SendCommandMessage, so a "checkstatus" sent to a type 2 device comes back to the
 * sender as "status", and the Interrupt button of a type 1 dialog sends "forceroom" the other way.
 * onNewToken keeps the messaging token in preferences and in the Firebase database.
 */
package com.alderex.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.alderex.android.util.AppRTCUtils;
import com.alderex.android.util.AsyncHttpURLConnection;
import com.alderex.android.util.SystemUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMMessagingService extends FirebaseMessagingService {

    public FCMMessagingService() {
        super();
    }

    int batteryLevel;
    int batteryVoltage;
    int temperature;
    boolean isCharging;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("NotificationReceiver", "Receive notification message");
        // A message carrying both a data map and a notification payload goes through both blocks
        // of this method, data commands first.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d("NotificationReceiver", "receive command " + data.toString());
            // Type 1 commands. The "cmd" key must be present, since a switch on a null String
            // throws NullPointerException.
            if (Global.type == 1) {
                String cmd = data.get("cmd");
                switch (cmd) {
                    case "joinroom": {
                        // { "cmd": "joinroom", "roomid": "121231233", "token": "camera token id"}
                        Log.e("FCMMessageService", "Join room received!");
                        String roomid = data.get("roomid");
                        String rotation = data.get("rotation");
                        String camera_token = data.get("token");
                        // Defaults used when the sender leaves the keys out are two cameras, flash
                        // available and an empty model; parsed values replace them.
                        int camera_couter = 2, availableFlash = 1;
                        String model = "";
                        if (data.containsKey("cameracouter")) {
                            camera_couter = Integer.parseInt(data.get("cameracouter"));
                        }
                        if (data.containsKey("availableflash")) {
                            availableFlash = Integer.parseInt(data.get("availableflash"));
                        }
                        if (data.containsKey("model")) {
                            model = data.get("model");
                        }
                        try {
                            // Connects only while a viewer screen is alive and shows the device
                            // whose token matches the sender's, so a join from any other camera is
                            // dropped. A missing "token" in currentDeviceData makes getString
                            // throw JSONException, which the catch below takes.
                            if (Global.viewer != null && !Global.viewer.isFinishing() && !Global.viewer.isDestroyed()) {
                                if (Global.currentDeviceData.getString("token").equals(camera_token)) {
                                    ((CameraViewPeerService) Global.viewer).ConnectToRoom(roomid, false, false, 0, rotation, camera_couter, availableFlash, model);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "fullroom": {
                        // { "cmd": "fullroom", "token": "camera token id"}
                        String username = data.get("user");
                        // camera_token names the camera that reported the full room; the Interrupt
                        // button sends "forceroom" back to that token.
                        String camera_token = data.get("token");
                        if (AlderexApplication.currentActivity instanceof CameraViewPeerService) {
                            // showingDialogIndex is a bit mask with one bit per dialog kind: 2 is
                            // full room, 4 is reject and 8 is error. A kind already on screen is
                            // not shown again. Its bit is set here, before the dialog is posted,
                            // so a second message that comes first shows no second dialog; the
                            // dialog's button clears it.
                            if ((((CameraViewPeerService) Global.viewer).showingDialogIndex & 2) == 0) {
                                ((CameraViewPeerService) Global.viewer).showingDialogIndex |= 2;
                                // The dialog has to be built and shown on the UI thread, because
                                // onMessageReceived runs on a background thread of the messaging
                                // service.
                                AlderexApplication.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AlderexApplication.currentActivity, R.style.SharingDialogTheme);
                                        String content = getString(R.string.dialog_warning_full_room_shared_user_message);
                                        // With a "user" value the owner text is shown with %1
                                        // replaced by that name and an Interrupt button is added;
                                        // without one the shared-user text is shown with only the
                                        // OK button.
                                        if (username != null) {
                                            content = getString(R.string.dialog_warning_full_room_owner_message).replace("%1", username);
                                            builder.setPositiveButton(getString(R.string.Interrupt).toUpperCase(), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // send message to camera
                                                    try {
                                                        JSONObject message = new JSONObject();
                                                        // The reply address is this device's own token; a
                                                        // type 2 receiver handles "forceroom" by calling
                                                        // connectToRoom with that token and no user name.
                                                        message.put("cmd", "forceroom");
                                                        message.put("token", Global.token);
                                                        AppRTCUtils.SendCommandMessage(camera_token, message, new AsyncHttpURLConnection.AsyncHttpEvents() {
                                                            @Override
                                                            public void onHttpError(String errorMessage) {
                                                                Log.e("NotificationReceiver", errorMessage);
                                                            }

                                                            @Override
                                                            public void onHttpComplete(String response) {
                                                                Log.d("NotificationReceiver", response);
                                                            }
                                                        });
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    ((CameraViewPeerService) Global.viewer).showingDialogIndex &= ~2;
                                                }
                                            });
                                        }
                                        builder.setMessage(SystemUtils.typeface(ResourcesCompat.getFont(getApplicationContext(), R.font.asap_regular), content));
                                        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK leaves the room, but disconnect is called only
                                                // while the viewer still exists and is not finishing
                                                // or destroyed.
                                                if (Global.viewer != null && !Global.viewer.isFinishing() && !Global.viewer.isDestroyed()) {
                                                    ((CameraViewPeerService) Global.viewer).disconnect();
                                                }
                                                dialog.dismiss();
                                                ((CameraViewPeerService) Global.viewer).showingDialogIndex &= ~2;
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                        ((CameraViewPeerService) Global.viewer).showingDialogIndex |= 2;
                                    }
                                });
                            }
                        }
                    }
                    break;
                    case "rejectroom": {
                        // { "cmd": "rejectroom"}
                        if (AlderexApplication.currentActivity instanceof CameraViewPeerService) {
                            if ((((CameraViewPeerService) Global.viewer).showingDialogIndex & 4) == 0) {
                                ((CameraViewPeerService) Global.viewer).showingDialogIndex |= 4;
                                AlderexApplication.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AlderexApplication.currentActivity, R.style.SharingDialogTheme);
                                        String content = getString(R.string.dialog_warning_shared_user_interrupt_message);
                                        builder.setMessage(SystemUtils.typeface(ResourcesCompat.getFont(getApplicationContext(), R.font.asap_regular), content));
                                        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                ((CameraViewPeerService) Global.viewer).showingDialogIndex &= ~4;
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                        ((CameraViewPeerService) Global.viewer).showingDialogIndex |= 4;
                                    }
                                });
                            }
                        }
                    }
                    break;
                    case "errorroom": {
                        if (AlderexApplication.currentActivity instanceof CameraViewPeerService) {
                            if ((((CameraViewPeerService) Global.viewer).showingDialogIndex & 8) == 0) {
                                ((CameraViewPeerService) Global.viewer).showingDialogIndex |= 8;
                                AlderexApplication.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AlderexApplication.currentActivity, R.style.SharingDialogTheme);
                                        String content = getString(R.string.dialog_error_init_connection_message);
                                        builder.setMessage(SystemUtils.typeface(ResourcesCompat.getFont(getApplicationContext(), R.font.asap_regular), content));
                                        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                ((CameraViewPeerService) Global.viewer).showingDialogIndex &= ~8;
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                        ((CameraViewPeerService) Global.viewer).showingDialogIndex |= 8;
                                    }
                                });
                            }
                        }
                    }
                    break;
                    case "status": {
                        Log.e("FCMMessageService", "Receive status check request!");
                        // { "cmd": "status", "token": "camera token id"}
                        if (Global.cameraList != null) {
                            // The token identifies the camera that answered an earlier
                            // "checkstatus"; it is handed to cameraList.updateCameraStat, and
                            // nothing happens when no camera list is set.
                            String camera_token = data.get("token");
                            Global.cameraList.updateCameraStat(camera_token);
                        }
                    }
                    break;
                    case "notification": {
                        String title = data.get("title");
                        String message = data.get("message");
                        // Builds a system notification from the "title" and "message" keys the
                        // same way as the notification-payload block at the end of this method.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.alderex.android.notifications")
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                        R.mipmap.ic_launcher))
                                .setSmallIcon(R.drawable.icon_alderex_white)
                                .setContentTitle(title)
                                .setContentText(message);

                        Intent resultIntent = new Intent(getApplicationContext(), ActivitySplash.class);
                        // Tapping the notification opens ActivitySplash in a new task, clearing
                        // the task the app already had.
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share
                        // one PendingIntent that is updated in place; as the intent has no extras,
                        // every tap opens the same screen.
                        PendingIntent pendingIntent =
                                PendingIntent.getActivity(getApplicationContext(),
                                        0,
                                        resultIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                        mBuilder.setContentIntent(pendingIntent);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                        Notification notification = mBuilder.build();
                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // From Android O a notification is posted only to an existing channel.
                        // Creating a channel whose id already exists makes no second channel, so
                        // this runs on every message.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel notificationChannel = new NotificationChannel("com.alderex.android.notifications", "Channel alderex alarm notifications", NotificationManager.IMPORTANCE_DEFAULT);
                            mNotificationManager.createNotificationChannel(notificationChannel);
                        }
                        // The id is the current time in milliseconds cut to its low 32 bits, so
                        // notifications posted in different milliseconds get different ids and do
                        // not replace each other; two in the same millisecond share one id.
                        mNotificationManager.notify((int) System.currentTimeMillis(), notification);
                    }
                    break;
                }
            }
            // Type 2 commands come from a console and carry its token, which is both the room to
            // join and the address for replies.
            if (Global.type == 2) {
                // receive
                // { "cmd": "openroom", "token": "console token id"}
                // { "cmd": "forceroom", "token": "console token id"}
                String console_token = data.get("token");
                // With no camera object yet, the command is saved as JSON under key "cmd" in the
                // "lastcmd" preferences and the app is restarted at ActivitySplash. The switch
                // below still runs, but only "checkstatus" acts then, since the other cases need
                // Global.camera.
                if (Global.camera == null) {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("lastcmd", Context.MODE_PRIVATE).edit();
                    JSONObject cmdJson = new JSONObject();
                    try {
                        cmdJson.put("cmd", data.get("cmd"));
                        cmdJson.put("token", console_token);
                        if(data.containsKey("user")){
                            cmdJson.put("user",data.get("user"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    editor.putString("cmd", cmdJson.toString());
                    // commit() writes synchronously, so the saved command is stored before the
                    // activity is started; apply() would write it later.
                    editor.commit();
                    Intent intent = new Intent(getApplicationContext(), ActivitySplash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                String cmd = data.get("cmd");
                // As in the type 1 branch, "cmd" must be present for this switch.
                switch (cmd) {
                    case "openroom": {
                        String username = data.get("user");
                        if (Global.camera != null) {
                            // "openroom" passes the sender's "user" value, where "forceroom" below
                            // passes null.
                            Global.camera.connectToRoom(console_token, username);
                        }
                    }
                    break;
                    case "forceroom": {
                        if (Global.camera != null) {
                            Global.camera.connectToRoom(console_token, null);
                        }
                    }
                    break;
                    case "switchcamera": {
                        if (Global.camera != null) {
                            Global.camera.peerConnectionClient.switchCamera();
                        }
                    }
                    break;
                    case "closeroom":
                        break;
                    case "checkstatus": {
                        // Replies with a "status" command carrying this device's token; a type 1
                        // receiver hands that token to its camera list. Both results of the HTTP
                        // call are ignored.
                        JSONObject statusJson = new JSONObject();
                        try {
                            statusJson.put("cmd", "status");
                            statusJson.put("token", Global.token);
                            AppRTCUtils.SendCommandMessage(console_token, statusJson, new AsyncHttpURLConnection.AsyncHttpEvents() {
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
                    break;
                    case "wakeup": {
                        Log.e("MessagingService", "wakeup received");
                        if (Global.camera != null) {
                            Global.camera.wakeupDevice();
                        }
                    }
                    break;
                }
            }
        }
        // Notification payload, handled after any data commands of the same message.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
            // Without a body nothing is shown, even when a title came.
            if(message==null){
                return;
            }
            // This marker title flags a camera-share notice. The body holds two fields joined by
            // the literal "|~|", which is why the regex escapes the pipes: "A|~|B" puts A into %1
            // and B into %2 of the localized text. A body without the separator has no parts[1]
            // and throws ArrayIndexOutOfBoundsException.
            if(title!=null && title.equals("***SharedACamera***")){
                title = getString(R.string.ShareCameraNotifyTitle);
                String[] parts = message.split("\\|~\\|");
                message = getString(R.string.ShareCameraNotifyMessage).replace("%1",parts[0]).replace("%2",parts[1]);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.alderex.android.notifications")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.icon_alderex_white)
                    .setContentTitle(title)
                    .setContentText(message);

            Intent resultIntent = new Intent(getApplicationContext(), ActivitySplash.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getApplicationContext(),
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            Notification notification = mBuilder.build();
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("com.alderex.android.notifications", "Channel alderex alarm notifications", NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            // Same time-based id as the "notification" command above, so each message adds a new
            // notification.
            mNotificationManager.notify((int) System.currentTimeMillis(), notification);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Nothing is stored unless a Firebase user is signed in, and a null or empty token is
        // ignored as well.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            if (token != null && token.length() > 0) {
                Global.token = token;
                // When the preferences are not loaded yet, the Global fields the rest of the
                // method reads (type, imei, the user's name and photo) are filled here first; imei
                // is part of the database path for type 2.
                if (Global.sharedPref == null) {
                    Global.sharedPref = this.getApplicationContext().getSharedPreferences("appdata", Context.MODE_PRIVATE);
                    Global.type = Global.sharedPref.getInt("type", 0);
                    Global.appContext = getApplicationContext();
                    Global.imei = AppRTCUtils.getDeviceID(getApplicationContext());
                    Global.token = token;
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        Global.name = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                        Global.photo_url = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() == null ? null : FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString();
                    }
                }
                // The token is saved under key "token" in the "appdata" preferences before the
                // database write.
                SharedPreferences.Editor editor = Global.sharedPref.edit();
                editor.putString("token", Global.token);
                editor.commit();
                DatabaseReference mDatabase;
                mDatabase = FirebaseDatabase.getInstance().getReference("Users");

                // Without a user id nothing goes to the database. Type 1 keeps one token per user
                // at Users/<userid>/token; any other type, including 0 when none is saved, keeps
                // one per device at Users/<userid>/devices/<imei>/token.
                if (Global.userid != null)
                    if (Global.type == 1) {
                        FirebaseDatabase.getInstance().getReference("Users").child(Global.userid).child("token").setValue(Global.token);
                    } else {
                        mDatabase.child(Global.userid).child("devices").child(Global.imei).child("token").setValue(Global.token);
                    }
            }
        }
    }

}
