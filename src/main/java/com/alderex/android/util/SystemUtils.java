/*
 * Static helpers for an Android app: storage size reports, byte and money formatting, relative
 * date labels, window brightness, dp conversion, drawable-to-bitmap rendering, AES stream
 * decryption, a typeface span that covers a whole text, and persistence of app state through
 * Global. The four storage methods turn a StatFs block count times block size into a string
 * through formatSize. The persistence methods depend on call order. LoadCurrentDeviceData is where
 * Global.sharedPref gets created, and SaveLocalData and SaveCurrentDeviceData write through that
 * field, so LoadCurrentDeviceData must run first.
 */
package com.alderex.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.alderex.android.Global;
import com.alderex.android.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtils {
    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount or any other
     * state gives false.
     */
    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes on the data partition are available blocks times block size, both as long so
     * large volumes do not overflow int; the product goes through formatSize.
     */
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Same computation with the total block count, giving the data partition's capacity.
     */
    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return formatSize(totalBlocks * blockSize);
    }

    /**
     * Returns "-" instead of a size when external storage is not mounted, and in that case no
     * StatFs is created.
     */
    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return formatSize(availableBlocks * blockSize);
        } else {
            return "-";
        }
    }

    /**
     * Total-capacity counterpart of the method above, with the same "-" result when not mounted.
     */
    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return formatSize(totalBlocks * blockSize);
        } else {
            return "-";
        }
    }

    /**
     * Divides by 1024 at most three times, truncating at each step, so 1,536,000 bytes becomes
     * 1500 KB and then 1 MB; values under 1024 get no unit at all.
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = " KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = " MB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = " GB";
                    size /= 1024;
                }
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas go in from the right every three digits: for "2000000" the offsets are 4 and then
        // 1, giving "2,000,000".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null)
            resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Formats epoch milliseconds with a new SimpleDateFormat in the default locale on each call;
     * an invalid pattern throws IllegalArgumentException.
     */
    public static String formatTime(long time, String format) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * Returns the localized Today or Yesterday string when time falls on the current or previous
     * calendar day, and otherwise defers to the given DateFormat.
     */
    public static String formatDate(Context c, Date time, DateFormat format) {
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTime(time);
        if (today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other
                .get(Calendar.DAY_OF_YEAR)) {
            return c.getString(R.string.Today);
        }
        // Calendar.add rolls the year as well, so on 1 January the second comparison targets 31
        // December of the previous year.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other
                .get(Calendar.DAY_OF_YEAR)) {
            return c.getString(R.string.Yesterday);
        }
        return format.format(time);
    }

    /**
     * Changes only this activity window's screenBrightness, not the system setting; value is on
     * the LayoutParams scale of 0 to 1, with a negative value meaning the system default.
     */
    static public void setBrightness(Activity activity, float value) {
        ContentResolver cResolver = activity.getContentResolver();
        Window window = activity.getWindow();
        try {
            // If this lookup throws SettingNotFoundException, the window attributes below are left
            // unchanged.
            Settings.System.getInt(cResolver,
                    Settings.System.SCREEN_BRIGHTNESS);
            WindowManager.LayoutParams layoutpars = window.getAttributes();
            layoutpars.screenBrightness = value;
            window.setAttributes(layoutpars);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the system display metrics against the 160 dpi baseline: at 480 dpi, 5 dp gives round(5
     * * 3.0) = 15 px.
     */
    public static int convertDpToPixel(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns a BitmapDrawable's bitmap directly, renders a GradientDrawable into a new ARGB_8888
     * bitmap, and returns null for any other drawable type.
     */
    public static Bitmap convertDrawableToBitmap(Drawable drawable, Integer width, Integer height) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        if (drawable instanceof GradientDrawable) {
            GradientDrawable shapeDrawable = (GradientDrawable) drawable;

            // A positive intrinsic size wins; otherwise the caller's width and height are used,
            // and those must then be non-null and positive for createBitmap.
            if (drawable.getIntrinsicWidth() > 0)
                width = drawable.getIntrinsicWidth();
            if (drawable.getIntrinsicHeight() > 0)
                height = drawable.getIntrinsicHeight();

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            shapeDrawable.setBounds(0, 0, width, height);
            // The 1 px black stroke is set on the passed drawable itself, so the caller's drawable
            // keeps that border after the call.
            shapeDrawable.setStroke(1, 0xff000000);
            shapeDrawable.setFilterBitmap(true);
            shapeDrawable.draw(canvas);
            return bitmap;

        }

        return null;
    }

    /**
     * Wraps the stream so bytes are AES-decrypted as they are read. The key string's bytes in the
     * platform default charset are used directly as the key, so they must be 16, 24 or 32 bytes
     * long; otherwise InvalidKeyException leads to the null return.
     */
    public static InputStream decryptFile(InputStream is, String key) {
        try {

            SecretKey secret = new SecretKeySpec(key.getBytes(), "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            CipherInputStream cis = new CipherInputStream(is, cipher);

            return cis;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }




    /**
     * API 24 and above expose a locale list whose first entry is the primary locale; older
     * versions only have the single deprecated locale field.
     */
    public static Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    public static String formatCurrency(long i, String currency) {
        // The amount is in millionths of the currency unit: integer division by 10000 truncates to
        // hundredths before the float step, so 12,345,678 gives 1234 and then 12.34.
        float f = ((float) (i / 10000) / 100.0f);

        // Currency.getInstance throws IllegalArgumentException for a code that is not a known ISO
        // 4217 currency.
        String symbol = Currency.getInstance(currency).getSymbol();

        // Above 1000 the fraction is dropped: 1,234,560,000 becomes 1234.56 and prints as 1,234 in
        // an English locale. In both branches the symbol is appended after the number.
        if (f > 1000) {
            return NumberFormat.getNumberInstance(Locale.getDefault()).format((int)f) + symbol ;
        }
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(f) + symbol;
    }

    /**
     * Sets the typeface during both measuring and drawing so laid-out widths match the drawn
     * glyphs; the subpixel flag is ORed into the existing paint flags rather than replacing them.
     */
    public static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * One span covers the whole input; SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at
     * either end is not covered by it.
     */
    static public SpannableString typeface(Typeface font, CharSequence input) {
        SpannableString s = new SpannableString(input);
        s.setSpan(new TypefaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Compares the fully qualified class name against each running service that ActivityManager
     * reports; Integer.MAX_VALUE leaves the list effectively uncapped.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs Global.sharedPref from LoadCurrentDeviceData. Stores devices under "data" and shares
     * under "share"; when shares is null the earlier "share" value stays. commit writes
     * synchronously on the calling thread.
     */
    public static  void  SaveLocalData(){
        SharedPreferences.Editor editor = Global.sharedPref.edit();
        editor.putString("data", Global.devices.toString());
        if (Global.shares!= null)
            editor.putString("share", Global.shares.toString());
        editor.commit();
    }

    /**
     * Persists before replacing the in-memory copy, so Global.currentDeviceData and the stored
     * "currentdata" match after return.
     */
    public static  void  SaveCurrentDeviceData(JSONObject data){

        SharedPreferences.Editor editor = Global.sharedPref.edit();
        editor.putString("currentdata", data.toString());
        editor.commit();
        Global.currentDeviceData = data;

    }

    /**
     * Initialization runs only on the first call, while Global.sharedPref is still null; later
     * calls only reload the stored device data.
     */
    public static  void  LoadCurrentDeviceData(Context context){
        try  {
            if (Global.sharedPref== null) {
                Global.sharedPref = context.getSharedPreferences("appdata", Context.MODE_PRIVATE);
                Global.type = Global.sharedPref.getInt("type", 0);
                Global.imei = AppRTCUtils.getDeviceID(context);
                // The token arrives asynchronously, so Global.token keeps its previous value until
                // onSuccess runs; nothing here waits for it.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        Global.token = instanceIdResult.getToken();
                    }
                });
                // Name and photo are copied only when a user is signed in; a missing photo URL
                // becomes null.
                if (FirebaseAuth.getInstance().getCurrentUser()!= null) {
                    Global.name = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                    Global.photo_url = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() == null ? null : FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString();
                }

            }

            // Without a stored "currentdata" key, Global.currentDeviceData is left as it was;
            // malformed JSON is caught below and also leaves it unchanged.
            if (Global.sharedPref.contains("currentdata")) {

                Global.currentDeviceData = new JSONObject(Global.sharedPref.getString("currentdata", "{}"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns lowercased Build.PRODUCT, prefixed with the brand and a space unless
     * RootUtil.isDeviceRooted() reports true; the second toLowerCase lowercases the brand as well.
     */
    static public String getDeviceModel()
    {
        String phoneModel = Build.PRODUCT;

        phoneModel = phoneModel.toLowerCase();
        if (!RootUtil.isDeviceRooted()){
            phoneModel = Build.BRAND + " " + phoneModel;
        }
        phoneModel = phoneModel.toLowerCase();
        return phoneModel;
    }
}
