/*
 * Exposes the OCR, document and photo-editing operations of the OcrManager singleton to Dart over
 * a method channel. onAttachedToEngine creates the channel and routes every call to onMethodCall.
 * That method picks a branch by method name, reads either a whole JSON string decoded into a
 * request bean or single map keys through getArgByKey, and passes the work to OcrManager with a
 * callback that answers the captured Result. onAttachedToActivity must run before calls that need
 * a window: it records mActivity, registers for permission results and, the first time only, hands
 * the Application to OcrManager. A storage permission request keeps its Result in
 * mPermissionResult until onRequestPermissionsResult answers it.
 */
package com.obrilor.ocrlibrary.ocr_library;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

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
import com.obrilor.ocrlibrary.ocr_library.callback.OnComCallback;
import com.obrilor.ocrlibrary.ocr_library.utils.Utils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import ocr.OcrManager;

/**
 * Flutter bridge from the "com.obrilor.ocrlibrary/ocr_library" channel to the OcrManager singleton.
 * Every known method answers through result.success, and failures are reported as "" or false
 * rather than result.error. Dart callers must test for those values instead of catching an
 * exception.
 */
public class OcrLibraryPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
  public final String TAG = "OcrLibraryPlugin";

  /**
   * Sent with the storage permission request and matched in onRequestPermissionsResult, so
   * permission results raised with any other request code are left alone.
   */
  public static final int PERMISSION_REQUEST_CODE = 100001;

  /**
   * Null before the first activity attach and after any detach; requestPermissions and
   * getFilePathByUriForAlbum both read it, so both depend on an attached activity.
   */
  public Activity mActivity;
  /**
   * Kept so that onDetachedFromEngine can remove this handler from the same channel it was set on.
   */
  public MethodChannel channel;
  /**
   * Holds the channel result while the system permission dialog is open. It is answered and
   * cleared in onRequestPermissionsResult, so each Result is replied to only once. A new request
   * made while it is held answers it false first.
   */
  public MethodChannel.Result mPermissionResult;

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    Log.d(TAG, "onAttachedToActivity ocrSdk.app=" + OcrManager.getInstance().getApp());
    // Registered on every attach, including a reattach after a configuration change, so a dialog
    // started from the current activity reports back to this plugin.
    binding.addRequestPermissionsResultListener(this);
    mActivity = binding.getActivity();
    // The Application is set only the first time. A later activity attach updates mActivity but
    // keeps the Application already held by OcrManager.
    if (null != OcrManager.getInstance().getApp()) {
      return;
    }
    // OcrManager receives only the Application, so the engine holds a context that outlives this
    // activity.
    OcrManager.getInstance().init(binding.getActivity().getApplication());
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change drops the activity reference in the same way as a full detach;
    // mPermissionResult is not cleared here.
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // The recreated activity takes the place of the old one, and its binding the permission results.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    // Only the reference is cleared; the permission listener and the state of OcrManager are left
    // as they are.
    mActivity = null;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    Log.d(TAG, "onAttachedToEngine");
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.obrilor.ocrlibrary/ocr_library");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // After this, calls on the channel name reach no handler; the channel field itself is kept.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull final Result result) {
    String method = call.method;
    Log.d(TAG, "onMethodCall method=" + method);
    if ("getPlatformVersion".equals(method)) {
      // Answers "Android " followed by the device's release string from Build.VERSION.RELEASE.
      result.success("Android " + Build.VERSION.RELEASE);
    } else if ("setTextStrokeAndSolidColor".equals(method)) {
      // Both colours arrive as strings and are parsed with Long.parseLong in base 10, so they must
      // be plain decimal digits with no "#" or "0x" prefix; opaque white 0xFFFFFFFF, for instance,
      // is sent as "4294967295".
      String strokeColor = getArgByKey(call, "strokeColor",  "");
      String solidColor = getArgByKey(call, "solidColor",  "");
      Log.d(TAG, "setTextStrokeAndSolidColor strokeColor=" + strokeColor + " solidColor=" + solidColor);
      boolean setResult = false;
      // True here means only that both strings were non-empty and were handed to OcrManager; when
      // either is missing, nothing is set and false is returned.
      if (!TextUtils.isEmpty(strokeColor) && !TextUtils.isEmpty(solidColor)) {
        setResult = true;
        OcrManager.getInstance().setTextColors(Long.parseLong(strokeColor), Long.parseLong(solidColor));
      }
      result.success(setResult);
    } else if ("init".equals(method)) {
      // The boolean from initEngine is passed back unchanged, so Dart learns whether the engine
      // came up.
      boolean initResult = OcrManager.getInstance().initEngine();
      result.success(initResult);
    } else if ("detect".equals(method)) {
      // Unlike the keyed branches, this call expects call.arguments itself to be a JSON string,
      // which BeanBase decodes into a ReqOcr; cropImage, rotateImage, detectOcrArea and cropRect
      // take their arguments in the same form.
      ReqOcr reqOcr = BeanBase.fromJson((String) call.arguments, ReqOcr.class);
      OcrManager.getInstance().recognize(reqOcr, new OnComCallback<ResOcr>() {
        @Override
        public void onFail(int errCode, String errMsg) {
          Log.d(TAG, "detect fail, errCode=" + errCode + " errMsg=" + errMsg);
          // Each callback answers the captured Result once, either here or in onSuccess, so
          // OcrManager must call only one of them, because the channel rejects a second reply on
          // the same Result.
          result.success("");
        }
        @Override
        public void onSuccess(ResOcr data) {
          // The response bean serialises itself with toJson, so Dart receives a JSON string rather
          // than a map.
          String retResult = data.toJson();
          Log.d(TAG, "detect success, data=" + retResult);
          result.success(retResult);
        }
      });
    } else if ("cropImage".equals(method)) {
      ReqCrop reqCrop = BeanBase.fromJson((String) call.arguments, ReqCrop.class);
      OcrManager.getInstance().cropImage(reqCrop, new OnComCallback<ResCrop>() {
        @Override
        public void onFail(int errCode, String errMsg) {
          Log.d(TAG, "cropImage fail, errCode=" + errCode + " errMsg=" + errMsg);
          result.success("");
        }
        @Override
        public void onSuccess(ResCrop data) {
          String retResult = data.toJson();
          Log.d(TAG, "cropImage success, data=" + retResult);
          result.success(retResult);
        }
      });
    } else if ("rotateImage".equals(method)) {
      ReqRotate reqRotate = BeanBase.fromJson((String) call.arguments, ReqRotate.class);
      OcrManager.getInstance().rotateImage(reqRotate, new OnComCallback<ResRotate>() {
        @Override
        public void onFail(int errCode, String errMsg) {
          Log.d(TAG, "rotateImage fail, errCode=" + errCode + " errMsg=" + errMsg);
          result.success("");
        }
        @Override
        public void onSuccess(ResRotate data) {
          String retResult = data.toJson();
          Log.d(TAG, "rotateImage success, data=" + retResult);
          result.success(retResult);
        }
      });
    } else if ("requestPermissions".equals(method)) {
      requestPermissions(result);
    } else if ("clearOcrFiles".equals(method)) {
      // The four clear branches answer true as soon as the OcrManager call returns; the reply does
      // not tell whether any file was removed.
      OcrManager.getInstance().clearOcrFiles();
      result.success(true);
    } else if ("clearMattingFiles".equals(method)) {
      OcrManager.getInstance().clearMattingFiles();
      result.success(true);
    } else if ("clearDocFiles".equals(method)) {
      OcrManager.getInstance().clearDocFiles();
      result.success(true);
    } else if ("clearAllFiles".equals(method)) {
      OcrManager.getInstance().clearCache();
      result.success(true);
    } else if ("clearFile".equals(method)) {
      // True reports only that a non-empty path was passed to Utils.clearFile, not that the file
      // existed or was deleted.
      String path = getArgByKey(call, "path",  "");
      boolean isRet = false;
      if (!TextUtils.isEmpty(path)) {
        isRet = true;
        Utils.clearFile(path);
      }
      result.success(isRet);
    } else if ("copyTextToClipboard".equals(method)) {
      String text = getArgByKey(call, "text", "");
      // When the "text" key is absent the value is "", which copyTextToClipboard answers with
      // false.
      copyTextToClipboard(text, result);
    } else if ("detectOcrArea".equals(method)) {
      ReqArea reqArea = BeanBase.fromJson((String) call.arguments, ReqArea.class);
      OcrManager.getInstance().detectArea(reqArea, new OnComCallback<OcrArea>() {
        @Override
        public void onFail(int errCode, String errMsg) {
          Log.d(TAG, "detectOcrArea fail, errCode=" + errCode + " errMsg=" + errMsg);
          result.success("");
        }
        @Override
        public void onSuccess(OcrArea data) {
          // OcrArea is serialised through the static BeanBase.toJson rather than an instance
          // toJson; detectDocKeyPoints and detectPersonArea do the same.
          String retResult = BeanBase.toJson(data);
          Log.d(TAG, "detectOcrArea success, data=" + retResult);
          result.success(retResult);
        }
      });
    } else if ("requestConfig".equals(method)) {
      // An absent imgPath is still forwarded as ""; unlike the path-based branches below, this
      // branch does not reject an empty path itself.
      String imgPath = getArgByKey(call, "imgPath", "");
      OcrManager.getInstance().requestConfig(imgPath, new OnComCallback<ResConfig>() {
        @Override
        public void onFail(int errCode, String errMsg) {
          Log.d(TAG, "requestConfig fail, errCode=" + errCode + " errMsg=" + errMsg);
          result.success("");
        }
        @Override
        public void onSuccess(ResConfig data) {
          String retResult = data.toJson();
          Log.d(TAG, "requestConfig success, data=" + retResult);
          result.success(retResult);
        }
      });
    } else if ("isPerson".equals(method)) {
      String path = getArgByKey(call, "path", "");
      if (!TextUtils.isEmpty(path)) {
        // The empty-path check runs before OcrManager is touched, so a missing "path" is answered
        // false at once and no work is started.
        OcrManager.getInstance().checkIsPerson(path, new OnComCallback<Boolean>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "checkIsPerson fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success(false);
          }
          @Override
          public void onSuccess(Boolean data) {
            Log.d(TAG, "checkIsPerson success, data=" + data);
            // The Boolean from OcrManager is returned as it is, not converted to JSON.
            result.success(data);
          }
        });
      } else {
        result.success(false);
      }
    } else if ("matting".equals(method)) {
      String path = getArgByKey(call, "path", "");
      if (!TextUtils.isEmpty(path)) {
        // On success the callback's String is returned directly with no JSON wrapping, as in the
        // other String-typed branches below.
        OcrManager.getInstance().matting(path, new OnComCallback<String>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "matting fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(String data) {
            Log.d(TAG, "matting success, data=" + data);
            result.success(data);
          }
        });
      } else {
        result.success("");
      }
    } else if ("changeBg".equals(method)) {
      String preImagePath = getArgByKey(call, "srcPath", "");
      String alphaImagePath = getArgByKey(call, "alphaPath", "");
      // A colour that fits in 32 bits crosses the channel as Integer, a larger one as Long.
      long bgColor = getArgByKey(call, "bgColor", (Number) Color.WHITE).longValue();
      // The default Color.WHITE is the int -1, so its longValue is -1, whereas a Dart value of
      // 0xFFFFFFFF arrives as the Long 4294967295; OcrManager receives whichever form was sent.
      // Both paths must be non-empty, otherwise "" is answered without calling OcrManager.
      if (!TextUtils.isEmpty(preImagePath) && !TextUtils.isEmpty(alphaImagePath)) {
        OcrManager.getInstance().changeBg(preImagePath, alphaImagePath, bgColor, new OnComCallback<String>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "changeBg fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(String data) {
            Log.d(TAG, "changeBg success, data=" + data);
            result.success(data);
          }
        });
      } else {
        result.success("");
      }
    } else if ("beauty".equals(method)) {
      String path = getArgByKey(call, "path", "");
      // Read as double because a Dart double crosses the channel as Double, then narrowed to float
      // at the call. Callers must send a double such as 10.0 rather than the int 10, which would
      // arrive as Integer and fail the conversion to Double.
      double smoothLevel = getArgByKey(call, "smoothLevel", 10.0);
      double whitenLevel = getArgByKey(call, "whitenLevel", 4.0);
      if (!TextUtils.isEmpty(path)) {
        OcrManager.getInstance().beauty(path, (float) smoothLevel, (float) whitenLevel, new OnComCallback<String>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "beauty fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(String data) {
            Log.d(TAG, "beauty success, data=" + data);
            result.success(data);
          }
        });
      } else {
        result.success("");
      }
    } else if ("detectDocKeyPoints".equals(method)) {
      String path = getArgByKey(call, "path", "");
      if (!TextUtils.isEmpty(path)) {
        OcrManager.getInstance().detectDocKeyPoints(path, new OnComCallback<OcrArea>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "detectDocKeyPoints fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(OcrArea data) {
            String retResult = BeanBase.toJson(data);
            Log.d(TAG, "detectDocKeyPoints success, data=" + retResult);
            result.success(retResult);
          }
        });
      } else {
        result.success("");
      }
    } else if ("imageEnhance".equals(method)) {
      String path = getArgByKey(call, "path", "");
      // With the keys absent, enhance type 1 and pretreatment are used; imageEnhance takes the
      // type before the path, so the order of the arguments differs from the order of the reads.
      int enhanceType = getArgByKey(call, "enhanceType", 1);
      boolean needPretreat = getArgByKey(call, "needPretreat", true);
      if (!TextUtils.isEmpty(path)) {
        OcrManager.getInstance().imageEnhance(enhanceType, path, needPretreat, new OnComCallback<String>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "imageEnhance fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(String data) {
            Log.d(TAG, "imageEnhance success, data=" + data);
            result.success(data);
          }
        });
      } else {
        result.success("");
      }
    } else if ("imageEffect".equals(method)) {
      String path = getArgByKey(call, "path", "");
      // Same pattern as imageEnhance, with effect type 100 and threshold 0.01 as fallbacks; the
      // threshold is read as a Dart double and narrowed to float.
      int effectType = getArgByKey(call, "effectType", 100);
      double effectThresh = getArgByKey(call, "effectThresh", 0.01);
      boolean needPretreat = getArgByKey(call, "needPretreat", true);
      if (!TextUtils.isEmpty(path)) {
        OcrManager.getInstance().imageEffect(effectType, path, (float) effectThresh, needPretreat, new OnComCallback<String>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "imageEffect fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(String data) {
            Log.d(TAG, "imageEffect success, data=" + data);
            result.success(data);
          }
        });
      } else {
        result.success("");
      }
    } else if ("makeTypesettingPhoto".equals(method)) {
      String path = getArgByKey(call, "path", "");
      // Integer keys such as these must be Dart ints that fit in 32 bits, since the codec sends
      // larger values as Long, which does not unbox to int. The photo size falls back to 0 by 0
      // and the board to 1800 by 1200; the values are passed to makeTypesettingPhoto by position,
      // so their order must match its parameters.
      int photoWidth = getArgByKey(call, "photoWidth", 0);
      int photoHeight = getArgByKey(call, "photoHeight", 0);
      boolean isCrypto = getArgByKey(call, "isCrypto", false);
      int boardWidth = getArgByKey(call, "boardWidth", 1800);
      int boardHeight = getArgByKey(call, "boardHeight", 1200);
      // Both colours are read through Number as in changeBg, so an Integer and a Long both work;
      // the fallbacks are Color.WHITE for the photo and Color.BLUE for the board.
      long photoBgColor = getArgByKey(call, "photoBgColor", (Number) Color.WHITE).longValue();
      long boardBgColor = getArgByKey(call, "boardBgColor", (Number) Color.BLUE).longValue();
      int photoPadding = getArgByKey(call, "photoPadding", 24);
      if (!TextUtils.isEmpty(path)) {
        OcrManager.getInstance().makeTypesettingPhoto(path, photoWidth, photoHeight, isCrypto, boardWidth, boardHeight, photoBgColor, boardBgColor, photoPadding, new OnComCallback<String>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "makeTypesettingPhoto fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(String data) {
            Log.d(TAG, "makeTypesettingPhoto success, data=" + data);
            result.success(data);
          }
        });
      } else {
        result.success("");
      }
    } else if ("resizeImage".equals(method)) {
      String path = getArgByKey(call, "path", "");
      int resizeW = getArgByKey(call, "resizeW", 0);
      int resizeH = getArgByKey(call, "resizeH", 0);
      if (!TextUtils.isEmpty(path)) {
        OcrManager.getInstance().resizeImage(path, resizeW, resizeH, new OnComCallback<String>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "resizeImage fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(String data) {
            Log.d(TAG, "resizeImage success, data=" + data);
            result.success(data);
          }
        });
      } else {
        result.success("");
      }
    } else if ("createWaterMarkImage".equals(method)) {
      String path = getArgByKey(call, "path", "");
      int targetW = getArgByKey(call, "targetW", 0);
      int targetH = getArgByKey(call, "targetH", 0);
      boolean isCrypto = getArgByKey(call, "isCrypto", false);
      int padding = getArgByKey(call, "padding", 0);
      int waterMarkType = getArgByKey(call, "waterMarkType", 1);
      if (!TextUtils.isEmpty(path)) {
        // createWaterMarkImage takes isCrypto before the target size, an order that differs from
        // the reads above, so when this call is edited the order of the arguments must be checked
        // against OcrManager.
        OcrManager.getInstance().createWaterMarkImage(path, isCrypto, targetW, targetH, padding, waterMarkType, new OnComCallback<String>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "createWaterMarkImage fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(String data) {
            Log.d(TAG, "createWaterMarkImage success, data=" + data);
            result.success(data);
          }
        });
      } else {
        result.success("");
      }
    } else if ("mediaUriToFilePathInAlbum".equals(method)) {
      String mediaUri = getArgByKey(call, "path", "");
      String realPath = "";
      if (!TextUtils.isEmpty(mediaUri)) {
        realPath = getFilePathByUriForAlbum(mediaUri);
      }
      result.success(realPath);
    } else if ("cropRect".equals(method)) {
      ReqCrop reqCrop = BeanBase.fromJson((String) call.arguments, ReqCrop.class);
      // Takes the same ReqCrop JSON as cropImage but answers with the callback's plain String
      // instead of a serialised ResCrop.
      OcrManager.getInstance().cropRect(reqCrop, new OnComCallback<String>() {
        @Override
        public void onFail(int errCode, String errMsg) {
          Log.d(TAG, "cropRect fail, errCode=" + errCode + " errMsg=" + errMsg);
          result.success("");
        }
        @Override
        public void onSuccess(String data) {
          Log.d(TAG, "cropRect success, data=" + data);
          result.success(data);
        }
      });
    } else if ("detectPersonArea".equals(method)) {
      String path = getArgByKey(call, "path", "");
      if (!TextUtils.isEmpty(path)) {
        OcrManager.getInstance().detectPersonArea(path, new OnComCallback<OcrArea>() {
          @Override
          public void onFail(int errCode, String errMsg) {
            Log.d(TAG, "detectPersonArea fail, errCode=" + errCode + " errMsg=" + errMsg);
            result.success("");
          }
          @Override
          public void onSuccess(OcrArea data) {
            String retResult = BeanBase.toJson(data);
            Log.d(TAG, "detectPersonArea success, data=" + retResult);
            result.success(retResult);
          }
        });
      } else {
        result.success("");
      }
    } else {
      // Unknown method names get notImplemented, the only reply in this handler that is
      // deliberately not a success.
      result.notImplemented();
    }
  }

  // 参数缺失或读取出错时返回默认值
  private <T> T getArgByKey(@NonNull MethodCall call, String key, T defVal) {
    // hasArgument keeps an absent key from being read as null, so the caller gets defVal instead;
    // a key sent with an explicit null is present, and null is returned.
    if (null != call && call.hasArgument(key)) {
      try {
        return call.argument(key);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return defVal;
  }

  private void copyTextToClipboard(String text, Result result) {
    if (null == result) {
      return;
    }
    // Uses the Application held by OcrManager rather than mActivity, so copying works while no
    // activity is attached, but only after onAttachedToActivity has run once.
    if (null == OcrManager.getInstance().getApp() || TextUtils.isEmpty(text)) {
      result.success(false);
      return;
    }

    // 得到剪贴板管理器
    ClipboardManager cmb = (ClipboardManager) OcrManager.getInstance().getApp().getSystemService(Context.CLIPBOARD_SERVICE);
    if (null == cmb) {
      result.success(false);
      return;
    }

    // 为剪贴板设置内容，标签为空字符串
    ClipData clipData = ClipData.newPlainText("", text);
    // setPrimaryClip replaces whatever the clipboard held before.
    cmb.setPrimaryClip(clipData);

    result.success(true);
  }

  private void requestPermissions(Result result) {
    if (null == mActivity) {
      result.success(false);
      return;
    }
    // Below API level M, storage permissions are granted at install time, so the answer is true
    // without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Both read and write must already be granted; if either is missing, both are requested
      // again together.
      if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
              && mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        result.success(true);
      } else {
        if (null != mPermissionResult) {
          // A request still waiting on the dialog is answered false so that its Dart future
          // completes, and the newer Result takes its place.
          mPermissionResult.success(false);
        }
        mPermissionResult = result;
        mActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
      }
    } else {
      result.success(true);
    }
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results with another request code, or arriving when nothing is pending, are ignored. The
    // answer is true only when both storage permissions are granted: read granted and write
    // denied, for example, gives false. Clearing the field afterwards lets the next request start
    // fresh.
    if (PERMISSION_REQUEST_CODE == requestCode && null != mPermissionResult) {
      int readGrantResult = getPermissionGrantResult(Manifest.permission.READ_EXTERNAL_STORAGE, permissions, grantResults);
      int writeGrantResult = getPermissionGrantResult(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions, grantResults);
      mPermissionResult.success(readGrantResult == PackageManager.PERMISSION_GRANTED && writeGrantResult == PackageManager.PERMISSION_GRANTED);
      mPermissionResult = null;
    }
    // Returns false in every case, so this plugin never reports the event as handled.
    return false;
  }

  /**
   * Returns PackageManager.PERMISSION_DENIED when either array is null, when their lengths
   * differ, or when the permission is not listed. A malformed callback therefore counts as denied.
   */
  private int getPermissionGrantResult(String permission, String[] permissions, int[] grantResults) {
    if (null == permissions || null == grantResults || permissions.length != grantResults.length) {
      return PackageManager.PERMISSION_DENIED;
    }
    // The lookup is by name rather than position, so the order of the two permissions in the
    // callback arrays does not matter; the first match wins.
    for (int i = 0; i < permissions.length; i++) {
      if (permission.equals(permissions[i])) {
        return grantResults[i];
      }
    }
    return PackageManager.PERMISSION_DENIED;
  }

  // path = content://com.android.providers.downloads.documents/document/496
  // path = content://media/external/images/media/1335887
  // path = content://media/external_primary/images/media/1335887
  // path = /external_files/storage/emulated/0/Android/data/com.example.demoapp/cache/image_picker8781516041206102620.jpg
  // path = file:///storage/emulated/0/Android/data/com.example.demoapp/cache/image_picker8781516041206102620.jpg
  private String getFilePathByUriForAlbum(String mediaUri) {
    if (TextUtils.isEmpty(mediaUri)) {
      return "";
    }
    String realPath = "";
    Cursor cursor;
    Uri selectedImage = Uri.parse(mediaUri);
    try {
      if ("content".equals(selectedImage.getScheme()) && selectedImage.toString().startsWith("content://media")) {
        // 转换为uri后format: content://media/external/images/media/1335887
        cursor = mActivity.getContentResolver().query(selectedImage, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (null != cursor) {
          // An empty cursor leaves realPath as "", and the cursor is closed whether or not a row
          // was found.
          if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (columnIndex > -1) {
              realPath = cursor.getString(columnIndex);
            }
          }
          cursor.close();
        }
      } else if ("file".equals(selectedImage.getScheme())) {
        realPath = selectedImage.getPath();
      }
    } catch (Exception e) {
      // A failure while parsing or querying is only logged, and the method still returns realPath,
      // which is "" unless a value was set before the failure.
      e.printStackTrace();
    }
    return realPath;
  }

}
