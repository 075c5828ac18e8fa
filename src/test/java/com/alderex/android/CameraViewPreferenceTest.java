/*
 * Opens the camera's settings screen from the camera list's sheet and drives its preferences by
 * calling their change listeners directly. It then reads the hall device node back from the
 * database. The tests cover a plain setting, a premium switch that leads to the purchase screen,
 * the notification switch asking for a battery exemption, deleting the camera, and opening the
 * screen with no camera chosen.
 */
package com.alderex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.vending.billing.InAppBillingService;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The camera's settings, written to its device node with the update notice; the premium lock and its offer. */
public class CameraViewPreferenceTest extends ViewerTestBase {

    /**
     * The preferences live in the fragment placed in fragment_container, and each test looks up
     * its preference there by key.
     */
    private PreferenceFragmentCompat settings(CameraViewPreference screen) {
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aSettingIsWrittenAndTheCameraToldToReadIt() {
        openList("owner@gmail.com");
        CameraViewPreference screen = openFromSheet(R.id.row_setting, CameraViewPreference.class).get();
        ListPreference sound = settings(screen).findPreference("pref_sound_detection");
        // A true result means the change was accepted. The hall node then holds "2" for the
        // setting and pref_need_update set to true, the flag that tells the camera to read its
        // settings again.
        assertTrue(sound.callChangeListener("2"));
        ShadowLooper.idleMainLooper();
        DataSnapshot hall = users().child(Global.userid).child("devices/hall").get().getResult();
        assertEquals("2", hall.child("pref_sound_detection").getValue());
        assertEquals(Boolean.TRUE, hall.child("pref_need_update").getValue());
    }

    /** From the offer: the store's price is shown and the purchase, answered unpaid, unlocks nothing. */
    @Test
    public void premiumSettingsAskToBuyAndStayOff() throws Exception {
        // Registers the product with the billing service class, so the purchase screen has a price
        // to show.
        InAppBillingService.addProduct("alderex_premium", "Alderex Premium", "$2.99");
        openList("owner@gmail.com");
        CameraViewPreference screen = openFromSheet(R.id.row_setting, CameraViewPreference.class).get();
        SwitchPreferenceCompat record = settings(screen).findPreference("pref_auto_record");
        // For a premium switch the listener returns false, refusing the change, and shows the
        // offer dialog instead.
        assertFalse(record.callChangeListener(true));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Accepting the offer starts AlderexPurchase, and the purchase activity is built from that
        // same intent so it receives its extras.
        offer.findViewById(R.id.btn_yes).performClick();
        Intent buy = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlderexPurchase.class.getName(), buy.getComponent().getClassName());
        AlderexPurchase purchase = Robolectric.buildActivity(AlderexPurchase.class, buy).setup().get();
        TextView price = purchase.findViewById(R.id.txt_price);
        // The price arrives asynchronously, so the main looper is idled inside the wait for up to
        // 10 s.
        CameraTestBase.await(() -> {
            ShadowLooper.idleMainLooper();
            return "$2.99".equals(price.getText().toString());
        }, 10);
        // An unpaid answer leaves the failure text, no checker in Global, and pref_auto_record
        // stored as the string "false".
        purchase.findViewById(R.id.btn_buy).performClick();
        assertEquals("The purchase was not completed.", ((TextView) purchase.findViewById(R.id.txt_result)).getText().toString());
        assertNull(Global.checker);
        assertEquals("false", users().child(Global.userid).child("devices/hall/pref_auto_record").get().getResult().getValue());
    }

    @Test
    public void notificationsAskForTheBatteryExemption() {
        openList("owner@gmail.com");
        CameraViewPreference screen = openFromSheet(R.id.row_setting, CameraViewPreference.class).get();
        SwitchPreferenceCompat notification = settings(screen).findPreference("pref_notification");
        // The listener's return value is not checked here; the test asserts that the next started
        // activity asks to exempt this package from battery optimisation through a package: Uri.
        notification.callChangeListener(true);
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.alderex.android", asked.getData().toString());
    }

    @Test
    public void deletingTheCameraRemovesItAndGoesBackToTheList() {
        openList("owner@gmail.com");
        CameraViewPreference screen = openFromSheet(R.id.row_setting, CameraViewPreference.class).get();
        // The delete is confirmed through the dialog's positive button; afterwards the hall node
        // no longer exists and CameraList is the next screen started.
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(users().child(Global.userid).child("devices/hall").get().getResult().exists());
        assertEquals(CameraList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opened in a restored process with no camera chosen, the screen goes back to the start. */
    @Test
    public void withoutItsCameraTheScreenRestartsTheApp() {
        // With Global.currentDeviceData cleared, create() alone must finish the screen and start
        // ActivitySplash.
        Global.currentDeviceData = null;
        CameraViewPreference screen = Robolectric.buildActivity(CameraViewPreference.class).create().get();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(ActivitySplash.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
