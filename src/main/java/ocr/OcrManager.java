/*
 * Runs OCR, cropping, rotation, text-area detection, portrait matting, beautifying, document
 * enhancement, watermarking and photo layout on images named by file path, using native engines,
 * and reports the outcome through callbacks. Each public request checks that init has stored the
 * Application and that an input path is given, starts the OCR engine on the caller's thread if it
 * is not ready, then loads the bitmap and does the work on a new thread. Outputs are saved under
 * subfolders of the external cache directory, and success or failure is posted through the shared
 * handler. The folder paths, the engineReady flag and the tuning fields are shared by all requests
 * and read by the worker threads when they run.
 */
package ocr;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.obrilor.ocrlibrary.Box;
import com.obrilor.ocrlibrary.DocDetectResult;
import com.obrilor.ocrlibrary.OcrArea;
import com.obrilor.ocrlibrary.natives.BeautyEffect;
import com.obrilor.ocrlibrary.natives.DocDetector;
import com.obrilor.ocrlibrary.natives.ImageEngine;
import com.obrilor.ocrlibrary.natives.ImageEnhancer;
import com.obrilor.ocrlibrary.natives.MobileMatting;
import com.obrilor.ocrlibrary.natives.OcrEngine;
import com.obrilor.ocrlibrary.OcrResult;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqArea;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqCrop;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqOcr;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqRotate;
import com.obrilor.ocrlibrary.ocr_library.bean.ResConfig;
import com.obrilor.ocrlibrary.ocr_library.bean.ResCrop;
import com.obrilor.ocrlibrary.ocr_library.bean.ResOcr;
import com.obrilor.ocrlibrary.ocr_library.bean.ResRotate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import callback.ResultCallback;
import util.BitmapUtils;

/**
 * Holds the Application, the output folder paths and the tuning values used by every request. Most
 * work runs on threads started per call, so several requests can run at once and share these
 * fields.
 */
public class OcrManager {
    public final String logTag = "OcrSdk";
    /**
     * Set on the first getInstance call. The constructor is public, so other instances can still
     * be made and would have their own folders and engine flag.
     */
    public static OcrManager instance = null;
    public Application app;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates the manager. Every postResult and postError delivers its callback on that
     * thread, so the manager must first be created on a thread that has a Looper, usually the main
     * thread.
     */
    public Handler handler = new Handler();
    /**
     * Set only by initEngine. Each request checks it and calls initEngine again while it is false,
     * so a failed init is retried on the next request.
     */
    public boolean engineReady = false;

    /**
     * Absolute folder paths filled by init through resolveDir. They stay null until init runs; the
     * OCR, crop and rotate jobs resolve them again when they are empty.
     */
    public String ocrDir;
    public String cropDir;
    public String rotateDir;
    public final String ocrDirName = "ocr";
    public final String cropDirName = "crop";
    public final String rotateDirName = "rotate";
    public String mattingDir;
    public String docDir;
    public final String mattingDirName = "matting";
    public final String docDirName = "doc";

    // ocr parameters
    public int minBoxSize = 50;
    /**
     * These values go straight to OcrEngine.detectBigImage and detectOcrArea. They are read when
     * each worker thread runs, so a change applies to the next request.
     */
    public float scoreThreshold = 0.18f;
    public float boxThreshold = 0.6f;
    public float unclipRatio = 2.0f;
    public int timeoutMs = 6000;
    public boolean useAngleCls = true;
    public boolean useDirection = true;

    // portrait and watermark parameters
    public double personScale = 1.0;
    /**
     * personScale and personThreshold go to MobileMatting.detect. waterMarkThreshold goes to
     * ImageEngine.createWaterMarkImage.
     */
    public double personThreshold = 0.5;
    public int waterMarkThreshold = 128;

    public OcrManager() {
    }

    /**
     * Double-checked lazy creation under the class lock. The returned instance still needs init
     * before any request can succeed.
     */
    public static OcrManager getInstance() {
        if (instance == null) {
            synchronized (OcrManager.class) {
                if (instance == null) {
                    instance = new OcrManager();
                }
            }
        }
        return instance;
    }

    public Application getApp() {
        return app;
    }

    /**
     * Builds "<external cache dir>/<subDir>" and creates the folder if it is missing. Returns null
     * when no Application is stored yet.
     */
    private String resolveDir(String subDir) {
        if (app == null) {
            return null;
        }
        String outDir = app.getExternalCacheDir().getAbsolutePath() + File.separator + subDir;
        File folder = new File(outDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return outDir;
    }

    /**
     * Must be called before any request, because every request rejects a null app. This only
     * stores the app and resolves the five folders. The engine starts later, through initEngine or
     * the first request.
     */
    public void init(Application application) {
        app = application;
        ocrDir = resolveDir(ocrDirName);
        cropDir = resolveDir(cropDirName);
        rotateDir = resolveDir(rotateDirName);
        mattingDir = resolveDir(mattingDirName);
        docDir = resolveDir(docDirName);
    }

    /**
     * Init ocr engine.
     *
     * @return boolean
     */
    public boolean initEngine() {
        // Without an app there are no assets to hand to the engine, so this reports failure.
        if (app == null) {
            return false;
        }
        // The engine gets the app's assets and the fixed value 4. The result is kept so later
        // requests skip this call.
        engineReady = OcrEngine.init(app.getAssets(), 4);
        return engineReady;
    }


    /**
     * 设置文字的轮廓颜色，和轮廓内填充色
     */
    public void setTextColors(long strokeColor, long solidColor) {
        // Both colours go straight to the native engine; the manager keeps no copy of them.
        OcrEngine.setTextStrokeAndSolidColor(strokeColor, solidColor);
    }

    /**
     * Ocr recognize.
     *
     * @param req            the ocr request
     * @param resultCallback the result callback
     */
    public void recognize(final ReqOcr req, ResultCallback<ResOcr> resultCallback) {
        // Defaults to clearing the ocr folder, so only the newest recognition image is kept.
        recognize(req, resultCallback, true);
    }

    /**
     * Ocr recognize.
     *
     * @param req          the ocr request
     * @param callback     the result callback
     * @param useScratchDir whether to clear previous outputs in the output directory
     */
    public void recognize(final ReqOcr req, ResultCallback<ResOcr> callback, boolean useScratchDir) {
        // All three input failures share one error message. These checks, including a possible
        // engine init, run synchronously on the caller's thread, so a first request may block the
        // caller while the engine loads.
        if (app == null || req == null || TextUtils.isEmpty(req.getInput())) {
            postError(-1, "mApp is null", callback);
            return;
        } else if (!engineReady) {
            if (!initEngine()) {
                postError(-1, "ocr init fail", callback);
                return;
            }
        }
        // Each call starts its own thread, so parallel calls share ocrDir and can clear each
        // other's outputs.
        new Thread(() -> {
            Bitmap bitmap = BitmapUtils.loadBitmap(req.getInput());
            if (bitmap == null) {
                postError(-1, "input bitmap is null", callback);
                return;
            }
            // A destination bitmap the size of the input is handed to the native call. The saved
            // image, however, is ocrResult.getBoxImg(), not this bitmap.
            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Log.d(logTag, "detect input w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
            Log.d(logTag, "detect out w=" + outBitmap.getWidth() + " h=" + outBitmap.getHeight());
            // The longer side is capped at 1920: a 4000x3000 image gives 1920, and an 800x600
            // image gives 800.
            int imgSize = Math.min(Math.max(bitmap.getWidth(), bitmap.getHeight()), 1920);
            OcrResult ocrResult = OcrEngine.detectBigImage(bitmap, outBitmap, minBoxSize, imgSize, boxThreshold, scoreThreshold, unclipRatio, useAngleCls, useDirection, timeoutMs);
            ResOcr resOcr = null;
            // Success needs a result, a box image and non-empty text. Anything less ends in the
            // "resOcr is null" error.
            if (ocrResult != null && ocrResult.getBoxImg() != null && !TextUtils.isEmpty(ocrResult.getStrRes())) {
                // save Bitmap to file
                if (TextUtils.isEmpty(ocrDir)) {
                    // Covers the case where init ran before the folder could be resolved.
                    ocrDir = resolveDir(ocrDirName);
                }
                // When useScratchDir is true, the ocr folder is emptied before this new path is
                // written.
                String outputPath = buildOutputPath("ocr", ocrDir, useScratchDir);
                boolean saveResult = BitmapUtils.saveBitmap(ocrResult.getBoxImg(), outputPath);
                if (saveResult) {
                    resOcr = new ResOcr();
                    resOcr.setStrRes(ocrResult.getStrRes());
                    resOcr.setOutput(outputPath);
                }
            }
            if (resOcr != null) {
                postResult(resOcr, callback);
                Log.d(logTag, "detect success");
            } else {
                postError(-1, "resOcr is null", callback);
                Log.d(logTag, "detect fail");
            }
            // Both bitmaps are recycled after the result is posted. This is fine because ResOcr
            // carries only a path and a string.
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(outBitmap);
        }).start();
    }

    /**
     * Names the file "<baseName>_output_<current millis>.jpg" inside dir. The folder is cleared
     * only if it already existed and useScratchDir is true, and the clearing happens before the
     * caller saves the new file. Two saves in the same millisecond get the same name.
     */
    private String buildOutputPath(String baseName, String dir, boolean useScratchDir) {
        String fileName = String.format(Locale.getDefault(), "%s_output_%d.jpg", baseName, System.currentTimeMillis());
        String outputPath = dir + File.separator + fileName;
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        } else if (useScratchDir) {
            BitmapUtils.clearDir(dir);
        }
        return outputPath;
    }

    /**
     * Crop image.
     *
     * @param req            the crop request
     * @param resultCallback the result callback
     */
    public void cropImage(final ReqCrop req, ResultCallback<ResCrop> resultCallback) {
        // Defaults to clearing the crop folder before saving.
        cropImage(req, resultCallback, true);
    }

    /**
     * Crop image.
     *
     * @param req            the crop request
     * @param resultCallback the result callback
     * @param useScratchDir  whether to clear previous outputs in the output directory
     */
    public void cropImage(final ReqCrop req, ResultCallback<ResCrop> resultCallback, boolean useScratchDir) {
        // Same synchronous checks and lazy engine start as recognize.
        if (app == null || req == null || TextUtils.isEmpty(req.getInput())) {
            postError(-1, "mApp is null", resultCallback);
            return;
        } else if (!engineReady) {
            if (!initEngine()) {
                postError(-1, "ocr init fail", resultCallback);
                return;
            }
        }
        new Thread(() -> {
            Log.d(logTag, "cropImage input path=" + req.getInput());
            Bitmap bitmap = BitmapUtils.loadBitmap(req.getInput());
            if (bitmap == null) {
                postError(-1, "input bitmap is null", resultCallback);
                return;
            }
            Log.d(logTag, "cropImage input w=" + bitmap.getWidth() + " h=" + bitmap.getHeight()
                    + " flutterW=" + req.getWidth() + " flutterH=" + req.getHeight());
            //pick the real scale for coordinate
            float ratioX = req.getWidth() > 0 ? (float) bitmap.getWidth() / req.getWidth() : 1.0f;
            // Corner coordinates arrive in a space req.getWidth() by req.getHeight() in size and
            // are scaled to bitmap pixels. Example: a 3000x4000 bitmap with a 750x1000 request
            // gives ratios of 4, so the point (100,200) becomes (400,800). A width or height of
            // zero or less leaves that axis unscaled.
            float ratioY = req.getHeight() > 0 ? (float) bitmap.getHeight() / req.getHeight() : 1.0f;
            // The request object is changed in place. Afterwards it holds pixel coordinates and
            // the bitmap size, so passing it again gives ratios of 1 and no second scaling.
            req.setWidth(bitmap.getWidth());
            req.setHeight(bitmap.getHeight());
            req.setTopLeftX(req.getTopLeftX() * ratioX);
            req.setTopLeftY(req.getTopLeftY() * ratioY);
            req.setTopRightX(req.getTopRightX() * ratioX);
            req.setTopRightY(req.getTopRightY() * ratioY);
            req.setBottomLeftX(req.getBottomLeftX() * ratioX);
            req.setBottomLeftY(req.getBottomLeftY() * ratioY);
            req.setBottomRightX(req.getBottomRightX() * ratioX);
            req.setBottomRightY(req.getBottomRightY() * ratioY);

            Log.d(logTag, "cropImage ratioX=" + ratioX + " ratioY=" + ratioY + " req=" + req);
            // 用于求最大矩形的宽高
            int dist1 = (int) (Math.round(Math.sqrt(Math.pow(req.getTopLeftX() - req.getTopRightX(), 2) + Math.pow(req.getTopLeftY() - req.getTopRightY(), 2))));
            // Edge lengths are Euclidean distances, rounded to whole pixels.
            int dist2 = (int) (Math.round(Math.sqrt(Math.pow(req.getBottomLeftX() - req.getBottomRightX(), 2) + Math.pow(req.getBottomLeftY() - req.getBottomRightY(), 2))));
            // Output width is the shorter of the top and bottom edges, capped at the bitmap width.
            // With top corners (0,0),(300,0) and bottom corners (0,400),(280,400), the edges are
            // 300 and 280, so the width is 280.
            int outWidth = Math.min(bitmap.getWidth(), Math.min(dist1, dist2));
            dist1 = (int) (Math.round(Math.sqrt(Math.pow(req.getTopLeftX() - req.getBottomLeftX(), 2) + Math.pow(req.getTopLeftY() - req.getBottomLeftY(), 2))));
            dist2 = (int) (Math.round(Math.sqrt(Math.pow(req.getTopRightX() - req.getBottomRightX(), 2) + Math.pow(req.getTopRightY() - req.getBottomRightY(), 2))));
            // Output height works the same way from the left and right edges, capped at the bitmap
            // height.
            int outHeight = Math.min(bitmap.getHeight(), Math.min(dist1, dist2));
            Log.d(logTag, "cropImage out w=" + outWidth + " h=" + outHeight);
            Bitmap outBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            ResCrop resCrop = null;
            // The native call fills outBitmap from the four scaled corners, given in the order
            // top-left, top-right, bottom-left, bottom-right.
            if (OcrEngine.cropImage(bitmap, outBitmap,
                    req.getTopLeftX(), req.getTopLeftY(),
                    req.getTopRightX(), req.getTopRightY(),
                    req.getBottomLeftX(), req.getBottomLeftY(),
                    req.getBottomRightX(), req.getBottomRightY())) {
                // save Bitmap to file
                if (TextUtils.isEmpty(cropDir)) {
                    cropDir = resolveDir(cropDirName);
                }
                String outputPath = buildOutputPath("crop", cropDir, useScratchDir);
                boolean saveResult = BitmapUtils.saveBitmap(outBitmap, outputPath);
                if (saveResult) {
                    resCrop = new ResCrop();
                    resCrop.setOutput(outputPath);
                }
            }
            if (resCrop != null) {
                postResult(resCrop, resultCallback);
                Log.d(logTag, "cropImage success");
            } else {
                postError(-1, "resCrop is null", resultCallback);
                Log.d(logTag, "cropImage fail");
            }
            // Both bitmaps are recycled after posting; ResCrop carries only the output path.
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(outBitmap);
        }).start();
    }

    /**
     * Rotate image.
     *
     * @param req            the rotate request
     * @param resultCallback the result callback
     */
    public void rotateImage(final ReqRotate req, ResultCallback<ResRotate> resultCallback) {
        // Defaults to clearing the folder and to the Java rotation path (fromNative false).
        rotateImage(req, resultCallback, true);
    }

    /**
     * Rotate image.
     *
     * @param req            the rotate request
     * @param resultCallback the result callback
     * @param useScratchDir  whether to clear previous outputs in the output directory
     */
    public void rotateImage(final ReqRotate req, ResultCallback<ResRotate> resultCallback, boolean useScratchDir) {
        // Keeps the default Java rotation and passes the caller's folder choice through.
        rotateImage(req, resultCallback, false, useScratchDir);
    }


    /**
     * Rotate image.
     *
     * @param req            the req
     * @param resultCallback the result callback
     * @param fromNative     whether to rotate with the native api
     * @param useScratchDir  whether to clear previous outputs in the output directory
     */
    public void rotateImage(final ReqRotate req, ResultCallback<ResRotate> resultCallback, boolean fromNative, boolean useScratchDir) {
        // A single-angle request built on rotateForAngles, which does the loading, rotating and
        // saving on its own thread.
        Log.d(logTag, "rotateImage req=" + req + " useNativeApi=" + fromNative);
        if (app == null || req == null || TextUtils.isEmpty(req.getInput())) {
            postError(-1, "mApp is null", resultCallback);
            return;
        } else if (!engineReady) {
            if (!initEngine()) {
                postError(-1, "ocr init fail", resultCallback);
                return;
            }
        }
        List<Integer> angleList = new ArrayList<>();
        // The angle is cast to int, so 90.7 becomes 90. An angle such as 45 passes this point and
        // is rejected inside rotateForAngles.
        angleList.add((int) req.getAngle());
        rotateForAngles(req.getInput(), angleList, fromNative, useScratchDir, new ResultCallback<Map<Integer, String>>() {
            @Override
            public void onSuccess(Map<Integer, String> result) {
                // The map is keyed by the requested angle before the %360 step, so a request for
                // 450 is found under 450 even though it rotates by 90.
                String outputPath = result.get(angleList.get(0));
                if (!TextUtils.isEmpty(outputPath)) {
                    final ResRotate resRotate = new ResRotate();
                    resRotate.setOutput(outputPath);
                    postResult(resRotate, resultCallback);
                } else {
                    // This runs on the handler thread already, and onFail posts the error once
                    // more through the handler.
                    onFail(-1, "");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                postError(code, msg, resultCallback);
            }
        });
    }

    /**
     * Same checks as the other requests. The area detector gets the shared tuning values, the
     * capped image size and a fixed 0.6f.
     */
    public void detectArea(final ReqArea req, ResultCallback<OcrArea> resultCallback) {
        Log.d(logTag, "detectOcrArea req=" + req);
        if (app == null || req == null || TextUtils.isEmpty(req.getInput())) {
            postError(-1, "mApp is null", resultCallback);
            return;
        } else if (!engineReady) {
            if (!initEngine()) {
                postError(-1, "ocr init fail", resultCallback);
                return;
            }
        }
        new Thread(() -> {
            Bitmap bitmap = BitmapUtils.loadBitmap(req.getInput());
            if (bitmap == null) {
                postError(-1, "input bitmap is null", resultCallback);
                return;
            }
            Log.d(logTag, "detectOcrArea input w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
            // The longer side is capped at 1920, as in recognize.
            int imgSize = Math.min(Math.max(bitmap.getWidth(), bitmap.getHeight()), 1920);
            OcrArea ocrArea = OcrEngine.detectOcrArea(bitmap, minBoxSize, boxThreshold, scoreThreshold, unclipRatio, timeoutMs, imgSize, 0.6f);
            if (ocrArea != null) {
                postResult(ocrArea, resultCallback);
            } else {
                postError(-1, "ocrArea is null", resultCallback);
            }
            BitmapUtils.recycle(bitmap);
        }).start();
    }

    /**
     * Wraps detectArea and returns its area inside a ResConfig whose configs list is always empty.
     * Only the detection time is measured and logged.
     */
    public void requestConfig(String imgPath, ResultCallback<ResConfig> resultCallback) {
        Log.d(logTag, "requestConfig imgPath=" + imgPath);
        if (app == null || TextUtils.isEmpty(imgPath)) {
            postError(-1, "mApp is null", resultCallback);
            return;
        } else if (!engineReady) {
            if (!initEngine()) {
                postError(-1, "ocr init fail", resultCallback);
                return;
            }
        }

        ResConfig resConfig = new ResConfig();
        resConfig.setConfigs(new ArrayList<>());

        long startTime = System.currentTimeMillis();
        ReqArea reqOcrArea = new ReqArea();
        reqOcrArea.setInput(imgPath);
        // detectArea already posts to the handler, so these callbacks run on the handler thread,
        // and postResult then posts again. The caller's callback arrives one handler message
        // later.
        detectArea(reqOcrArea, new ResultCallback<OcrArea>() {
            @Override
            public void onSuccess(OcrArea result) {
                Log.d(logTag, "requestConfig detectOcrArea cost time is " + (float) (System.currentTimeMillis() - startTime) / 1000 + "s");
                resConfig.setResArea(result);
                postResult(resConfig, resultCallback);
            }

            @Override
            public void onFail(int code, String msg) {
                postError(code, msg, resultCallback);
            }
        });
    }

    /**
     * Rotates one image by each valid angle and answers a map from requested angle to output path.
     * Each angle works on its own copy of the loaded bitmap. The request succeeds if at least one
     * output is saved.
     */
    private void rotateForAngles(String imgPath, List<Integer> angles, boolean fromNative, boolean useScratchDir, final ResultCallback<Map<Integer, String>> resultCallback) {
        Log.d(logTag, "rotateImageForAngles imagePath=" + imgPath + " angles=" + angles + " useNativeApi=" + fromNative);
        if (app == null || angles == null || angles.isEmpty() || TextUtils.isEmpty(imgPath)) {
            postError(-1, "mApp is null", resultCallback);
            return;
        }
        new Thread(() -> {
            List<Integer> validAngles = new ArrayList<>();
            for (int angle : angles) {
                // Java's % keeps the sign, so -90 and 450 are kept and 135 is dropped. Only the
                // dropped angles are missing from the loop.
                if (0 == angle % 90) {
                    validAngles.add(angle);
                }
            }
            if (validAngles.isEmpty()) {
                postError(-1, "angle should to be divisible by 90", resultCallback);
                return;
            }

            long startTime = System.currentTimeMillis();
            Bitmap bitmap = BitmapUtils.loadBitmap(imgPath);
            if (bitmap == null) {
                postError(-1, "input bitmap is null", resultCallback);
                return;
            }
            Log.d(logTag, "rotateImageForAngles input w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
            Log.d(logTag, "rotateImageForAngles step 1: getPicture, cost time is " + (float) (System.currentTimeMillis() - startTime) / 1000 + "s");

            long rotateStartTime = System.currentTimeMillis();
            Map<Integer, String> resMap = new HashMap<>();
            for (Integer angle : validAngles) {
                Log.d(logTag, "rotateImageForAngles angle=" + angle);
                // Reduces full turns: 450 gives 90 and 360 gives 0. Negative angles stay negative,
                // so -270 stays -270.
                int rotateAngle = angle % 360;
                // Each angle gets a fresh mutable copy, so one rotation never sees another's
                // output and the loaded bitmap stays unchanged.
                Bitmap srcBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                // A zero rotation saves the copy as it is. Otherwise the copy goes to the native
                // or the Java rotation, which may return null.
                Bitmap outBitmap = rotateAngle == 0 ? srcBitmap : (fromNative ? rotateNative(srcBitmap, rotateAngle) : rotateSoft(srcBitmap, rotateAngle));
                if (outBitmap != null) {
                    Log.d(logTag, "rotateImageForAngles out w=" + outBitmap.getWidth() + " h=" + outBitmap.getHeight());
                    // save Bitmap to file
                    if (TextUtils.isEmpty(rotateDir)) {
                        rotateDir = resolveDir(rotateDirName);
                    }
                    // With useScratchDir true, the rotate folder is cleared before each save.
                    String outputPath = buildOutputPath("rotate", rotateDir, useScratchDir);
                    boolean saveResult = BitmapUtils.saveBitmap(outBitmap, outputPath);
                    if (saveResult) {
                        resMap.put(angle, outputPath);
                    }
                }
                BitmapUtils.recycle(srcBitmap);
                BitmapUtils.recycle(outBitmap);
            }

            Log.d(logTag, "rotateImageForAngles step 2: rotateBitmap, cost time is " + (float) (System.currentTimeMillis() - rotateStartTime) / 1000 + "s");
            // Angles whose rotation or save failed are simply left out of the map. The request
            // fails only when none of them succeeded.
            if (resMap.size() > 0) {
                postResult(resMap, resultCallback);
                Log.d(logTag, "rotateImageForAngles success");
            } else {
                postError(-1, "resMap is null", resultCallback);
                Log.d(logTag, "rotateImageForAngles fail");
            }
            BitmapUtils.recycle(bitmap);
        }).start();
    }

    /**
     * 使用jni进行图片旋转
     *
     * @param angle  angle is a multiple of 90
     */
    private Bitmap rotateNative(Bitmap bitmap, double angle) {
        // Quarter turns 1 and 3 (also -1 and -3) swap width and height, so 1000x600 at 90 gives
        // 600x1000. Turns 0 and 2 (also -2) keep the size.
        int angleDiv = Math.abs((int) angle / 90);
        int outWidth = (angleDiv == 0 || angleDiv == 2) ? bitmap.getWidth() : bitmap.getHeight();
        int outHeight = (angleDiv == 0 || angleDiv == 2) ? bitmap.getHeight() : bitmap.getWidth();
        Bitmap outBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        // When the native rotation fails, the destination bitmap is recycled and null is returned,
        // so the caller skips that angle.
        if (OcrEngine.rotateImage(bitmap, outBitmap, angle)) {
            return outBitmap;
        }
        BitmapUtils.recycle(outBitmap);
        return null;
    }

    private Bitmap rotateSoft(Bitmap bitmap, double angle) {
        // The double angle is truncated to int, and the rotation itself is done by BitmapUtils.
        return BitmapUtils.rotateBitmap(bitmap, (int) angle);
    }

    /**
     * Empties all five output folders. The engine state and the folder paths stay as they are.
     */
    public void clearCache() {
        clearOcrFiles();
        clearMattingFiles();
        clearDocFiles();
    }

    /**
     * The outputs of the OCR engine: recognition, crop and rotate.
     */
    public void clearOcrFiles() {
        // Covers the three folders written by recognize, cropImage and the rotation paths.
        BitmapUtils.clearDir(ocrDir);
        BitmapUtils.clearDir(cropDir);
        BitmapUtils.clearDir(rotateDir);
    }

    /**
     * The outputs of the portrait and photo jobs.
     */
    public void clearMattingFiles() {
        BitmapUtils.clearDir(mattingDir);
    }

    /**
     * The outputs of the document enhance and effect jobs.
     */
    public void clearDocFiles() {
        BitmapUtils.clearDir(docDir);
    }

    /**
     * Whether the image holds a portrait.
     */
    public void checkIsPerson(String path, ResultCallback<Boolean> resultCallback) {
        // Answers true when the detector finds at least one box. A false answer is still a
        // success, because runOnBitmap treats only null as an error.
        runOnBitmap(path, resultCallback, bitmap -> {
            Box[] boxes = MobileMatting.detect(bitmap, personScale, personThreshold);
            return boxes != null && boxes.length > 0;
        });
    }

    /**
     * The box of the first portrait found, as an area of the image.
     */
    public void detectPersonArea(String path, ResultCallback<OcrArea> resultCallback) {
        runOnBitmap(path, resultCallback, bitmap -> {
            Box[] boxes = MobileMatting.detect(bitmap, personScale, personThreshold);
            // When no box is found, the null result is reported by runOnBitmap as the "result is
            // null" error.
            if (boxes == null || boxes.length == 0) {
                return null;
            }
            Box box = boxes[0];
            // The axis-aligned box becomes four corners, in the same order detectDocKeyPoints
            // uses. Box x1=10, y1=20, x2=110, y2=220 gives TL(10,20), TR(110,20), BL(10,220) and
            // BR(110,220), together with the bitmap's size.
            return new OcrArea(box.x1, box.y1, box.x2, box.y1, box.x1, box.y2, box.x2, box.y2,
                    bitmap.getWidth(), bitmap.getHeight());
        });
    }

    /**
     * Answers the path of the alpha image, the mask that changeBg takes.
     */
    public void matting(String path, ResultCallback<String> resultCallback) {
        runOnBitmap(path, resultCallback, bitmap -> {
            // The mask is the size of the source. It is saved in the matting folder without
            // clearing it, so its path remains valid for a later changeBg call.
            Bitmap alpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            return saveOutput(MobileMatting.matting(bitmap, alpha) ? alpha : null, "matting", mattingDirName);
        });
    }

    /**
     * Lays the source over bgColor through the alpha image that matting made.
     */
    public void changeBg(String srcPath, String alphaPath, long bgColor, ResultCallback<String> resultCallback) {
        runOnBitmap(srcPath, resultCallback, bitmap -> {
            // The mask comes from its own path. A missing or unreadable file ends in the "result
            // is null" error, and the mask is recycled once the native call is done.
            Bitmap alpha = BitmapUtils.loadBitmap(alphaPath);
            if (alpha == null) {
                return null;
            }
            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            boolean changed = MobileMatting.changeBg(bgColor, bitmap, alpha, outBitmap);
            BitmapUtils.recycle(alpha);
            return saveOutput(changed ? outBitmap : null, "changeBg", mattingDirName);
        });
    }

    /**
     * Copies the bitmap into a native buffer, initialises the effect with it, applies smoothing
     * and whitening, reads the bitmap back, then uninitialises. The read-back comes before uninit
     * and free, because the output is taken from that buffer.
     */
    public void beauty(String path, float smoothLevel, float whitenLevel, ResultCallback<String> resultCallback) {
        runOnBitmap(path, resultCallback, bitmap -> {
            ByteBuffer data = BeautyEffect.jniStoreBitmapData(bitmap);
            Bitmap outBitmap = null;
            if (BeautyEffect.jniInitMagicBeautify(data)) {
                BeautyEffect.jniStartBeauty(smoothLevel, whitenLevel);
                outBitmap = BeautyEffect.jniGetBitmapFromStoredBitmapData(data);
                BeautyEffect.jniUnInitMagicBeautify();
            }
            // The buffer is freed whether or not init succeeded. When init fails, outBitmap stays
            // null and the request ends in an error.
            BeautyEffect.jniFreeBitmapData(data);
            return saveOutput(outBitmap, "beauty", mattingDirName);
        });
    }

    /**
     * The four corners of the document in the image.
     */
    public void detectDocKeyPoints(String path, ResultCallback<OcrArea> resultCallback) {
        runOnBitmap(path, resultCallback, bitmap -> {
            // A null detector result becomes the "result is null" error.
            DocDetectResult doc = DocDetector.detectDocKeyPoints(bitmap);
            if (doc == null) {
                return null;
            }
            // The width and height come from the detector result, not from the bitmap.
            return new OcrArea(doc.topLeft.x, doc.topLeft.y, doc.topRight.x, doc.topRight.y,
                    doc.bottomLeft.x, doc.bottomLeft.y, doc.bottomRight.x, doc.bottomRight.y,
                    doc.width, doc.height);
        });
    }

    public void imageEnhance(int enhanceType, String path, boolean needPretreat, ResultCallback<String> resultCallback) {
        // needPretreat becomes 1 or 0 for the native call. The trailing true is passed unchanged.
        runOnBitmap(path, resultCallback, bitmap -> {
            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            boolean enhanced = ImageEnhancer.imageEnhance(enhanceType, bitmap, outBitmap, needPretreat ? 1 : 0, true);
            return saveOutput(enhanced ? outBitmap : null, "enhance", docDirName);
        });
    }

    /**
     * effectThresh is a strength from 0 to 1, spread over the parameter ranges that
     * ImageEnhancer.imageEffect gives for each effect. needPretreat first stretches the image's
     * range with ENHANCE_LDR.
     */
    public void imageEffect(int effectType, String path, float effectThresh, boolean needPretreat, ResultCallback<String> resultCallback) {
        runOnBitmap(path, resultCallback, bitmap -> {
            Bitmap srcBitmap = bitmap;
            if (needPretreat) {
                srcBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                // A failed pretreatment ends the job with null, so no effect is applied.
                if (!ImageEnhancer.imageEnhance(ImageEnhancer.ENHANCE_LDR, bitmap, srcBitmap, 0, true)) {
                    return null;
                }
            }
            // Maps the strength to each effect's first parameter. Brightness at 0.4 gives 1.2,
            // contrast at 0.5 gives 2.4, and any other effect at 0.5 gives 45.
            double param1 = effectType == ImageEnhancer.EFFECT_BRIGHTNESS ? 1.0 + 0.5 * effectThresh
                    : effectType == ImageEnhancer.EFFECT_CONTRAST ? 2.0 + 0.8 * effectThresh : 90 * effectThresh;
            // Black-white at 0.5 gives round(255 - 65), which is 190. Every other effect gets 255.
            int param2 = effectType == ImageEnhancer.EFFECT_BLACK_WHITE ? Math.round(255 - 130 * effectThresh) : 255;
            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            boolean done = ImageEnhancer.imageEffect(effectType, srcBitmap, outBitmap, param1, param2);
            return saveOutput(done ? outBitmap : null, "effect", docDirName);
        });
    }

    public void resizeImage(String path, int resizeW, int resizeH, ResultCallback<String> resultCallback) {
        // A null from the native resize becomes null from saveOutput, which is reported as an
        // error.
        runOnBitmap(path, resultCallback, bitmap ->
                saveOutput(ImageEngine.resizeImage(bitmap, resizeW, resizeH), "resize", mattingDirName));
    }

    /**
     * Sizes the photo to targetW x targetH (when both are given) and lays the watermark of
     * waterMarkType, the asset watermark_&lt;type&gt;.png, in its bottom right corner, padding
     * pixels in from the edges.
     */
    public void createWaterMarkImage(String path, boolean isCrypto, int targetW, int targetH, int padding,
                                     int waterMarkType, ResultCallback<String> resultCallback) {
        runOnBitmap(path, resultCallback, bitmap -> {
            // Decryption comes first, then the resize. The resize happens only when both targets
            // are positive, so a request of 600 by 0 keeps the decrypted size.
            Bitmap photo = decryptIfNeeded(bitmap, isCrypto);
            if (targetW > 0 && targetH > 0) {
                photo = ImageEngine.resizeImage(photo, targetW, targetH);
            }
            Bitmap mark = null;
            // Type 3 opens the asset "watermark_3.png". A missing asset is caught and logged,
            // leaving mark null, which ends the request with an error.
            try (InputStream is = app.getAssets().open("watermark_" + waterMarkType + ".png")) {
                mark = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                Log.d(logTag, "createWaterMarkImage no watermark for type " + waterMarkType);
            }
            if (photo == null || mark == null) {
                return null;
            }
            // The mark's top-left corner is placed so the mark ends padding pixels from the bottom
            // right. A 1000x800 photo with a 200x100 mark and padding 20 puts it at (780, 680).
            Bitmap outBitmap = ImageEngine.createWaterMarkImage(photo, mark,
                    photo.getWidth() - mark.getWidth() - padding, photo.getHeight() - mark.getHeight() - padding, waterMarkThreshold);
            BitmapUtils.recycle(mark);
            return saveOutput(outBitmap, "watermark", mattingDirName);
        });
    }

    /**
     * Copies of the photo, each photoWidth x photoHeight with photoPadding of photoBgColor around
     * it, laid out on a boardWidth x boardHeight board of boardBgColor. The native call takes the
     * four sizes, then the board colour, then the photo's edge colour and width.
     */
    public void makeTypesettingPhoto(String path, int photoWidth, int photoHeight, boolean isCrypto,
                                     int boardWidth, int boardHeight, long photoBgColor, long boardBgColor,
                                     int photoPadding, ResultCallback<String> resultCallback) {
        // The source is decrypted first if needed. A null board from the native call becomes an
        // error through saveOutput.
        runOnBitmap(path, resultCallback, bitmap -> saveOutput(
                MobileMatting.makeTypesettingPhoto(decryptIfNeeded(bitmap, isCrypto), photoWidth, photoHeight,
                        boardWidth, boardHeight, boardBgColor, photoBgColor, photoPadding),
                "typesetting", mattingDirName));
    }

    /**
     * Cuts out the rectangle from the request's top left to its bottom right corner, scaled from
     * the request's width and height to the image's as cropImage does.
     */
    public void cropRect(final ReqCrop req, ResultCallback<String> resultCallback) {
        // A null request passes a null path, so runOnBitmap reports the error before the job runs.
        // Inside the job, req is therefore never null.
        runOnBitmap(req == null ? null : req.getInput(), resultCallback, bitmap -> {
            float ratioX = req.getWidth() > 0 ? (float) bitmap.getWidth() / req.getWidth() : 1.0f;
            float ratioY = req.getHeight() > 0 ? (float) bitmap.getHeight() / req.getHeight() : 1.0f;
            // Only the top-left and bottom-right corners are used. With a 500x500 request on a
            // 1000x1000 bitmap, TL(10,20) and BR(200,300) become (20,40) and (400,600).
            Bitmap outBitmap = MobileMatting.cropRect(bitmap,
                    Math.round(req.getTopLeftX() * ratioX), Math.round(req.getTopLeftY() * ratioY),
                    Math.round(req.getBottomRightX() * ratioX), Math.round(req.getBottomRightY() * ratioY));
            return saveOutput(outBitmap, "cropRect", mattingDirName);
        });
    }

    /**
     * An isCrypto input was stored scrambled by ImageEngine.encryptImageByOrder with ORDER_ALL and
     * scramble 1; this turns it back.
     */
    private Bitmap decryptIfNeeded(Bitmap bitmap, boolean isCrypto) {
        return isCrypto ? ImageEngine.decryptImageByOrder(bitmap, ImageEngine.ORDER_ALL, 1) : bitmap;
    }

    /**
     * The requests above in one form: check app and input, start the engine if needed, then run
     * the job on the input bitmap on a new thread and post what it gives, or an error for null.
     */
    private <T> void runOnBitmap(String path, ResultCallback<T> resultCallback, Function<Bitmap, T> job) {
        // These checks and a possible engine start run on the caller's thread, before any thread
        // is created.
        if (app == null || TextUtils.isEmpty(path)) {
            postError(-1, "mApp is null", resultCallback);
            return;
        } else if (!engineReady) {
            if (!initEngine()) {
                postError(-1, "ocr init fail", resultCallback);
                return;
            }
        }
        new Thread(() -> {
            Bitmap bitmap = BitmapUtils.loadBitmap(path);
            if (bitmap == null) {
                postError(-1, "input bitmap is null", resultCallback);
                return;
            }
            // The job runs on the worker thread. Returning null is the only way a job signals
            // failure.
            T result = job.apply(bitmap);
            if (result != null) {
                postResult(result, resultCallback);
            } else {
                postError(-1, "result is null", resultCallback);
            }
            // The input bitmap is recycled after posting. This is fine because every job here
            // returns a path, a Boolean or an OcrArea built from numbers, none of which refer to
            // the bitmap.
            BitmapUtils.recycle(bitmap);
        }).start();
    }

    /**
     * Saves a job's output in the group's folder and recycles it; null when there is none or it
     * could not be saved. The folder is not cleared first: outputs stay until the group's clear
     * call, so the mask from matting is still there for changeBg.
     */
    private String saveOutput(Bitmap outBitmap, String baseName, String dirName) {
        // A missing output passes through as null, which runOnBitmap reports as an error.
        if (outBitmap == null) {
            return null;
        }
        // The folder is resolved, and created if needed, on every call. Passing false means
        // earlier outputs are never cleared here.
        String outputPath = buildOutputPath(baseName, resolveDir(dirName), false);
        boolean saveResult = BitmapUtils.saveBitmap(outBitmap, outputPath);
        BitmapUtils.recycle(outBitmap);
        return saveResult ? outputPath : null;
    }

    /**
     * A null callback is ignored. Otherwise onFail runs later on the handler's thread, never on
     * the worker.
     */
    private void postError(final int code, final String msg, final ResultCallback callback) {
        if (callback != null) {
            handler.post(() -> callback.onFail(code, msg));
        }
    }

    /**
     * Like postError, this delivers onSuccess through the handler, so callers always receive
     * results on the handler's Looper thread.
     */
    private <T> void postResult(final T result, final ResultCallback<T> callback) {
        if (callback != null) {
            handler.post(() -> callback.onSuccess(result));
        }
    }


}
