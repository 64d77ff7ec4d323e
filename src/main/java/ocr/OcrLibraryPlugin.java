/*
 * Connects a Flutter method channel to the OcrManager singleton so that Dart code can run OCR,
 * image cropping and rotation, area detection, config requests, cache clearing, clipboard copy and
 * storage permission requests. onAttachedToEngine opens the channel and sends every call to
 * onMethodCall, which picks a branch by method name. Most image operations take one JSON string,
 * turn it into a request bean, and pass it to OcrManager with a callback that replies with JSON
 * text. Attaching to an activity stores the activity, registers this object for permission results
 * and initializes OcrManager with the Application if that has not happened yet.
 * requestStoragePermissions and onRequestPermissionsResult share pendingPermissionResult, so a
 * reply can wait until the system dialog is answered.
 */
package ocr;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obrilor.ocrlibrary.OcrArea;
import com.obrilor.ocrlibrary.ocr_library.bean.BeanBase;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqArea;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqCrop;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqOcr;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqRotate;
import com.obrilor.ocrlibrary.ocr_library.bean.ResConfig;
import com.obrilor.ocrlibrary.ocr_library.bean.ResCrop;
import com.obrilor.ocrlibrary.ocr_library.bean.ResOcr;
import com.obrilor.ocrlibrary.ocr_library.bean.ResRotate;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import callback.ResultCallback;

public class OcrLibraryPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        PluginRegistry.RequestPermissionsResultListener {
    /**
     * Tells this plugin's permission results apart from other results sent to the same activity;
     * onRequestPermissionsResult ignores any other code.
     */
    public static final int PERMISSION_REQUEST_CODE = 100001;
    public final String TAG = "OcrLibraryPlugin";
    /**
     * Null between detach and the next attach, and requestStoragePermissions answers false while
     * it is null.
     */
    public Activity activity;

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    public MethodChannel channel;

    /**
     * Holds the Flutter reply while the permission dialog is open; it is set to null once
     * answered, so each reply is sent only once. A new request made while it is held answers it
     * false first.
     */
    public MethodChannel.Result pendingPermissionResult;

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Log.d(TAG, "onAttachedToActivity ocrSdk.app=" + OcrManager.getInstance().getApp());
        // Without this registration the dialog's answer would never reach
        // onRequestPermissionsResult, and pendingPermissionResult would wait with no reply.
        binding.addRequestPermissionsResultListener(this);
        this.activity = binding.getActivity();
        // OcrManager is process-wide, so a reattach after a configuration change finds the app
        // already set and skips init.
        if (OcrManager.getInstance().getApp() == null) {
            OcrManager.getInstance().init(binding.getActivity().getApplication());
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine");
        // The Dart side must use this exact channel name, or its calls never reach this handler.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.obrilor.ocrlibrary/ocr_library");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing the handler stops the channel from sending later calls to this instance.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // The recreated activity takes the place of the old one, and its binding the permission results.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Does the same as a full detach, so a permission request made before the new activity
        // attaches answers false.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
        // Any name not matched below gets notImplemented.
        String method = call.method;
        Log.d(TAG, "onMethodCall method=" + method);
        if ("getPlatformVersion".equals(method)) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if ("setTextStrokeAndSolidColor".equals(method)) {
            // Stays false if either argument is null or empty, or if parsing throws; for example
            // "#FF0000" raises NumberFormatException, which is caught, and the reply is false.
            // Parsing as long accepts decimal values above Integer.MAX_VALUE, such as
            // "4278190080".
            boolean res = false;
            try {
                String strokeColor = call.argument("strokeColor");
                String solidColor = call.argument("solidColor");
                Log.d(TAG, "setTextStrokeAndSolidColor strokeColor=" + strokeColor + " solidColor=" + solidColor);
                if (!TextUtils.isEmpty(strokeColor) && !TextUtils.isEmpty(solidColor)) {
                    OcrManager.getInstance().setTextColors(
                            Long.parseLong(strokeColor),
                            Long.parseLong(solidColor));
                    res = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.success(res);
        } else if ("init".equals(method)) {
            // Replies at once with whatever initEngine returns.
            result.success(OcrManager.getInstance().initEngine());
        } else if ("detect".equals(method)) {
            // Here the arguments must be one JSON string, not a map; any other type makes this
            // cast throw ClassCastException.
            ReqOcr reqOcr = BeanBase.fromJson((String) call.arguments, ReqOcr.class);
            OcrManager.getInstance().recognize(reqOcr, new ResultCallback<ResOcr>() {
                @Override
                public void onSuccess(ResOcr res) {
                    String data = res.toJson();
                    Log.d(TAG, "detect success, data=" + data);
                    result.success(data);
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    Log.d(TAG, "detect fail, errCode=" + errCode + " errMsg=" + errMsg);
                    // A failure is sent as a successful reply with an empty string, not as a
                    // channel error, so Dart must treat "" as failure. The code and message only
                    // go to the log.
                    result.success("");
                }
            });
        } else if ("cropImage".equals(method)) {
            // Follows the same pattern as detect: JSON string in, JSON string out, and "" on
            // failure.
            ReqCrop reqCrop = BeanBase.fromJson((String) call.arguments, ReqCrop.class);
            OcrManager.getInstance().cropImage(reqCrop, new ResultCallback<ResCrop>() {
                @Override
                public void onSuccess(ResCrop res) {
                    String data = res.toJson();
                    Log.d(TAG, "cropImage success, data=" + data);
                    result.success(data);
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    Log.d(TAG, "cropImage fail, errCode=" + errCode + " errMsg=" + errMsg);
                    result.success("");
                }
            });
        } else if ("rotateImage".equals(method)) {
            // Follows the same pattern as detect, with the rotate request and response beans.
            ReqRotate reqRotate = BeanBase.fromJson((String) call.arguments, ReqRotate.class);
            OcrManager.getInstance().rotateImage(reqRotate, new ResultCallback<ResRotate>() {
                @Override
                public void onSuccess(ResRotate res) {
                    String data = res.toJson();
                    Log.d(TAG, "rotateImage success, data=" + data);
                    result.success(data);
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    Log.d(TAG, "rotateImage fail, errCode=" + errCode + " errMsg=" + errMsg);
                    result.success("");
                }
            });
        } else if ("requestPermissions".equals(method)) {
            // The reply may be sent later, once the user answers the permission dialog.
            requestStoragePermissions(result);
        } else if ("clearAllFiles".equals(method)) {
            // Replies true without checking what clearCache did.
            OcrManager.getInstance().clearCache();
            result.success(true);
        } else if ("copyTextToClipboard".equals(method)) {
            // Unlike the JSON-string calls, this reads a named value from map arguments; a missing
            // key gives null, which copyTextToClipboard answers with false.
            String text = call.argument("text");
            copyTextToClipboard(text, result);
        } else if ("detectOcrArea".equals(method)) {
            ReqArea reqArea = BeanBase.fromJson((String) call.arguments, ReqArea.class);
            OcrManager.getInstance().detectArea(reqArea, new ResultCallback<OcrArea>() {
                @Override
                public void onSuccess(OcrArea res) {
                    // OcrArea is serialized with the static BeanBase.toJson, not with an instance
                    // toJson like the other responses.
                    String data = BeanBase.toJson(res);
                    Log.d(TAG, "detectOcrArea success, data=" + data);
                    result.success(data);
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    Log.d(TAG, "detectOcrArea fail, errCode=" + errCode + " errMsg=" + errMsg);
                    result.success("");
                }
            });
        } else if ("requestConfig".equals(method)) {
            // imgPath comes from map arguments and is passed through unchecked.
            String imgPath = call.argument("imgPath");
            OcrManager.getInstance().requestConfig(imgPath, new ResultCallback<ResConfig>() {
                @Override
                public void onSuccess(ResConfig res) {
                    String data = res.toJson();
                    Log.d(TAG, "requestConfig success, data=" + data);
                    result.success(data);
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    Log.d(TAG, "requestConfig fail, errCode=" + errCode + " errMsg=" + errMsg);
                    result.success("");
                }
            });
        } else {
            result.notImplemented();
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Skips results meant for other requests and results that arrive when nothing is pending.
        // Both paths return false, so the result is not reported as consumed.
        if (requestCode != PERMISSION_REQUEST_CODE || pendingPermissionResult == null) {
            return false;
        }

        // Each permission is looked up by name rather than by position, and an entry that is
        // absent counts as denied.
        int readPermissionResult = findPermissionResult(Manifest.permission.READ_EXTERNAL_STORAGE, permissions, grantResults);
        int writePermissionResult = findPermissionResult(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions, grantResults);
        // Sends true only if both are granted; for example, read granted (0) and write denied (-1)
        // gives false.
        pendingPermissionResult.success(readPermissionResult == PackageManager.PERMISSION_GRANTED
                && writePermissionResult == PackageManager.PERMISSION_GRANTED);
        // Clearing the field means a second callback with the same code reaches the early return
        // and sends no second reply.
        pendingPermissionResult = null;
        return false;
    }

    private void requestStoragePermissions(MethodChannel.Result result) {
        if (activity == null) {
            result.success(false);
            return;
        }

        // Below API 23 permissions are granted at install time, so the code falls through to reply
        // true without a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When both are already granted, the reply is sent at once and pendingPermissionResult
            // is left untouched.
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                result.success(true);
                return;
            }

            if (pendingPermissionResult != null) {
                pendingPermissionResult.success(false);
            }
            pendingPermissionResult = result;
            // This call does not block; the saved result is answered later in
            // onRequestPermissionsResult.
            activity.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, PERMISSION_REQUEST_CODE);
            return;
        }

        result.success(true);
    }

    /**
     * Returns the grant value for one permission; if either array is null or their lengths differ,
     * it returns PERMISSION_DENIED. For example, permissions [READ, WRITE] with grants [0, -1]
     * gives -1 for WRITE.
     */
    private int findPermissionResult(String permission, String[] permissions, int[] grantResults) {
        if (permissions == null || grantResults == null || permissions.length != grantResults.length) {
            return PackageManager.PERMISSION_DENIED;
        }

        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i];
            }
        }
        return PackageManager.PERMISSION_DENIED;
    }

    private void copyTextToClipboard(String text, MethodChannel.Result result) {
        // With no result object there is nothing to reply to, so the method just returns.
        if (result == null) {
            return;
        }

        // Uses the Application context held by OcrManager instead of the activity, so it still
        // works while detached; it answers false if OcrManager was never initialized or the text
        // is null or empty.
        if (OcrManager.getInstance().getApp() == null || TextUtils.isEmpty(text)) {
            result.success(false);
            return;
        }

        ClipboardManager clipboardManager = (ClipboardManager) OcrManager.getInstance().getApp().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            result.success(false);
            return;
        }

        // Puts the text on the clipboard with an empty label, replacing the current primary clip.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", text));
        result.success(true);
    }
}
