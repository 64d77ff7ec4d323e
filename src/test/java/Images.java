/*
 * Test helpers that load images with a clear failure message, compare pixel colours with JPEG
 * tolerance and write bitmaps as PNG files.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reading and writing the images that the jobs take and answer.
 */
final class Images {
    private Images() {
    }

    static Bitmap load(Object path) {
        Bitmap bitmap = BitmapFactory.decodeFile((String) path);
        assertNotNull("no image at " + path, bitmap);
        return bitmap;
    }

    /**
     * Colours match within the loss of a JPEG.
     */
    static void assertColor(int rgb, Bitmap bitmap, int x, int y) {
        int p = bitmap.getPixel(x, y);
        // Checks blue, green and red in turn, ignoring alpha; each must be within 24 of the
        // expected value.
        for (int shift = 0; shift <= 16; shift += 8) {
            int diff = Math.abs(((p >> shift) & 0xFF) - ((rgb >> shift) & 0xFF));
            assertTrue(String.format("pixel (%d,%d) is %06x, not %06x", x, y, p & 0xFFFFFF, rgb), diff <= 24);
        }
    }

    static String savePng(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG keeps colours exact, so a saved test input adds no JPEG loss; the returned path
            // can go straight into a channel call.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
