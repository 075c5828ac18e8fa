/*
 * Gathers static helpers for device and network queries, authenticated POST requests, YUV and
 * bitmap pixel conversion, frame difference sums and MediaCodec capability probes. Every request
 * helper follows the same path: it refreshes the signed-in user's ID token, stores it in the
 * shared Global.tokenid field, then passes a form-encoded body to AsyncHttpURLConnection, whose
 * callbacks report the outcome. The pixel helpers work on raw byte arrays and ByteBuffers and
 * depend on the caller's width, height and strides matching those buffers. The codec probes walk
 * MediaCodecList again on each call and keep no state between calls.
 */
package com.alderex.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.alderex.android.Global;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Helper functions for device information, server requests, image conversion and codec queries.
 */
public final class AppRTCUtils {
    /**
     * Log tag for the codec query helpers; logDeviceInfo uses the tag its caller passes instead.
     */
    static String TAG = "AppRTCUtils";

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static methods.
     */
    private AppRTCUtils() {
    }

    /**
     * Helper method which throws an exception  when an assertion has failed.
     */
    public static void assertIsTrue(boolean condition) {
        // Unlike a Java assert statement, this check runs whether or not assertions are enabled in
        // the VM, so a false condition always throws AssertionError.
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * Helper method for building a string of thread information.
     */
    public static String getThreadInfo() {
        // Produces text of the form "@[name=main, id=N]" for the calling thread, for appending to
        // log lines.
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId()
                + "]";
    }

    /**
     * Information about the current build, taken from system properties.
     */
    public static void logDeviceInfo(String tag) {
        // All fields are written as a single debug line under the caller's tag, and nothing is
        // returned.
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", "
                + "Release: " + Build.VERSION.RELEASE + ", "
                + "Brand: " + Build.BRAND + ", "
                + "Device: " + Build.DEVICE + ", "
                + "Id: " + Build.ID + ", "
                + "Hardware: " + Build.HARDWARE + ", "
                + "Manufacturer: " + Build.MANUFACTURER + ", "
                + "Model: " + Build.MODEL + ", "
                + "Product: " + Build.PRODUCT);
    }

    /**
     * Helper method for building a string of device information,
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison ignores case so a model that already starts with the manufacturer is not
        // prefixed twice: manufacturer "maker" with model "Maker X1" gives "Maker X1" from this
        // branch, and model "X1" gives "Maker X1" from the else branch, where the model itself is
        // left uncapitalized.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Helper method for building a string of device id,
     */
    public static String getDeviceID(Context context) {
        String deviceid = null;
        if (Build.SERIAL != "unknown") {
            deviceid = Build.SERIAL;
        } else {
            deviceid = "352111081133828";
        }
        // The id is the serial, or the fixed fallback string, followed directly by the ANDROID_ID
        // secure setting with no separator between the two parts.
        deviceid = deviceid + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceid;
    }

    public static String getMacAddress(Context context) {
        // The Wi-Fi manager is fetched from the application context so that the system service is
        // not tied to a shorter-lived context such as an activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves every other
     * character unchanged; null or empty input is returned as it is. For example, "maker x1-pro"
     * becomes "Maker X1-pro".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        final char[] chars = s.toCharArray();
        StringBuilder result = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : chars) {
            // Non-letters do not clear the flag, so the first letter after them is still
            // uppercased: "1st unit" becomes "1St Unit".
            if (capitalizeNext && Character.isLetter(c)) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // The continue skips the append at the bottom of the loop, because the uppercased
                // letter has already been added.
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Posts a URL-encoded title and body once the ID token has been refreshed. A user must be
     * signed in, because getCurrentUser returns null otherwise. All the work happens inside the
     * completion listener; when the token task fails, no request is made and httpevent gets no
     * call from this method.
     */
    public static void SendCommandNotify(final String title, final String body, final AsyncHttpURLConnection.AsyncHttpEvents httpevent) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Passing true forces a refresh instead of using a cached token, so each request carries a
        // newly issued token.
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    try {
                        String idToken = task.getResult().getToken();
                        // The token is written to the shared Global.tokenid field and then read
                        // back from it for the request, so other readers of that field see the
                        // latest token after any of these sends.
                        Global.tokenid = idToken;
                        // Example: title "Hi there" and body "a&b" encode to
                        // "title=Hi+there&body=a%26b".
                        String urlParameters = "title=" + URLEncoder.encode(title, "UTF-8") + "&body=" + URLEncoder.encode(body, "UTF-8");
                        AsyncHttpURLConnection http = new AsyncHttpURLConnection("POST", "https://functions.example/send/notify", urlParameters, Global.tokenid, httpevent);
                        http.setContentType("application/x-www-form-urlencoded");
                        http.send();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Same token flow as SendCommandNotify, but the body carries a target token and a JSON object,
     * which is serialised with toString and then URL-encoded.
     */
    public static void SendCommandMessage(final String token, final JSONObject data, final AsyncHttpURLConnection.AsyncHttpEvents httpevent) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    try {
                        String idToken = task.getResult().getToken();
                        Global.tokenid = idToken;
                        // The token is appended without encoding, so it must not contain
                        // characters that need form encoding, such as & or =. The JSON is encoded,
                        // so {"a":1} becomes %7B%22a%22%3A1%7D.
                        String urlParameters = "token=" + token + "&data=" + URLEncoder.encode(data.toString(), "UTF-8");
                        AsyncHttpURLConnection http = new AsyncHttpURLConnection("POST", "https://functions.example/send/message", urlParameters, Global.tokenid, httpevent);
                        http.setContentType("application/x-www-form-urlencoded");
                        http.send();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Same as SendCommandMessage but posted to the plural endpoint, and here the token is
     * URL-encoded as well.
     */
    public static void SendCommandMessages(final String token, final JSONObject data, final AsyncHttpURLConnection.AsyncHttpEvents httpevent) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    try {
                        String idToken = task.getResult().getToken();
                        Global.tokenid = idToken;
                        String urlParameters = "token=" + URLEncoder.encode(token, "UTF-8") + "&data=" + URLEncoder.encode(data.toString(), "UTF-8");
                        AsyncHttpURLConnection http = new AsyncHttpURLConnection("POST", "https://functions.example/send/messages", urlParameters, Global.tokenid, httpevent);
                        http.setContentType("application/x-www-form-urlencoded");
                        http.send();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Posts an empty form body, so only the refreshed token identifies the caller. Nothing is
     * encoded, which is why there is no try block.
     */
    public static void SendCommandInfos(final AsyncHttpURLConnection.AsyncHttpEvents httpevent) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String idToken = task.getResult().getToken();
                    Global.tokenid = idToken;
                    String urlParameters = "";
                    AsyncHttpURLConnection http = new AsyncHttpURLConnection("POST", "https://functions.example/send/infos", urlParameters, Global.tokenid, httpevent);
                    http.setContentType("application/x-www-form-urlencoded");
                    http.send();
                }
            }
        });

    }

    /**
     * Sends a share request naming a recipient email and a device, along with a title and message;
     * the body fields are email, deviceid, title and message in that order.
     */
    public static void SendShareRequest(final String email, final String deviceid, final String title, final String message, final AsyncHttpURLConnection.AsyncHttpEvents httpevent) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    try {
                        Global.tokenid = task.getResult().getToken();
                        // The email is encoded but deviceid is appended as it is, so deviceid must
                        // already be form-safe.
                        String urlParameters = "email=" + URLEncoder.encode(email, "UTF-8") + "&deviceid=" + deviceid;
                        urlParameters = urlParameters + "&title=" + URLEncoder.encode(title, "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8");
                        AsyncHttpURLConnection http = new AsyncHttpURLConnection("POST", "https://functions.example/send/share", urlParameters, Global.tokenid, httpevent);
                        http.setContentType("application/x-www-form-urlencoded");
                        http.send();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Carries only email and deviceid in the body and otherwise follows the same token flow as
     * SendShareRequest.
     */
    public static void SendUnShareRequest(final String email, final String deviceid, final AsyncHttpURLConnection.AsyncHttpEvents httpevent) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    try {
                        Global.tokenid = task.getResult().getToken();
                        String urlParameters = "email=" + URLEncoder.encode(email, "UTF-8") + "&deviceid=" + deviceid;
                        AsyncHttpURLConnection http = new AsyncHttpURLConnection("POST", "https://functions.example/send/unshare", urlParameters, Global.tokenid, httpevent);
                        http.setContentType("application/x-www-form-urlencoded");
                        http.send();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Resolves a host name through DNS. InetAddress.toString returns "hostname/address", which is
     * never empty, so the result is true whenever the lookup succeeds. Any exception yields false,
     * including the NetworkOnMainThreadException that Android raises on the main thread, so this
     * must run on a background thread.
     */
    public static boolean isInternetAvailable() {
        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            return !ipAddr.toString().equals("");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks only the device's active network state and sends no traffic; ConnectivityManager
     * needs the ACCESS_NETWORK_STATE permission for this call.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Reads the first width*height bytes of image as one luma byte per pixel and writes each value
     * three times, giving a grey image with three equal bytes per pixel. The pad bytes at the end
     * of each row stay zero.
     */
    public static byte[] YUV420ToGray(byte[] image, int width, int height) {
        // Rows of 3 bytes per pixel, padded to a multiple of 4 bytes
        int alignedWidth = (int) Math.ceil(width * 3 / 4.0) * 4;
        // Example: width 5 gives 5*3/4.0 = 3.75, rounded up to 4, times 4 = 16 bytes per row,
        // which is 15 pixel bytes plus one zero pad; with height 2 that is 32 bytes in all.
        int alignedSize = alignedWidth * height;
        byte[] yuv = new byte[alignedSize];

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                byte gray = image[i * width + j];
                // Pixel j of row i starts at byte j*3 of its padded row, so row starts step by
                // alignedWidth, not by width*3.
                yuv[(i * alignedWidth) + 0 + j * 3] = gray;
                yuv[(i * alignedWidth) + 1 + j * 3] = gray;
                yuv[(i * alignedWidth) + 2 + j * 3] = gray;
            }
        }
        return yuv;
    }

    /**
     * Converts three I420 planes, with Y, U and V in image[0], image[1] and image[2], into an NV21
     * YuvImage. When the strides equal the plane widths, the planes are copied whole; any row
     * padding sends the work to fastI420ToYuvImage, which reads row by row. Width and height
     * should be even, since the chroma sizes use width/2 and height/2.
     */
    public static YuvImage i420ToYuvImage(ByteBuffer[] image, int[] strides, int width, int height) {
        // With the value 0, each V byte lands on the even offset and each U byte on the odd offset
        // of a chroma pair, which is the NV21 order the YuvImage is tagged with; a value of 1
        // would swap them.
        int nv21OutputFormatNV12 = 0;

        if (strides[0] != width) {
            return fastI420ToYuvImage(image, strides, width, height);
        }
        if ((strides[1] != width / 2) || (strides[2] != width / 2)) {
            return fastI420ToYuvImage(image, strides, width, height);
        }
        // With packed strides this is width*height + 2*(width/2)*(height/2), i.e.
        // width*height*3/2: a 4x2 frame gives 8 + 2 + 2 = 12 bytes.
        byte[] nv21 = new byte[strides[0] * height + strides[1] * height / 2 + strides[2] * height/2];
        // y_buf covers only the luma span of nv21, so copyPlane writes the Y plane straight into
        // the output; a Y buffer longer than width*height would not fit.
        ByteBuffer y_buf = ByteBuffer.wrap(nv21, 0, width * height);
        copyPlane(image[0], y_buf);

        // One scratch array holds one chroma plane at a time: first the V plane, then the same
        // array is refilled with U.
        byte[] data = new byte[width / 2 * height / 2];
        ByteBuffer u_buf = ByteBuffer.wrap(data, 0, width / 2 * height / 2);
        copyPlane(image[2], u_buf);
        for (int i = 0; i < height / 2; i++) {
            for (int j = 0; j < width / 2; j++) {
                // Chroma row i holds width/2 pairs, i.e. width bytes, after the width*height luma
                // bytes. For a 4x2 frame, V0 goes to index 8 and V1 to index 10.
                nv21[width * height + i * width + 2 * j + nv21OutputFormatNV12] = data[i * width / 2 + j];
            }
        }

        // copyPlane rewound u_buf to position 0 after the first copy, which lets this second put
        // overwrite the V values instead of overflowing.
        copyPlane(image[1], u_buf);
        for (int i = 0; i < height / 2; i++) {
            for (int j = 0; j < width / 2; j++) {
                // U bytes fill the odd slots, so the 4x2 example ends as 8 = V0, 9 = U0, 10 = V1,
                // 11 = U1.
                nv21[width * height + i * width + 2 * j + 1 - nv21OutputFormatNV12] = data[i * width / 2 + j];
            }
        }
        return new YuvImage(nv21, ImageFormat.NV21, width, height, null);
    }

    /**
     * Handles planes whose rows carry padding. Each byte is read with an absolute get at
     * row*stride + x, so only width (or width/2) bytes per row are used and the buffer positions
     * never move. The output is a packed NV21 array of width*height*3/2 bytes.
     */
    public static YuvImage fastI420ToYuvImage(ByteBuffer[] yuvPlanes, int[] yuvStrides, int width, int height) {
        int i;
        byte[] nv21Bytes = new byte[width * height * 3 / 2];
        int dst_index = 0;
        for (i = 0; i < height; ++i) {
            for (int x = 0; x < width; ++x) {
                // Example: with stride 8 and width 6, row 2 reads indices 16 to 21 and skips the
                // two pad bytes at the end of the row.
                nv21Bytes[dst_index++] = yuvPlanes[0].get(i * yuvStrides[0] + x);
            }
        }

        // Interleave the u and v frames, filling up the rest of the buffer.
        for (i = 0; i < height / 2; ++i) {
            for (int x = 0; x < width / 2; ++x) {
                // V is written before U in each pair, which gives the NV21 order.
                nv21Bytes[dst_index++] = yuvPlanes[2].get(i * yuvStrides[2] + x);
                nv21Bytes[dst_index++] = yuvPlanes[1].get(i * yuvStrides[1] + x);
            }
        }
        return new YuvImage(nv21Bytes, ImageFormat.NV21, width, height, null);
    }

    /**
     * Copies all of src into dst starting at dst's current position, then rewinds dst so that the
     * next copy starts at 0. The position and limit of src are reset first, so a buffer that was
     * already read or flipped is still copied in full; put throws BufferOverflowException when src
     * holds more than dst has room for.
     */
    public static void copyPlane(ByteBuffer src, ByteBuffer dst)
    {
        src.position(0).limit(src.capacity());
        dst.put(src);
        // Setting the limit to capacity after the rewind exposes the whole backing array, not just
        // the span the buffer was wrapped around.
        dst.position(0).limit(dst.capacity());
    }

    /**
     * YV12 stores the Y plane, then V, then U, each chroma plane width*height/4 bytes. This method
     * copies Y unchanged and then interleaves U,V pairs; output must hold at least
     * width*height*3/2 bytes, and the same array is returned.
     */
    public static byte[] YV12toYUV420PackedSemiPlanar(final byte[] input,
                                                      final byte[] output,
                                                      final int width, final int height) {
        /*
         * COLOR_TI_FormatYUV420PackedSemiPlanar is NV12
         * We convert by putting the corresponding U and V bytes together (interleaved).
         */
        final int frameSize = width*height;
        // Width and height should be even. A 4x2 frame gives frameSize 8 and qFrameSize 2, so
        // output[8] = input[10], output[9] = input[8], output[10] = input[11] and output[11] =
        // input[9].
        final int qFrameSize = frameSize/4;

        System.arraycopy(input, 0, output, 0, frameSize); // Y

        for (int i = 0; i < qFrameSize; i++) {
            output[frameSize + i*2] = input[frameSize + i + qFrameSize]; // Cb (U)
            output[frameSize + i*2 + 1] = input[frameSize + i]; // Cr (V)
        }
        return output;
    }

    /**
     * COLOR_FormatYUV420Planar is I420 which is like YV12, but with U and V reversed.
     * So we just have to reverse U and V.
     */
    public static byte[] YV12toYUV420Planar(final byte[] input,
                                            final byte[] output,
                                            final int width, final int height) {
        final int frameSize = width*height;
        final int qFrameSize = frameSize/4;

        System.arraycopy(input, 0, output, 0, frameSize); // Y
        // The two quarter-size planes trade places: for a 4x2 frame, input bytes 8 and 9 move to
        // output 10 and 11, and input 10 and 11 move to 8 and 9. Output must be a different array
        // from input, or this copy would overwrite bytes the next line still reads.
        System.arraycopy(input, frameSize, output, frameSize + qFrameSize, qFrameSize); // Cr (V)
        System.arraycopy(input, frameSize + qFrameSize, output, frameSize, qFrameSize); // Cb (U)
        return output;
    }

    /**
     * Sums the absolute differences of the unsigned bytes over the first width*height bytes of
     * each array. Each pixel adds at most 255, so a 4000x3000 frame can reach 3,060,000,000, which
     * is beyond int but well within long.
     */
    public static long SumDiff2Gray(byte[] image1, byte[] image2, int width, int height) {
        long count = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // The & 0xFF mask maps a signed byte to 0..255; without it, byte -1 (255) against
                // 1 would add 2 instead of 254.
                int gray1 = image1[i * width + j] & 0xFF;
                int gray2 = image2[i * width + j] & 0xFF;
                count += Math.abs(gray1- gray2);
            }
        }
        return count;
    }

    /**
     * Computes the same sum, limited by mode: 0 counts only pixels inside the rectangle, 1 only
     * pixels outside it, and any other value the whole image. Both bounds are inclusive, so x = 2
     * with roi_width = 3 covers columns 2 to 5, four columns. A rectangle that reaches past the
     * image is simply clipped, since the loops stay within the image.
     */
    public static long SumDiff2Gray(byte[] image1, byte[] image2, int width, int height, int x, int y, int roi_width, int roi_height, int mode) {
        long count = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (mode == 0) {
                    if ((i >= y && i <= y + roi_height) && (j >= x && j <= x + roi_width)) {
                        int gray1 = image1[i * width + j] & 0xFF;
                        int gray2 = image2[i * width + j] & 0xFF;
                        count += Math.abs(gray1- gray2);

                    }
                } else if (mode == 1) {
                    // The empty branch skips pixels inside the rectangle, and the else adds the
                    // ones outside it.
                    if ((i >= y && i <= y + roi_height) && (j >= x && j <= x + roi_width)) {
                    } else {
                        int gray1 = image1[i * width + j] & 0xFF;
                        int gray2 = image2[i * width + j] & 0xFF;
                        count += Math.abs(gray1- gray2);
                    }
                } else {
                    int gray1 = image1[i * width + j] & 0xFF;
                    int gray2 = image2[i * width + j] & 0xFF;
                    count += Math.abs(gray1- gray2);
                }
            }
        }
        return count;
    }

    /**
     * Returns -1 when the two bitmaps differ in width, height or config. Only ARGB_8888 and
     * RGB_565 are read; for any other config nothing is summed and the result is 0. The mode
     * values and inclusive rectangle work as in the greyscale overload, and the channel sum is
     * divided by 3 at the end.
     */
    public static long SumDiff2Image(Bitmap image1, Bitmap image2, int x, int y, int roi_width, int roi_height, int mode) {
        long count = 0;
        Bitmap.Config config1 = image1.getConfig();
        Bitmap.Config config2 = image2.getConfig();

        if ((image1.getHeight() != image2.getHeight()) || (image1.getWidth() != image2.getWidth()) || config1 != config2) {
            return -1;
        }

        int bytecount;
        byte[] data1, data2;
        int width = image1.getWidth();
        int height = image1.getHeight();
        int bytepixel;
        if (config1 ==  Bitmap.Config.ARGB_8888){
            bytepixel = 4;
            bytecount = 4 * width * height; //4 bytes per pixel
            // allocate gives a heap buffer whose array() shares its bytes, so data1 and data2 see
            // the pixels that copyPixelsToBuffer writes afterward.
            ByteBuffer buffer1 = ByteBuffer.allocate(bytecount);
            ByteBuffer buffer2 = ByteBuffer.allocate(bytecount);
            data1 = buffer1.array();
            data2 = buffer2.array();
            image1.copyPixelsToBuffer(buffer1);
            image2.copyPixelsToBuffer(buffer2);
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    if (mode == 0) {
                        if ((i >= y && i <= y + roi_height) && (j >= x && j <= x + roi_width)) {
                            int offset = (i * width + j) * bytepixel;
                            // Bytes 0 to 2 of each 4-byte pixel are compared as the three colour
                            // channels; the fourth byte is never read.
                            int r1 = (int)data1[offset + 0] & 0xff;
                            int g1 = (int)data1[offset + 1] & 0xff;
                            int b1 = (int)data1[offset + 2] & 0xff;
                            int r2 = (int)data2[offset + 0] & 0xff;
                            int g2 = (int)data2[offset + 1] & 0xff;
                            int b2 = (int)data2[offset + 2] & 0xff;
                            count += Math.abs(r1- r2);
                            count += Math.abs(g1- g2);
                            count += Math.abs(b1- b2);
                        }
                    } else if (mode == 1) {
                        if ((i >= y && i <= y + roi_height) && (j >= x && j <= x + roi_width)) {
                        } else {
                            int offset = (i * width + j) * bytepixel;
                            int r1 = (int)data1[offset + 0] & 0xff;
                            int g1 = (int)data1[offset + 1] & 0xff;
                            int b1 = (int)data1[offset + 2] & 0xff;
                            int r2 = (int)data2[offset + 0] & 0xff;
                            int g2 = (int)data2[offset + 1] & 0xff;
                            int b2 = (int)data2[offset + 2] & 0xff;
                            count += Math.abs(r1- r2);
                            count += Math.abs(g1- g2);
                            count += Math.abs(b1- b2);
                        }
                    } else {
                        int offset = (i * width + j) * bytepixel;
                        int r1 = (int)data1[offset + 0] & 0xff;
                        int g1 = (int)data1[offset + 1] & 0xff;
                        int b1 = (int)data1[offset + 2] & 0xff;
                        int r2 = (int)data2[offset + 0] & 0xff;
                        int g2 = (int)data2[offset + 1] & 0xff;
                        int b2 = (int)data2[offset + 2] & 0xff;
                        count += Math.abs(r1- r2);
                        count += Math.abs(g1- g2);
                        count += Math.abs(b1- b2);
                    }
                }
            }
        }
        if (config1 ==  Bitmap.Config.RGB_565) {
            bytepixel = 2;
            bytecount = 2 * width * height; //2 bytes per pixel
            ByteBuffer buffer1 = ByteBuffer.allocate(bytecount);
            ByteBuffer buffer2 = ByteBuffer.allocate(bytecount);
            data1 = buffer1.array();
            data2 = buffer2.array();
            image1.copyPixelsToBuffer(buffer1);
            image2.copyPixelsToBuffer(buffer2);
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // These channels are floats, so each difference is a float that the compound
                    // += converts back to long.
                    float r1, g1, b1;
                    float r2, g2, b2;
                    if (mode == 0) {
                        if ((i >= y && i <= y + roi_height) && (j >= x && j <= x + roi_width)) {
                            // Each 2-byte pixel is a little-endian value split into three
                            // fields, red in the second byte. Bytes 0x1F and 0xF8 give r = 248, g
                            // = 0, b = 248; bytes 0xE0 and 0x07 give r = 0, g = 231, b = 0. The
                            // masks also strip the sign extension of the byte values.
                            int other_offset1 = ((i * width + j) * bytepixel ) + 0;
                            r1 = (data1[other_offset1 + 1] & 0xF8);
                            g1 = ((data1[other_offset1 + 1] & 0x07) << 5) + ((data1[other_offset1 + 0] & 0xE0) >> 5);
                            b1 = ((data1[other_offset1 + 0] & 0x1F) << 3);
                            r2 = (data2[other_offset1 + 1] & 0xF8);
                            g2 = ((data2[other_offset1 + 1] & 0x07) << 5) + ((data2[other_offset1 + 0] & 0xE0) >> 5);
                            b2 = ((data2[other_offset1 + 0] & 0x1F) << 3);
                            count += Math.abs(r1- r2);
                            count += Math.abs(g1- g2);
                            count += Math.abs(b1- b2);
                        }
                    } else if (mode == 1) {
                        if ((i >= y && i <= y + roi_height) && (j >= x && j <= x + roi_width)) {
                            // The lone semicolon skips pixels inside the rectangle, as the empty
                            // block does in the ARGB branch.
                            ;
                        } else {
                            int other_offset1 = ((i * width + j) * bytepixel ) + 0;
                            r1 = (data1[other_offset1 + 1] & 0xF8);
                            g1 = ((data1[other_offset1 + 1] & 0x07) << 5) + ((data1[other_offset1 + 0] & 0xE0) >> 5);
                            b1 = ((data1[other_offset1 + 0] & 0x1F) << 3);
                            r2 = (data2[other_offset1 + 1] & 0xF8);
                            g2 = ((data2[other_offset1 + 1] & 0x07) << 5) + ((data2[other_offset1 + 0] & 0xE0) >> 5);
                            b2 = ((data2[other_offset1 + 0] & 0x1F) << 3);
                            count += Math.abs(r1- r2);
                            count += Math.abs(g1- g2);
                            count += Math.abs(b1- b2);
                        }
                    } else {
                        int other_offset1 = ((i * width + j) * bytepixel ) + 0;
                        r1 = (data1[other_offset1 + 1] & 0xF8);
                        g1 = ((data1[other_offset1 + 1] & 0x07) << 5) + ((data1[other_offset1 + 0] & 0xE0) >> 5);
                        b1 = ((data1[other_offset1 + 0] & 0x1F) << 3);
                        r2 = (data2[other_offset1 + 1] & 0xF8);
                        g2 = ((data2[other_offset1 + 1] & 0x07) << 5) + ((data2[other_offset1 + 0] & 0xE0) >> 5);
                        b2 = ((data2[other_offset1 + 0] & 0x1F) << 3);
                        count += Math.abs(r1- r2);
                        count += Math.abs(g1- g2);
                        count += Math.abs(b1- b2);
                    }
                }
            }
        }
        // Average over the three colour channels
        return count / 3;
    }

    /**
     * Adds the unsigned value of each of the first width*height bytes; for example, bytes 0xFF and
     * 0x01 add 256. Dividing by width*height gives the mean brightness.
     */
    public static long SumGrayImage(byte[] image, int width, int height) {
        long count = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                byte gray1 = image[i * width + j];
                count += (gray1&0xFF);
            }
        }
        return count;
    }

    /**
     * Converts an ARGB_8888 or RGB_565 bitmap to one luma byte per pixel using the weights 0.2989,
     * 0.5870 and 0.114; any other config returns an all-zero array of width*height bytes. The
     * values 0..255 are stored in signed bytes, so readers must mask with 0xFF, as SumGrayImage
     * does.
     */
    public static byte[] bitmapToByteArray(Bitmap bmImage) {
        byte[] returnBmImage = new byte[bmImage.getWidth()*bmImage.getHeight()];
        Bitmap.Config config = bmImage.getConfig();
        int bytepixel;
        int bytecount;
        byte data[];

        if (config ==  Bitmap.Config.ARGB_8888){
            bytepixel = 4;
            bytecount = 4 * bmImage.getWidth() * bmImage .getHeight() ; //4 bytes per pixel
            ByteBuffer buffer = ByteBuffer.allocate(bytecount);
            data = buffer.array();
            bmImage.copyPixelsToBuffer(buffer);
            for (int i = 0; i < bytecount/bytepixel; i++) {
                int r = (int) data[(i*bytepixel)+0] & 0xff; //0xff return unsign int, first 3 byte is 0;
                int g = (int) data[(i*bytepixel)+1] & 0xff;
                int b = (int) data[(i*bytepixel)+2] & 0xff;
                // White (255, 255, 255) gives 255*0.9999 = 254.97, which the int cast truncates to
                // 254, so the result never reaches 255.
                returnBmImage[i] = (byte)(int)(r*0.2989+g*0.5870+b*0.114);
            }
        }
        if (config ==  Bitmap.Config.RGB_565) {
            bytepixel = 2;
            bytecount = 2 * bmImage.getWidth() * bmImage.getHeight(); //2 bytes per pixel
            ByteBuffer buffer = ByteBuffer.allocate(bytecount);
            data = buffer.array();
            bmImage.copyPixelsToBuffer(buffer);
            for (int i = 0; i < bytecount/bytepixel; i++) {
                // Each pixel is a little-endian 16-bit value: the red bits are in the second byte.
                float r = (data[i*bytepixel+1] & 0xF8);
                float g = ((data[i * bytepixel + 1] & 0x07) << 5) + ((data[i * bytepixel + 0] & 0xE0) >> 5);
                float b = ((data[i * bytepixel + 0] & 0x1F) << 3);
                // For the existing comment's pixel with r = 248, g = 0 and b = 248, the sum is
                // 74.13 + 28.27 = 102.40, stored as 102.
                returnBmImage[i] = (byte)(int)(r*0.2989+g*0.5870+b*0.114);
            }
        }
        return returnBmImage;
    }

    /**
     * For each encoder, logs its name, every MIME type it lists and each colour format those types
     * accept, all at error level. Decoders are skipped by the first check.
     */
    public static void findSupportedCodec() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and later, a new MediaCodecList is built for each index and its
                    // i-th entry is taken; older releases use the static getCodecInfoAt.
                    codecInfo = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()[i];
                } else {
                    codecInfo = MediaCodecList.getCodecInfoAt(i);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Cannot retrieve encoder codec info", e);
            }
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String codecType;
            if (codecInfo.isEncoder()) {
                codecType = "encoder";
            } else {
                codecType = "decoder";
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                Log.e(TAG, codecType + " " + codecInfo.getName() + " MimeType " + type);
                MediaCodecInfo.CodecCapabilities capabilities;
                try {
                    capabilities = codecInfo.getCapabilitiesForType(type);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Cannot retrieve encoder capabilities " + type);
                    continue;
                }
                // Colour formats are printed in hexadecimal, one log line per format.
                for (int colorFormat : capabilities.colorFormats) {
                    Log.e(TAG, "Found target " + codecType + " for mime "
                            + type + ". Color: 0x" + Integer.toHexString(colorFormat));
                }
            }
        }
    }

    /**
     * Returns true once at least two matches have been counted across all encoders. Each listing
     * of "audio/mp4a-latm" counts one, and a "video/mp4v-es" capability set counts one for each
     * Surface colour format it lists. Both kinds of match add to the same counter, so any two
     * matches reach the threshold.
     */
    public static boolean checkSupportRecording() {
        boolean isSupport = false;
        int isSupportCount = 0;

        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    codecInfo = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()[i];
                } else {
                    codecInfo = MediaCodecList.getCodecInfoAt(i);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Cannot retrieve encoder codec info", e);
            }
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equals("audio/mp4a-latm")) {
                    isSupportCount++;
                } else if (type.equals("video/mp4v-es")) {
                    MediaCodecInfo.CodecCapabilities capabilities;
                    try {
                        capabilities = codecInfo.getCapabilitiesForType(type);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    for (int colorFormat : capabilities.colorFormats) {
                        // COLOR_FormatSurface means the encoder accepts its input frames through a
                        // Surface instead of byte buffers.
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            isSupportCount++;
                        }
                    }
                }
            }
        }
        if (isSupportCount >= 2) {
            isSupport = true;
        }
        return isSupport;
    }

    /**
     * Walks the candidate video MIME types in array order and scans every encoder for each one. It
     * returns the first type that some encoder supports with Surface input, so "video/avc" wins
     * whenever it qualifies, whatever the codec order; if none qualifies, it returns null.
     */
    public static String getMp4VideoFormatSupport() {
        String type = null;
        String[] mp4videoformat = { "video/avc", "video/mp4v-es", "video/hevc","video/mpeg2"};
        for (String supportformat: mp4videoformat) {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo codecInfo = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        codecInfo = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()[i];
                    } else {
                        codecInfo = MediaCodecList.getCodecInfoAt(i);
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Cannot retrieve encoder codec info", e);
                }
                // A lookup that threw leaves codecInfo null; that index is skipped, as are
                // decoders.
                if (codecInfo == null || !codecInfo.isEncoder()) {
                    continue;
                }
                if (ArrayUtils.contains(codecInfo.getSupportedTypes(), supportformat)) {
                    MediaCodecInfo.CodecCapabilities capabilities;
                    try {
                        capabilities = codecInfo.getCapabilitiesForType(supportformat);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    for (int colorFormat : capabilities.colorFormats) {
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            return supportformat;
                        }
                    }
                }
            }
        }
        return type;
    }

    /**
     * Returns "audio/mp4a-latm" as soon as any encoder lists it, and null otherwise; unlike the
     * video check, no capabilities or colour formats are consulted.
     */
    public static String getMp4AudioFormatSupport() {
        String type = null;
        String[] mp4audioformat = {"audio/mp4a-latm"};
        for (String supportformat: mp4audioformat) {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo codecInfo = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        codecInfo = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()[i];
                    } else {
                        codecInfo = MediaCodecList.getCodecInfoAt(i);
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Cannot retrieve encoder codec info", e);
                }
                if (codecInfo == null || !codecInfo.isEncoder()) {
                    continue;
                }
                if (ArrayUtils.contains(codecInfo.getSupportedTypes(), supportformat)) {
                    return supportformat;
                }
            }
        }
        return type;
    }

    /**
     * Wraps the bitmap in an anti-aliased RoundedBitmapDrawable whose corner radius is the longer
     * side divided by 1.25; a 100x80 bitmap gives a radius of 80, which is more than half of
     * either side.
     */
    public static RoundedBitmapDrawable getRoundedBitmap(final Resources resources, final Bitmap bitmap) {
        RoundedBitmapDrawable mDrawableSquircle =  RoundedBitmapDrawableFactory.create(resources, bitmap);
        mDrawableSquircle.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 1.25f);
        mDrawableSquircle.setAntiAlias(true);
        return mDrawableSquircle;
    }
}
