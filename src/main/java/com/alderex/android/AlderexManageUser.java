/*
 * Lists every user the account's devices are shared with and lets the user select and remove them.
 * parseData flattens Global.shares, a JSON object of device id to share id to user object, into
 * one list sorted by owner, which MainListViewAdapter shows. Selection lives in editMode,
 * selectedCounter and selectedEmail, which the menu items, the cancel button and each row's
 * checkbox listener update together. deleteSelectedUser removes the selected users' shares in
 * Firebase and in Global.shares, saves the JSON to shared preferences and rebuilds the list. The
 * click handlers use menuSelect and menuUnselectAll, so they rely on onCreateOptionsMenu having
 * run.
 */
package com.alderex.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alderex.android.util.AppRTCUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AlderexManageUser extends AppCompatActivity {
    ListView listView;
    LinearLayout lnEditModeBar;
    TextView txtSelectedCount;
    EditText txtEmpty;
    MenuItem menuSelect;
    MenuItem menuUnselectAll;

    /**
     * True while row checkboxes are shown; it decides which of menuSelect and menuUnselectAll is
     * visible.
     */
    boolean editMode = false;
    /**
     * selectedCounter counts checked rows. selectedEmail holds the email of each selected user,
     * whether its row is shown or not.
     */
    int selectedCounter = 0;
    ArrayList<String> selectedEmail = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alderex_manage_user);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow shows outside edit mode; entering edit mode hides it and leaving restores
        // it.
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.list_view);
        lnEditModeBar = (LinearLayout) findViewById(R.id.ln_edit_mode_bar);
        txtSelectedCount = (TextView) findViewById(R.id.txt_selected_count);
        txtEmpty = (EditText) findViewById(R.id.txt_empty);

        ImageButton btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        Button btn_delete_user = (Button) findViewById(R.id.btn_delete);

        // Xử lý khi nút cancel action bar được click
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode hides the checkboxes but keeps selectedCounter, selectedEmail
                // and the checked states, so a later select shows the same selection.
                editMode = false;
                lnEditModeBar.setVisibility(View.GONE);
                menuSelect.setVisible(!editMode);
                menuUnselectAll.setVisible(editMode);
                ((MainListViewAdapter)listView.getAdapter()).hideRowsCheckbox();

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        });

        // Xử lý khi người dùng ấn nút xóa người dùng
        btn_delete_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected only an information dialog with a single dismiss button
                // appears, and nothing is deleted.
                if (selectedCounter > 0) {
                    final AlertDialog.Builder b = new AlertDialog.Builder(AlderexManageUser.this, R.style.SharingDialogTheme);
                    b.setTitle(getString(R.string.dialog_warning_delete_user_confirm_title));
                    b.setMessage(getString(R.string.dialog_warning_delete_user_confirm_message));
                    b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { // Confirmed, delete the selected users
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteSelectedUser();
                            dialog.dismiss();
                        }
                    });


                    // Show popup
                    AlertDialog alert = b.create();
                    alert.show();
                } else {
                    final AlertDialog.Builder b = new AlertDialog.Builder(AlderexManageUser.this, R.style.SharingDialogTheme);
                    b.setTitle(getString(R.string.dialog_warning_delete_user_confirm_title));
                    b.setMessage(getString(R.string.dialog_warning_delete_0user_message));
                    b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Show popup
                    AlertDialog alert = b.create();
                    alert.show();
                }
            }
        });

        // Parse data to list unique users and ascending sort by name.
        ArrayList<JSONObject> uniqueUsers = parseData();
        // The empty hint is hidden only when there are users; otherwise it keeps the visibility
        // set in the layout.
        if (uniqueUsers.size() > 0) txtEmpty.setVisibility(View.GONE);
        MainListViewAdapter listviewadapter = new MainListViewAdapter(this, R.layout.layout_alderex_manage_user_list_item, uniqueUsers);
        listView.setAdapter(listviewadapter);
        // Shows the starting count, 0, before any row exists.
        updateCounterOnInterface();
    }

    /**
     * Walks every device in Global.shares and every share under it, keeping the first user object
     * met for each share key and skipping copies under later devices. A JSONException stops the
     * walk and returns what was gathered so far, still sorted.
     */
    private ArrayList<JSONObject> parseData() {
        ArrayList<JSONObject> uniqueUsers = new ArrayList<JSONObject>();
        try {
            // Users are deduplicated by their share key
            ArrayList<String> emailList = new ArrayList<String>();
            Iterator<String> iterator = Global.shares.keys(); // Device ids
            // Get all sharing user of all device
            while (iterator.hasNext()) {
                String deviceId = iterator.next();
                JSONObject shareObj = Global.shares.getJSONObject(deviceId);
                Iterator<String> iterSub = shareObj.keys();
                while (iterSub.hasNext()) {
                    String key = iterSub.next();
                    if (!emailList.contains(key)) {
                        uniqueUsers.add(shareObj.getJSONObject(key));
                        emailList.add(key);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sort list
        Collections.sort(uniqueUsers, new Comparator<JSONObject>() {
            public int compare(JSONObject s1, JSONObject s2) {
                int retval = 0;
                try {
                    retval = s1.getString("owner").compareToIgnoreCase(s2.getString("owner"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return retval;
            }
        });

        return uniqueUsers;
    }

    /**
     * For each selected email it scans every device's shares and in each device removes the first
     * share whose email matches: the Firebase entry under
     * Users/<Global.userid>/devices/<deviceId>/shares/<shareId>, an unshare request through
     * AppRTCUtils, and the local JSON entry. A JSONException, such as from a share without an
     * email, jumps to the catch, keeping removals already made but skipping the cache write and
     * the list reset.
     */
    private void deleteSelectedUser(){
        try {
            for (String email : selectedEmail) {
                Iterator<String> iterator1 = Global.shares.keys(); // Device ids
                while(iterator1.hasNext()) {
                    String deviceId = iterator1.next();
                    JSONObject device = Global.shares.getJSONObject(deviceId);
                    Iterator<String> iterator2 = device.keys(); // Share ids of the device
                    while(iterator2.hasNext()) {
                        String shareId = iterator2.next();
                        JSONObject user = device.getJSONObject(shareId);
                        if(user.getString("email").equals(email)){
                            // Delete from firebase (of that device)
                            DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Users");
                            ref.child(Global.userid).child("devices").child(deviceId).child("shares").child(shareId).removeValue();
                            AppRTCUtils.SendUnShareRequest(email, deviceId, CameraViewSharingUser.unshareEvents);

                            // Delete from local storage
                            device.remove(shareId);
                            // Leaves the device's key iteration right after removing from that
                            // same object, so each email removes at most one share per device.
                            break;
                        }
                    }
                }
            }
            // Update cache
            SharedPreferences.Editor editor = Global.sharedPref.edit();
            // commit writes synchronously, so the saved JSON matches Global.shares when this
            // returns.
            editor.putString("share", Global.shares.toString());
            editor.commit();


            // Parse data to list unique users and ascending sort by name.
            ArrayList<JSONObject> uniqueUsers = parseData();
            txtEmpty.setVisibility(uniqueUsers.size() > 0 ? View.GONE : View.VISIBLE);
            // A new adapter starts with an empty rows list, so later checkbox calls reach only
            // views it inflates; the selection state below is cleared to match the rebuilt list.
            listView.setAdapter(new MainListViewAdapter(this,R.layout.layout_alderex_manage_user_list_item, uniqueUsers));
            selectedCounter = 0;
            selectedEmail.clear();
            editMode = false;
            lnEditModeBar.setVisibility(View.GONE);
            menuSelect.setVisible(!editMode);
            menuUnselectAll.setVisible(editMode);
            ((MainListViewAdapter)listView.getAdapter()).hideRowsCheckbox();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the current one in AlderexApplication each time it comes to the
        // front.
        AlderexApplication.currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the slide-right animation for the transition as this screen goes away, the reverse
        // of the slide-left set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alderex_manage_user, menu);

        // Tint the overflow menu icon white
        Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.menu_more).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
        menu.findItem(R.id.menu_more).setIcon(drawable);

        menuSelect = menu.findItem(R.id.menu_select);
        menuUnselectAll = menu.findItem(R.id.menu_unselect_all);
        // Unselect all stays hidden until edit mode starts.
        menuUnselectAll.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read fresh each time, because deleteSelectedUser replaces the adapter.
        MainListViewAdapter listviewadapter = ((MainListViewAdapter)listView.getAdapter());
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_unselect_all:
                // Unchecking the inflated rows fires their listeners, which decrement the count
                // and drop emails; the reset below still leaves exactly zero and an empty list,
                // covering users whose rows were never inflated.
                listviewadapter.checkAllRows(false);
                selectedCounter = 0;
                selectedEmail.clear();
                updateCounterOnInterface();
                break;
            case R.id.menu_select_all:
                editMode = true;
                menuSelect.setVisible(!editMode);
                menuUnselectAll.setVisible(editMode);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                lnEditModeBar.setVisibility(View.VISIBLE);
                listviewadapter.showRowsCheckbox();
                // Checking the inflated rows fires the listener on each one not yet checked,
                // adding to the count and the emails.
                listviewadapter.checkAllRows(true);
                // Counts all users, including rows not yet inflated. Their emails join the
                // selection here, and getView checks their rows when it shows them.
                for (int i = 0; i < listviewadapter.getCount(); i++) {
                    String email = listviewadapter.getItem(i).optString("email");
                    if (!selectedEmail.contains(email)) selectedEmail.add(email);
                }
                // Overwrites instead of adding, since the listeners already counted. Example: 5
                // users, 3 rows inflated and 1 already checked gives 1 + 2 = 3 from the listeners,
                // then this sets 5.
                selectedCounter = listviewadapter.getCount();
                updateCounterOnInterface();
                break;
            // Only enters edit mode and shows checkboxes; nothing is checked.
            case R.id.menu_select:
                editMode = true;
                menuSelect.setVisible(!editMode);
                menuUnselectAll.setVisible(editMode);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                lnEditModeBar.setVisibility(View.VISIBLE);
                listviewadapter.showRowsCheckbox();
                break;
            default:
                break;
        }
        // Every case returns the superclass result, including after finish.
        return super.onOptionsItemSelected(item);
    }

    private void updateCounterOnInterface(){
        txtSelectedCount.setText(selectedCounter + " " + this.getString(R.string.selected));
    }

    /**
     * Keeps its own users list instead of handing it to ArrayAdapter, so getItem and getCount are
     * overridden to read it. rows holds every row view this adapter has inflated; ListView reuses
     * those views, so showRowsCheckbox, hideRowsCheckbox and checkAllRows reach all rows on screen
     * but never rows not yet created.
     */
    private class MainListViewAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        ArrayList<JSONObject> users;
        ArrayList<View> rows = new ArrayList<View>();

        public MainListViewAdapter(@NonNull Context context, @LayoutRes int resource, ArrayList<JSONObject> users) {
            super(context, resource);
            this.context = context;
            this.users = users;
        }

        @Nullable
        @Override
        public JSONObject getItem(int index) {
            // Indexes users directly; an index past its size throws IndexOutOfBoundsException.
            return this.users.get(index);
        }

        @Override
        public int getCount() {
            return this.users.size();
        }

        public void showRowsCheckbox(){
            for (View v : this.rows) {
                CheckBox cbSelected = (CheckBox) v.findViewById(R.id.checkbox_select);
                cbSelected.setVisibility(View.VISIBLE);
            }
        }

        public void hideRowsCheckbox(){
            for (View v : this.rows) {
                CheckBox cbSelected = (CheckBox) v.findViewById(R.id.checkbox_select);
                cbSelected.setVisibility(View.GONE);
            }
        }

        public void checkAllRows(boolean value){
            for (View v : this.rows) {
                CheckBox cbSelected = (CheckBox) v.findViewById(R.id.checkbox_select);
                cbSelected.setChecked(value);
            }
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            boolean shouldChecked = false;

            // Only a newly inflated view is added to rows, so each view appears there once however
            // often it is reused.
            if (convertView == null) {
                //--- is not created...inflate one
                convertView = inflater.inflate(R.layout.layout_alderex_manage_user_list_item, parent, false);
                this.rows.add(convertView);

                // User all selected. Next (new) item need to check it.
                if (selectedCounter == this.getCount()) shouldChecked = true;
            }

            Typeface tf = ResourcesCompat.getFont(getContext(), R.font.asap_regular);

            CheckBox cbSelected = (CheckBox) convertView.findViewById(R.id.checkbox_select);
            TextView txtName = (TextView) convertView.findViewById(R.id.txt_name);
            txtName.setTypeface(tf);

            TextView txtEmail = (TextView) convertView.findViewById(R.id.txt_email);
            txtEmail.setTypeface(tf);

            ImageView imVerify = (ImageView) convertView.findViewById(R.id.im_verify);



            try {
                JSONObject data = this.getItem(position);
                txtName.setText(data.getString("owner"));
                txtEmail.setText(data.getString("email"));
                // Check item if user click on select all before
                if (shouldChecked) cbSelected.setChecked(true);
                // A recycled row shows this user's own state; its old user's listener is dropped
                // first.
                cbSelected.setOnCheckedChangeListener(null);
                // The checked state comes from selectedEmail, so a row shows its user as selected
                // whether the email came from this listener or from select all.
                cbSelected.setChecked(selectedEmail.contains(data.getString("email")));

                final View finalView = convertView;
                cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                        try {
                            // The row view's tag records its last checked state as a Boolean.
                            finalView.setTag(b);

                            if (b) {
                                // Each check adds the email and each uncheck removes one
                                // occurrence of it, so the counter and the list move together.
                                selectedCounter++;
                                selectedEmail.add(data.getString("email"));
                            } else {
                                selectedCounter--;
                                selectedEmail.remove(data.getString("email"));
                            }
                            // Same text as updateCounterOnInterface.
                            txtSelectedCount.setText(selectedCounter + " " + getString(R.string.selected));
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }
                });

                // INVISIBLE hides the verify icon but keeps its space in the row layout.
                imVerify.setVisibility(View.INVISIBLE);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

    }
}
