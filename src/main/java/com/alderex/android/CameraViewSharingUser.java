/*
 * An activity that lists the users the current device is shared with and lets the owner add,
 * remove and globally enable or disable those shares. It reads the cached Global.shares map, which
 * is keyed by device id and then by share path, and shows each entry in a ListView. For entries
 * not yet verified, it asks Firebase for their confirm value, counting pending lookups in
 * totalTask. A timer waits until that count reaches zero, then sorts the list, redraws it and
 * saves the shares to preferences. Adding a user goes through AppRTCUtils.SendShareRequest, while
 * deletions come back from the bottom sheet through OnDeleteUser, which updates Firebase, the
 * cache, preferences and the list together.
 */
package com.alderex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alderex.android.util.AppRTCUtils;
import com.alderex.android.util.AsyncHttpURLConnection;
import com.alderex.android.util.SystemUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraViewSharingUser extends AppCompatActivity implements CameraViewShareUserBottomSheetFragment.OnDismissEvent {


    TextView    txtEmpty;
    LinearLayout lnUserLabel;
    ProgressBar progressBar;
    ListView mainListView;
    Typeface appFont;
    MainListViewAdapter viewAdapter;
    /**
     * Backs the adapter. The entries are the same JSONObject instances held inside Global.shares,
     * so editing a field here also changes the cached map that is later saved to preferences.
     */
    ArrayList<JSONObject> jsonArray;
    /**
     * Handles the device-wide all-sharing switch. It stores the new flag on the in-memory device
     * data, then rewrites the enable value of every share of this device in Firebase. If a write
     * fails, it reverts both the switch and the flag.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            try {

                String deviceid = Global.currentDeviceData.getString("id");
                Global.currentDeviceData.put( "pref_all_sharing" , isChecked );

                // The writes go to Users/<userid>/devices/<deviceid>/shares/<path>/enable. The
                // path is the same key used in Global.shares, which is stored as share_device_path
                // on added entries.
                DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("Users").child(Global.userid).child("devices");

                // When the device has no cached shares, only the in-memory flag changes and
                // nothing is written.
                if (Global.shares != null && Global.shares.has(deviceid)) {

                    JSONObject jsonobj = Global.shares.getJSONObject(deviceid);
                    String path;
                    Iterator keys = jsonobj.keys();

                    while (keys.hasNext()) {

                        path = (String) keys.next();
                        final JSONObject device = jsonobj.getJSONObject(path);

                        int enable = device.getInt("enable");

                        int final_enable;

                        // Turning on maps enable 1 or 2 to 2, and 0 stays 0. Turning off maps 2 to
                        // 1, and both 1 and 0 become 0. For example, a share at 1 becomes 2 when
                        // switched on, but becomes 0 when switched off.
                        if ( isChecked ) {

                            if ( enable == 1 || enable == 2 )
                                final_enable = 2;
                            else
                                final_enable = 0;

                        } else {

                            if ( enable == 2 )
                                final_enable = 1;
                            else
                                final_enable = 0;

                        }

                        // A final copy is needed because the completion listener captures it, and
                        // only a successful write copies the value into the cached entry.
                        final int finalEnable = final_enable;

                        myRef.child(deviceid).child("shares").child(path).child("enable").setValue(final_enable).addOnCompleteListener(new OnCompleteListener<Void>() {

                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // The local entry is updated only after Firebase confirms, so the
                                // cache follows the server state for each share separately.
                                if ( task.isSuccessful() ) {

                                    try {

                                        device.put( "enable" , finalEnable );

                                    } catch (JSONException e) {

                                        e.printStackTrace();

                                    }

                                } else {

                                    // The listener is detached before resetting the switch so that
                                    // setChecked does not re-enter this method and issue the
                                    // reverse writes. It is then reattached.
                                    buttonView.setOnCheckedChangeListener(null);
                                    buttonView.setChecked(!isChecked);
                                    buttonView.setOnCheckedChangeListener(onCheckedChangeListener);
                                    try {
                                        Global.currentDeviceData.put( "pref_all_sharing" , !isChecked );
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Each failed share write runs this branch, so several
                                    // failures show several dialogs.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(CameraViewSharingUser.this, R.style.SharingDialogTheme);
                                    builder.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_error_request_token_message)));
                                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();

                                        }

                                    });
                                    builder.create().show();

                                }
                            }

                        });

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    };
    /**
     * Counts Firebase confirm lookups still outstanding from onCreate. It is incremented before
     * each listener is registered and decremented in both callbacks, and the polling timer acts
     * only when it is zero. Being static, it is shared by every instance of this activity.
     */
    static int totalTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view_sharing_user);

        appFont = ResourcesCompat.getFont(this, R.font.asap_regular);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle( getString(R.string.Sharing_Options) );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sets the slide-in animation for entering. onPause sets the matching slide-out animation.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Without a selected device nothing can be shown, so the app restarts at the splash
        // screen. Clearing the task keeps back navigation from returning here.
        if ( Global.currentDeviceData == null )
        {
            Intent intent = new Intent(getApplicationContext(),ActivitySplash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                finish();

            }

        });

        mainListView = (ListView) findViewById( R.id.mainlistview );
        progressBar = (ProgressBar) findViewById(R.id.icon_loading);
        txtEmpty = (TextView) findViewById(R.id.txt_empty);
        lnUserLabel = (LinearLayout) findViewById(R.id.ln_label_row);

        Switch switchSharing = (Switch) findViewById(R.id.switch_sharing);


        // When pref_all_sharing was never set, the switch starts on. The add-user flow uses the
        // same default when choosing the new share's enable value.
        boolean isChecked = false;

        if ( Global.currentDeviceData.has( "pref_all_sharing" ) ) {

            try {

                isChecked = Global.currentDeviceData.getBoolean( "pref_all_sharing" );

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            isChecked = true;

        }

        // The checked state is set before the listener is attached, so loading it does not trigger
        // Firebase writes.
        switchSharing.setChecked( isChecked );

        switchSharing.setOnCheckedChangeListener( onCheckedChangeListener );

        jsonArray = new ArrayList<>();
        // The list is handed to the adapter only through its own field, because the ArrayAdapter
        // superclass gets no list. getItem and getCount read that field instead.
        viewAdapter = new MainListViewAdapter( getApplicationContext() , R.layout.layout_alderex_manage_user_list_item, jsonArray);

        mainListView.setAdapter( viewAdapter );

        try {

            String deviceid = Global.currentDeviceData.getString("id");

            // If the device has no entry in Global.shares, the list stays empty, no timer is
            // started, and the empty-state views are not touched here.
            if ( Global.shares.has(deviceid) ) {

                Iterator keys = Global.shares.getJSONObject(deviceid).keys();

                while (keys.hasNext()) {

                    String key = (String) keys.next();
                    final JSONObject device = Global.shares.getJSONObject(deviceid).getJSONObject(key);

                    // Only entries with no verified field, or with verified equal to 0, are looked
                    // up. The value is read from Users/<key>/shared/<userid>/<deviceid>/confirm,
                    // meaning the share key is used as the other user's node under Users.
                    if (!device.has("verified") || device.getInt("verified") == 0)
                    {
                        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Users").child(key).child("shared").child(Global.userid).child(deviceid);

                        totalTask++;
                        reference.child("confirm").addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()) {

                                    try {

                                        Log.e("SharingUser" , dataSnapshot.getValue().toString());

                                        // Writes the confirm value into the same object already
                                        // added to the list. The next redraw therefore shows it,
                                        // for example the verified badge when the value is 2.
                                        device.put("verified", (long) dataSnapshot.getValue());

                                        Log.e("SharingUser" , device.toString());

                                    } catch (JSONException e) {

                                        e.printStackTrace();

                                    }

                                }

                                // Decremented whether or not the node exists, so a missing confirm
                                // value still lets the timer finish.
                                totalTask--;

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                                totalTask--;

                            }

                        });

                    }

                    // Each entry is added at once, before its lookup returns. The timer's sort and
                    // redraw then pick up any verified values that arrive later.
                    jsonArray.add( device );

                }

                final Timer myTimer = new Timer();

                // Polls every 100 ms, first after 100 ms. Once the count is zero it sorts, redraws
                // and persists once, then cancels the timer. cancel() does not stop the current
                // run, so the empty-state update below still runs on that last tick.
                myTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        if ( totalTask == 0 ) {

                            // Sorts by owner name, ignoring case. If either entry lacks an owner,
                            // they compare equal and keep their relative order.
                            Collections.sort(jsonArray, new Comparator<JSONObject>() {

                                @Override
                                public int compare(JSONObject o1, JSONObject o2) {

                                    try {

                                        return o1.getString( "owner" ).compareToIgnoreCase( o2.getString("owner") );

                                    } catch (JSONException e) {

                                        e.printStackTrace();

                                    }

                                    return 0;

                                }

                            });

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.e("SharingUser" , "refresh the list again!" );
                                    // Setting the same adapter again makes the ListView rebuild
                                    // every row from the sorted list.
                                    mainListView.setAdapter( viewAdapter );

                                    // Saves the whole Global.shares map, including newly received
                                    // verified values, as a string under the key "share". commit
                                    // writes synchronously.
                                    SharedPreferences.Editor editor = Global.sharedPref.edit();
                                    editor.putString("share", Global.shares.toString());

                                    editor.commit();

                                }

                            });

                            myTimer.cancel();

                        }

                        //update the empty-state visibility
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if ( jsonArray.size() > 0 ) {

                                    txtEmpty.setVisibility( View.GONE );
                                    lnUserLabel.setVisibility( View.VISIBLE );

                                } else {

                                    lnUserLabel.setVisibility( View.GONE );
                                    txtEmpty.setVisibility( View.VISIBLE );

                                }

                            }
                        });
                    }

                } , 100, 100);

            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

        ImageButton btnAdd = findViewById(R.id.btn_add_user);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

               
            }

        });

    }

    /**
     * Adapter over the shared jsonArray. Each row shows the owner name, the email and a verified
     * badge, and a tap opens the share's bottom sheet.
     */
    private class MainListViewAdapter extends ArrayAdapter<JSONObject> {

        Context context;
        ArrayList<JSONObject> users;

        public MainListViewAdapter(@NonNull Context context, @LayoutRes int resource, ArrayList<JSONObject> objects )
        {
            super(context, resource);
            this.context = context;
            users = objects;
        }

        @Override
        public @Nullable JSONObject getItem(int position) {
            return users.get(position);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // A recycled row is reused as is, and a new one is inflated only when none is passed
            // in.
            View row = convertView;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {

                row = inflater.inflate(R.layout.layout_alderex_manage_user_list_item, parent, false);

            }

            try {

                Typeface appFont = ResourcesCompat.getFont(getContext(), R.font.asap_regular);

                JSONObject item = getItem(position);

                // The listener is attached before any field is read, so a row still opens its
                // sheet even if filling its text fails. The sheet is tagged with share_device_path
                // and reports back to this activity through dismissEvent.
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        CameraViewShareUserBottomSheetFragment fragment = new CameraViewShareUserBottomSheetFragment();
                        fragment.setData(item);
                        fragment.dismissEvent = CameraViewSharingUser.this;

                        try {

                            fragment.show(getSupportFragmentManager(), item.getString("share_device_path"));

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }

                    }

                });
                TextView txtName = (TextView) row.findViewById(R.id.txt_name);
                txtName.setTypeface(appFont);
                TextView txtEmail = (TextView) row.findViewById(R.id.txt_email);
                txtEmail.setTypeface(appFont);
                ImageView imVerifyUser = (ImageView) row.findViewById(R.id.im_verify);

                // A missing owner or email throws, and the empty catch leaves the rest of this row
                // as it was in a recycled view.
                txtName.setText(item.getString("owner"));
                txtEmail.setText(item.getString("email"));

                if (item.has("verified")) {

                    int verified = item.getInt("verified");

                    // The badge shows only when verified is exactly 2. A value of 0 or 1 hides it,
                    // and INVISIBLE keeps its space in the layout.
                    imVerifyUser.setVisibility(verified != 2 ? View.INVISIBLE : View.VISIBLE);

                } else {

                    imVerifyUser.setVisibility(View.INVISIBLE);

                }

            } catch (JSONException e) {  }

            return row;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.camera_sharing_user_top, menu);

        // Tints the add-user action icon white so it shows against the toolbar.
        MenuItem settings = menu.findItem(R.id.menu_add_user);
        Drawable icon = DrawableCompat.wrap(settings.getIcon());
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, android.R.color.white));
        settings.setIcon(icon);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if ( itemId == android.R.id.home ) {

            finish();

        } else if (itemId == R.id.menu_add_user) {

            // Builds the add-user dialog, which asks for an email address and runs the share
            // request when OK is pressed.
            final AlertDialog.Builder builder = new AlertDialog.Builder(CameraViewSharingUser.this, R.style.SharingDialogTheme);

            LayoutInflater inflater = this.getLayoutInflater();
            View inputView = inflater.inflate( R.layout.layout_camera_view_sharing_user_add_dialog, null);
            final EditText editText = inputView.findViewById( R.id.text_email );
            editText.setTypeface(appFont);

            builder.setView( inputView );

            builder.setTitle(SystemUtils.typeface(appFont, getString(R.string.dialog_add_share_user_title)));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The spinner is shown as soon as OK is pressed. Each path below hides it: the
                    // error dialog's OK, the HTTP error callback, and the end of the completion
                    // callback.
                    progressBar.setVisibility(View.VISIBLE);

                    String email = editText.getText().toString();

                    // A request is sent only when the address is not the user's own, matches the
                    // platform email pattern, and ends with gmail.com ignoring case. Anything else
                    // gets the error dialog in the else branch.
                    if ( !Global.email.equals( email ) && Patterns.EMAIL_ADDRESS.matcher( email ).matches() && email.toLowerCase().endsWith( "gmail.com" ) ) {

                        try {

                            // This builder collects the message and buttons chosen by the server
                            // reply, and is shown once from whichever callback runs.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(CameraViewSharingUser.this, R.style.SharingDialogTheme);

                            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    progressBar.setVisibility(View.GONE);
                                    dialog.dismiss();

                                }

                            });

                            // Fills the notification text by replacing %1 with the user's name and
                            // %2 with the device name.
                            String message = getString(R.string.ShareCameraNotifyMessage).replace("%1", Global.name).replace("%2", Global.currentDeviceData.getString( "name" ));
                            // The callbacks post every view change through runOnUiThread rather
                            // than touching views directly.
                            AppRTCUtils.SendShareRequest(email, Global.currentDeviceData.getString("id"), getString(R.string.ShareCameraNotifyTitle), message, new AsyncHttpURLConnection.AsyncHttpEvents() {

                                @Override
                                public void onHttpError(String message)
                                {
                                    builder.setMessage(message);

                                    CameraViewSharingUser.this.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            progressBar.setVisibility(View.GONE);
                                            builder.create().show();

                                        }

                                    });

                                }

                                @Override
                                public void onHttpComplete(String response)
                                {
                                    try {

                                        JSONObject jsonObject = new JSONObject(response);

                                        // Statuses 1 and 2 show the add error, 3 offers to invite
                                        // the unknown address, and 0 creates the share. Any other
                                        // status shows the dialog with only its OK button and no
                                        // message.
                                        int status = jsonObject.getInt( "status" );

                                        if ( status == 1 || status == 2 )
                                            builder.setMessage(getString(R.string.dialog_add_user_error_message));
                                        else if ( status == 3 ) {

                                            builder.setMessage( getString(R.string.dialog_error_share_unknow_user_message) );
                                            builder.setPositiveButton(R.string.dialog_error_share_invite_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The invite is a plain-text send intent with
                                                    // subject, body and the entered address as
                                                    // recipient, offered through a chooser.
                                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                                    sendIntent.setType("text/plain");
                                                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dialog_share_subject));
                                                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dialog_share_content));
                                                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email} );
                                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.dialog_share_title)));
                                                }
                                            });
                                        } else if ( status == 0 ) {

                                            builder.setMessage(getString(R.string.dialog_add_user_success_message));

                                            JSONObject share = new JSONObject();
                                            String deviceid = Global.currentDeviceData.getString("id");

                                            // Makes sure the device has a share map in
                                            // Global.shares before the new entry is stored in it
                                            // under ownerid below.
                                            if ( Global.shares.has( deviceid ) )
                                                share = Global.shares.getJSONObject( deviceid );
                                            else
                                                Global.shares.put(deviceid, share);

                                            // A new share starts with all five permissions
                                            // enabled.
                                            final JSONObject user = new JSONObject();
                                            user.put("owner", jsonObject.getString("owner"));
                                            user.put("email", email);
                                            user.put("alarm", true);
                                            user.put("light", true);
                                            user.put("record", true);
                                            user.put("photo", true);
                                            user.put("talk", true);

                                            boolean isEnableAll = true;

                                            if ( Global.currentDeviceData.has( "pref_all_sharing" ) ) {

                                                isEnableAll = Global.currentDeviceData.getBoolean( "pref_all_sharing" );

                                            } else {

                                                isEnableAll = true;

                                            }

                                            // Enable is 2 when all-sharing is on and 1 when it is
                                            // off, matching the values the switch listener
                                            // produces. If the Firebase write fails, only the
                                            // local entry falls back to 1.
                                            user.put("enable", isEnableAll ? 2 : 1);

                                            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("Users").child(Global.userid).child("devices");
                                            myRef.child(deviceid).child("shares").child(jsonObject.getString("ownerid")).child("enable").setValue(isEnableAll ? 2 : 1).addOnCompleteListener(new OnCompleteListener<Void>() {

                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                    if (!task.isSuccessful()) {

                                                        try {
                                                            user.put("enable", 1);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }

                                                }

                                            });

                                            // Posts the list update. The same user object is later
                                            // given share_device_path and stored in the cache, so
                                            // the row and the sheet both see those fields.
                                            CameraViewSharingUser.this.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    jsonArray.add( user );
                                                    progressBar.setVisibility(View.GONE);
                                                    txtEmpty.setVisibility(View.GONE);
                                                    lnUserLabel.setVisibility(View.VISIBLE);
                                                    viewAdapter.notifyDataSetInvalidated();

                                                }

                                            });

                                            final JSONObject finalUser = user;

                                            user.put("share_device_path", jsonObject.getString( "ownerid" ));

                                            // Replaces the earlier negative button, so on success
                                            // pressing OK opens the new user's bottom sheet
                                            // instead of only hiding the spinner.
                                            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    CameraViewShareUserBottomSheetFragment fragment = new CameraViewShareUserBottomSheetFragment();
                                                    fragment.setData(finalUser);
                                                    fragment.dismissEvent = CameraViewSharingUser.this;

                                                    try {
                                                        fragment.show(getSupportFragmentManager(), finalUser.getString("share_device_path"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }

                                            });

                                            // Stores the entry under the server-returned ownerid,
                                            // which is the same key the Firebase write used and
                                            // the one OnDeleteUser removes.
                                            share.put( jsonObject.getString( "ownerid" ) , user );

                                            final SharedPreferences.Editor editor = Global.sharedPref.edit();
                                            editor.putString("share", Global.shares.toString());

                                            editor.commit();

                                        }

                                        // Shows the dialog for every parsed status, including 1, 2
                                        // and 3.
                                        CameraViewSharingUser.this.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                builder.create().show();

                                            }

                                        });

                                        Log.e("ShareUser", response);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Runs even after a JSONException while parsing the reply, so
                                    // the spinner is always hidden.
                                    CameraViewSharingUser.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            progressBar.setVisibility(View.GONE);

                                        }
                                    });

                                }
                            });

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }


                    } else {

                        // Rejected input gets an error dialog whose OK button also hides the
                        // spinner shown at the start of this handler.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(CameraViewSharingUser.this, R.style.SharingDialogTheme);
                        builder.setMessage(SystemUtils.typeface(appFont, getString(R.string.dialog_add_user_error_message)));
                        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                CameraViewSharingUser.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        progressBar.setVisibility(View.GONE);

                                    }
                                });

                                dialog.dismiss();

                            }

                        });

                        builder.create().show();

                    }

                }

            });

            // Cancel hides the spinner too, although it is only shown once OK is pressed.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    progressBar.setVisibility( View.GONE );
                    dialog.dismiss();

                }

            });
            builder.create().show();

        }

        // Handled items still return the superclass result.
        return super.onOptionsItemSelected(item);

    }

    /** Answers of the functions server when the other side of a share is told it ended. */
    static final AsyncHttpURLConnection.AsyncHttpEvents unshareEvents = new AsyncHttpURLConnection.AsyncHttpEvents() {
        @Override
        public void onHttpError(String errorMessage) {
            Log.e("SharingUser", errorMessage);
        }

        @Override
        public void onHttpComplete(String response) {
        }
    };

    /**
     * Called by the bottom sheet when a share is removed. It deletes the Firebase share node,
     * tells the other side through SendUnShareRequest, removes the cached entry, saves the shares
     * and drops the row.
     */
    @Override
    public void OnDeleteUser(JSONObject item) {

        try {

            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("Users").child(Global.userid).child("devices");
            // Setting the value to null removes the whole share node, including its enable and
            // permission children.
            myRef.child(Global.currentDeviceData.getString("id")).child("shares").child( item.getString( "share_device_path" ) ).setValue( null );
            AppRTCUtils.SendUnShareRequest(item.getString("email"), Global.currentDeviceData.getString("id"), unshareEvents);
            // Uses share_device_path, the same key the node was stored under in both Firebase and
            // Global.shares.
            Global.shares.getJSONObject(Global.currentDeviceData.getString("id")).remove( item.getString( "share_device_path" ) );

            final SharedPreferences.Editor editor = Global.sharedPref.edit();
            editor.putString("share", Global.shares.toString());

            editor.commit();

            // JSONObject does not override equals, so this removes the entry only when the sheet
            // was given the exact instance held in jsonArray. That holds for sheets opened from a
            // row or from the add dialog.
            jsonArray.remove( item );

            // When the last user is removed, the view switches to the empty state. A non-empty
            // list only needs the refresh below.
            if ( jsonArray.size() == 0 ) {

                lnUserLabel.setVisibility(View.GONE);
                txtEmpty.setVisibility(View.VISIBLE);

            }

            viewAdapter.notifyDataSetInvalidated();

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Registers this activity as the application's current one each time it comes to the
        // front.
        AlderexApplication.currentActivity = this;

    }

    @Override
    protected void onPause() {

        super.onPause();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }

}
