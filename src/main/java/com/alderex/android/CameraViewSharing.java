/*
 * An activity listing sharing groups, built in onCreate from two sample JSON groups, with a
 * sliding panel beneath the list. Tapping a cell opens CameraViewSharingUser. A cell's more button
 * slides the panel in or out through showMenu and hideMenu, which track the state in showing. The
 * panel's permission and rename rows each open a dialog and slide the panel away. The add button
 * opens CameraViewSharingCreateGroup.
 */
package com.alderex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraViewSharing extends AppCompatActivity {

    ListView mainListView;
    /**
     * The sliding panel. Its rows are looked up inside it, and it is moved by translationY rather
     * than removed.
     */
    LinearLayout movePanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_view_sharing);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set screen title
        toolbar.setTitle("Sharing");

        // Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Plays the left slide transition on entry; onPause plays the matching right slide.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mainListView = (ListView)findViewById(R.id.mainlistview);
        movePanel = (LinearLayout)findViewById(R.id.moving_panel);

        ArrayList<JSONObject> datas = new ArrayList<>();
        JSONObject dataJson;
        // The first group keeps a copy of the two entries, so the three later puts go to the
        // second group alone: 2 and 5 peoples.
        JSONArray peoples = new JSONArray();
        peoples.put(1);
        peoples.put(2);

        // An exception here is swallowed, so the list shows whatever groups were added before it.
        try {
            dataJson = new JSONObject();
            dataJson.put("name", "Family");
            dataJson.put("people", new JSONArray(peoples.toString()));
            datas.add(dataJson);

            peoples.put(3);
            peoples.put(4);
            peoples.put(5);
            dataJson = new JSONObject();
            dataJson.put("name", "Friends");
            dataJson.put("people", peoples);
            datas.add(dataJson);
        } catch (JSONException e) {}


        LinearLayout rowPermission = (LinearLayout)movePanel.findViewById(R.id.row_permission);
        rowPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CameraViewSharing.this, R.style.SharingDialogTheme);

                // The dialog shows only the layout, with no buttons or listeners, so nothing in it
                // is read back.
                builder.setView(R.layout.layout_camera_view_sharing_dialog_permission);
                builder.setTitle("Select permissions");

                builder.create().show();
                // The panel slides away as soon as the dialog appears.
                hideMenu();
            }
        });

        LinearLayout rowRename = (LinearLayout)movePanel.findViewById(R.id.row_rename);
        rowRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CameraViewSharing.this, R.style.SharingDialogTheme);
                builder.setView(R.layout.layout_camera_view_sharing_dialog_rename);
                builder.setTitle("Rename group");

                builder.create().show();
                hideMenu();
            }
        });

        ImageButton addGroup = (ImageButton)findViewById(R.id.btn_add_group);
        addGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openCreateGroupActivity = new Intent(CameraViewSharing.this, CameraViewSharingCreateGroup.class);
                startActivity(openCreateGroupActivity);
            }
        });


        MainListViewAdapter adapter = new MainListViewAdapter(getApplicationContext(), R.layout.layout_camera_view_sharing_cell, datas);


        mainListView.setAdapter(adapter);
        // Slide the panel out of view once its height is known
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shifting the panel down by its own height places it just below its layout
                // position, for example 200 pixels for a 200-pixel panel. The one-second delay
                // lets layout measure that height first. Until then, showing is already false even
                // though the panel is still in place.
                movePanel.animate().translationY(movePanel.getHeight()).start();
                movePanel.bringToFront();
            }
        }, 1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar navigation listener also calls finish, so both the up item and the
        // navigation icon close the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call sets showing from the direction it slides the panel.
     */
    boolean showing = false;
    /**
     * Reads the panel height on each call, so a panel that has changed size is still moved fully
     * out.
     */
    private void hideMenu() {
        movePanel.animate().translationY(movePanel.getHeight()).start();
        showing = false;
    }
    private void showMenu() {
        movePanel.animate().translationY(0).start();
        showing = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity in a static field on every resume, so the application refers to
        // whichever screen resumed last.
        AlderexApplication.currentActivity = this;
    }

    @Override
    protected void onPause() {

        super.onPause();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cell's position tag is not read and no extras are added, so every cell opens the
            // same screen.
            Intent openIntent = new Intent(CameraViewSharing.this, CameraViewSharingUser.class);
            startActivity(openIntent);
        }
    };

    View.OnClickListener moreButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Makes the panel visible on the first tap if it starts out invisible, before it is
            // slid.
            if (movePanel.getVisibility() == View.INVISIBLE) {
                movePanel.setVisibility(View.VISIBLE);
            }

            // The direction comes from showing rather than from the panel's actual offset.
            if (showing) {
                hideMenu();
            } else {
                showMenu();
            }
        }
    };

    /**
     * Builds one row per group object, showing its name and the size of its people array.
     */
    private class MainListViewAdapter extends ArrayAdapter<JSONObject> {

        Context context;

        public MainListViewAdapter(@NonNull Context _context, @LayoutRes int resource, ArrayList<JSONObject> datas) {
            super(_context, resource, datas);
            this.context = _context;
        }

        @Nullable
        @Override
        public JSONObject getItem(int position) {
            return super.getItem(position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Each call inflates a new cell; convertView is not reused.
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cell = vi.inflate(R.layout.layout_camera_view_sharing_cell, parent, false);
            // Both the cell and its more button are tagged with the row position, but neither
            // shared listener reads the tag.
            cell.setTag(position);
            cell.setOnClickListener(cellClickListener);

            ImageButton moreButton = (ImageButton) cell.findViewById(R.id.btn_more);
            moreButton.setTag(position);
            moreButton.setOnClickListener(moreButtonClickListener);

            TextView groupName = (TextView)cell.findViewById(R.id.groupName);
            TextView groudSum = (TextView)cell.findViewById(R.id.groudSum);
            try {
                JSONObject group = getItem(position);

                groupName.setText(group.getString("name"));
                // With the sample data this shows "2 peoples" for Family and "5 peoples" for
                // Friends.
                groudSum.setText(group.getJSONArray("people").length() + " peoples");
            } catch (JSONException e) {}

            return cell;
        }
    }
}
