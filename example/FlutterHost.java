/*
 * Drives the two plugins the way a Flutter engine would, inside a Robolectric test. The
 * constructor resets the OCR manager, builds a fully set-up FlutterActivity and attaches both
 * plugins. call then hands a MethodCall and a Reply to the activity, and await runs the main
 * looper until that Reply is completed. While it waits, await also plays the user at every
 * permission dialog and answers each permission with permissionAnswer. The last answered request
 * is kept across calls, so each request is answered once.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.obrilor.ocrlibrary.ocr_library.OcrLibraryPlugin;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import app.device.MacUtilPlugin;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ocr.OcrManager;

/**
 * The host's part of a Flutter app, played under Robolectric: an activity with the engine,
 * MacUtilPlugin and the OcrLibraryPlugin of channel com.obrilor.ocrlibrary/ocr_library registered
 * and attached as a Flutter app does, Dart's method calls sent to them, and the replies awaited
 * while the main looper runs.
 */
public class FlutterHost {
    public static final String UTIL_CHANNEL = "ocr_native_util";
    public static final String OCR_CHANNEL = "com.obrilor.ocrlibrary/ocr_library";

    public final FlutterActivity activity;
    /**
     * What the user answers each permission the system asks for.
     */
    public int permissionAnswer = PackageManager.PERMISSION_GRANTED;
    /**
     * The request answered last, compared by identity: getLastRequestedPermission keeps returning
     * the same request, and this keeps it from being answered again on every loop pass.
     */
    private ShadowActivity.PermissionsRequest answered;

    public FlutterHost() {
        // Each host is a new app process, so the process-wide manager starts anew.
        OcrManager.instance = null;
        activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        activity.attachPlugin(new MacUtilPlugin());
        activity.attachPlugin(new OcrLibraryPlugin());
    }

    /**
     * A reply: the success value, an error, or notImplemented.
     */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Every callback sets this. value stays null after error or notImplemented, and error
         * stays null after success.
         */
        public boolean done;
        public Object value;
        public String error;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            error = "notImplemented";
            done = true;
        }

        @Override
        public String toString() {
            return !done ? "(no reply)" : error != null ? error : String.valueOf(value);
        }
    }

    /**
     * Sends the call and waits up to a minute for its reply, answering the permission dialogs it
     * opens with permissionAnswer.
     */
    public Reply call(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        activity.invokeMethod(channel, new MethodCall(method, arguments), reply);
        return await(reply);
    }

    /**
     * Runs the main looper until the reply came, or a minute passed, answering the permission
     * dialogs of this activity.
     */
    public Reply await(Reply reply) throws InterruptedException {
        // A reply that never comes is returned after 60 seconds with done still false, which
        // toString shows as "(no reply)".
        long deadline = System.currentTimeMillis() + 60_000;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // Every permission in the request gets the same answer.
                int[] grants = new int[request.requestedPermissions.length];
                Arrays.fill(grants, permissionAnswer);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            }
            // Gives work on other threads time to post its result to the main looper before the
            // next idle.
            Thread.sleep(10);
        }
        return reply;
    }
}
