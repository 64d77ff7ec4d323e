// Stand-in for the native library ocrLibrary (not in the repo, served by no registry): a
// Robolectric shadow of MobileMatting. No served package does portrait matting, so the portrait
// is the region that differs from the border colour; cropping and typesetting are pixel work.
package nativestub;

import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.Box;
import com.obrilor.ocrlibrary.natives.MobileMatting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(MobileMatting.class)
public class ShadowMobileMatting {

    /**
     * The box around the portrait, when the portrait fills at least thresholdValue of its box.
     */
    @Implementation
    protected static Box[] detect(Bitmap bitmap, double scaleSize, double thresholdValue) {
        int[] b = Pixels.bounds(Pixels.foreground(Pixels.of(bitmap)), bitmap.getWidth());
        if (b == null || b[4] < thresholdValue * (b[2] - b[0]) * (b[3] - b[1])) {
            return new Box[0];
        }
        return new Box[]{new Box(b[0], b[1], b[2], b[3])};
    }

    /**
     * destBitmap becomes the mask: white over the portrait, black elsewhere.
     */
    @Implementation
    protected static boolean matting(Bitmap sourceBitmap, Bitmap destBitmap) {
        boolean[] mask = Pixels.foreground(Pixels.of(sourceBitmap));
        int[] out = new int[mask.length];
        boolean found = false;
        for (int i = 0; i < mask.length; i++) {
            out[i] = mask[i] ? 0xFFFFFFFF : 0xFF000000;
            found |= mask[i];
        }
        return found && Pixels.write(destBitmap, out, sourceBitmap.getWidth(), sourceBitmap.getHeight());
    }

    /**
     * outBitmap becomes srcBitmap laid over the colour bgColor through the mask alphaBitmap.
     */
    @Implementation
    protected static boolean changeBg(long bgColor, Bitmap srcBitmap, Bitmap alphaBitmap, Bitmap outBitmap) {
        int w = srcBitmap.getWidth(), h = srcBitmap.getHeight();
        if (alphaBitmap.getWidth() != w || alphaBitmap.getHeight() != h) {
            return false;
        }
        int[] src = Pixels.of(srcBitmap);
        int[] alpha = Pixels.of(alphaBitmap);
        int bg = (int) bgColor;
        for (int i = 0; i < src.length; i++) {
            double a = Pixels.red(alpha[i]) / 255.0;
            src[i] = Pixels.argb(255, Pixels.red(src[i]) * a + Pixels.red(bg) * (1 - a),
                    Pixels.green(src[i]) * a + Pixels.green(bg) * (1 - a), Pixels.blue(src[i]) * a + Pixels.blue(bg) * (1 - a));
        }
        return Pixels.write(outBitmap, src, w, h);
    }

    /**
     * The part from (x1, y1) to (x2, y2), kept inside the image; null when that is empty.
     */
    @Implementation
    protected static Bitmap cropRect(Bitmap bitmap, int x1, int y1, int x2, int y2) {
        int w = bitmap.getWidth();
        int left = Math.max(0, Math.min(x1, x2)), top = Math.max(0, Math.min(y1, y2));
        int right = Math.min(w, Math.max(x1, x2)), bottom = Math.min(bitmap.getHeight(), Math.max(y1, y2));
        if (right <= left || bottom <= top) {
            return null;
        }
        int[] src = Pixels.of(bitmap);
        int[] out = new int[(right - left) * (bottom - top)];
        for (int y = top; y < bottom; y++) {
            System.arraycopy(src, y * w + left, out, (y - top) * (right - left), right - left);
        }
        return Pixels.bitmap(out, right - left, bottom - top);
    }

    /**
     * As many copies of the photo as fit, each sized photoWidth x photoHeight (the photo's own size
     * for 0) inside a frame of shadowWidth in edgeColor, centred on a boardWidth x boardHeight board
     * of bgColor; null when none fits.
     */
    @Implementation
    protected static Bitmap makeTypesettingPhoto(Bitmap destBitmap, int photoWidth, int photoHeight,
                                                 int boardWidth, int boardHeight, long bgColor,
                                                 long edgeColor, int shadowWidth) {
        int photoW = photoWidth > 0 ? photoWidth : destBitmap.getWidth();
        int photoH = photoHeight > 0 ? photoHeight : destBitmap.getHeight();
        int cellW = photoW + 2 * shadowWidth, cellH = photoH + 2 * shadowWidth;
        int cols = boardWidth / cellW, rows = boardHeight / cellH;
        if (cols <= 0 || rows <= 0) {
            return null;
        }
        int[] photo = Pixels.resize(Pixels.of(destBitmap), destBitmap.getWidth(), destBitmap.getHeight(), photoW, photoH);
        int[] board = new int[boardWidth * boardHeight];
        Arrays.fill(board, (int) bgColor);
        int startX = (boardWidth - cols * cellW) / 2, startY = (boardHeight - rows * cellH) / 2;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int cellX = startX + c * cellW, cellY = startY + r * cellH;
                for (int y = 0; y < cellH; y++) {
                    for (int x = 0; x < cellW; x++) {
                        boolean inPhoto = x >= shadowWidth && x < shadowWidth + photoW && y >= shadowWidth && y < shadowWidth + photoH;
                        board[(cellY + y) * boardWidth + cellX + x] = inPhoto
                                ? photo[(y - shadowWidth) * photoW + x - shadowWidth] : (int) edgeColor;
                    }
                }
            }
        }
        return Pixels.bitmap(board, boardWidth, boardHeight);
    }
}
