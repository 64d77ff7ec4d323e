/*
 * Static bitmap helpers that load an image, save it as JPEG, recycle it, empty a folder and turn
 * an image by quarter turns. None keeps state. rotateBitmap returns a new ARGB_8888 bitmap and
 * leaves the input for the caller to recycle.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * Decodes the image file at path; null when it is missing or no image.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a JPEG, the format of the .jpg names the manager builds.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality is 95 of 100. The result is compress's own success flag; a failure to open
            // or close the file is logged and gives false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap fail, path=" + path, e);
            return false;
        }
    }

    /**
     * Skips null and already recycled bitmaps, so a second call does nothing.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Deletes the files in dir and keeps the folder. A null or missing dir is left alone.
     */
    public static void clearDir(String dir) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return;
        }
        // Only top-level files are deleted; subfolders and their contents stay.
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Turns the bitmap clockwise by a multiple of 90 degrees; negative angles turn it back.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        // The angle is cut down to whole quarters and wrapped into 0 to 3: -180 gives -2, which
        // the wrap makes 2; 135 gives one turn.
        int turns = ((angle / 90) % 4 + 4) % 4;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        int outW = turns % 2 == 0 ? w : h;
        int outH = turns % 2 == 0 ? h : w;
        // Same pixel count as the source, since a turn only swaps width and height.
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int nx = x;
                int ny = y;
                if (turns == 1) {
                    // Clockwise quarter turn: the pixel at column x, row y moves to column h-1-y,
                    // row x, so the top-left pixel of a 120 x 160 bitmap lands at (159, 0).
                    nx = h - 1 - y;
                    ny = x;
                } else if (turns == 2) {
                    nx = w - 1 - x;
                    ny = h - 1 - y;
                } else if (turns == 3) {
                    nx = y;
                    ny = w - 1 - x;
                }
                dst[ny * outW + nx] = src[y * w + x];
            }
        }
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        out.setPixels(dst, 0, outW, 0, 0, outW, outH);
        return out;
    }
}
