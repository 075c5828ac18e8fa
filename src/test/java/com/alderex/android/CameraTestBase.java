package com.alderex.android;

import android.content.Intent;
import android.os.Environment;
import android.view.TextureView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.PushQueue;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * A phone started in camera mode by its owner, on the test device, with the owner's viewer phone
 * known by its push token. The camera's worker threads are stopped after each test, and an exit of
 * the process (the crash handler's restart) is refused rather than ending the test run.
 */
@Config(shadows = {TestDevice.Session.class, TestDevice.Reader.class, TestDevice.Microphone.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CameraTestBase extends AlderexTestBase {
    static final String OWNER = "owner@gmail.com";
    static final String VIEWER_TOKEN = "owners-viewer-phone";

    protected ActivityController<Camera> controller;
    protected Camera camera;

    @Before
    public void cameraDevice() {
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        TestDevice.soundLevel = 0;
        TestDevice.show(0xFFA0A0A0);
        TestDevice.media();
    }

    /** The camera screen ends; its ticker and photo threads with it, as with its process. */
    @After
    public void stopCamera() {
        if (camera == null) return;
        try {
            controller.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        } catch (RuntimeException restart) {
            // The camera's deliberate restart throws, as after a logout.
        }
        if (camera.executorService != null) camera.executorService.shutdownNow();
        camera.ggDriveHThread.quitSafely();
    }

    /** The owner starts this phone as a camera; returns once its settings are loaded. */
    protected void startCamera() throws Exception {
        launchCamera(startAndSignIn("camera", OWNER));
    }

    /** The camera screen opened by the start, on the test device. */
    protected void launchCamera(Intent next) throws Exception {
        user().child("token").setValue(VIEWER_TOKEN);
        controller = Robolectric.buildActivity(Camera.class, next).create();
        camera = controller.get();
        TestDevice.install(camera, (TextureView) camera.findViewById(R.id.textureview));
        controller.start().postCreate(null).resume().visible();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.alreadyInitService;
            }
        }, 10);
    }

    static DatabaseReference user() {
        return FirebaseDatabase.getInstance().getReference("Users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    static DataSnapshot read(DatabaseReference ref) {
        return ref.get().getResult();
    }

    /** Lets the main thread run until the condition holds, for at most that many seconds. */
    static void await(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("waited " + seconds + " s in vain");
    }

    /** Waits for a push to that token carrying this command; pushes with other commands are dropped. */
    static RemoteMessage awaitPush(final String token, final String cmd, int seconds) throws Exception {
        final RemoteMessage[] found = new RemoteMessage[1];
        await(() -> {
            for (RemoteMessage m : PushQueue.take(token)) if (found[0] == null && cmd.equals(m.getData().get("cmd"))) found[0] = m;
            return found[0] != null;
        }, seconds);
        return found[0];
    }

    /** Android starting the service the app asked for: returns false when none was asked for. */
    protected boolean runNextStartedService(Class<?> service) {
        Intent intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return false;
        if (!intent.getComponent().getClassName().equals(service.getName()))
            throw new AssertionError("started " + intent.getComponent());
        Robolectric.buildService(AlderexService.class, intent).create().startCommand(0, 1);
        return true;
    }
}
