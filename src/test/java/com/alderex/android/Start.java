package com.alderex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import replacements.Servers;

/**
 * The start command (README): the host's part only. It starts the replacement servers, installs
 * the host map, launches ActivitySplash in Robolectric, writes a screenshot of the screen to
 * target/start.png and prints the texts on it. With -Dalderex.mode=camera or viewer it goes on as a
 * person would: picks that mode, signs in with the account -Dalderex.account (default
 * owner@gmail.com) on the sign-in screen, and shows the next screen too (target/start-2.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Servers.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.pref_room_server_url_default)).getHost());
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        show(splash, "target/start.png");
        String mode = System.getProperty("alderex.mode");
        if (mode == null) return;
        splash.findViewById(mode.equals("camera") ? R.id.ln_camera_row : R.id.ln_viewer_row).performClick();
        splash.findViewById(R.id.btn_right).performClick();
        Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
        String account = System.getProperty("alderex.account", "owner@gmail.com");
        GoogleSignIn.chooseAccount(account, account.substring(0, account.indexOf('@')), null);
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        ShadowLooper.idleMainLooper();
        show(shown, "target/start-2.png");
    }

    private static void show(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
