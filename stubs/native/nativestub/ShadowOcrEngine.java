// Stand-in for the native library ocrLibrary (not in the repo, served by no registry): a
// Robolectric shadow of OcrEngine. Text detection and recognition are handed on to Debian's
// tesseract; rotate and crop are done on the pixels.
package nativestub;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.OcrArea;
import com.obrilor.ocrlibrary.OcrResult;
import com.obrilor.ocrlibrary.natives.OcrEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.BitmapUtils;

/**
 * Shadows OcrEngine for Robolectric by running the tesseract command on a PNG copy of the bitmap
 * and reading its TSV output, where rows of level 5 are single words with a box and a confidence.
 * Both detect methods work from that one word list. detectBigImage joins the words with spaces
 * inside one block, paragraph and line key and with newlines between keys, and it outlines each
 * box in the stroke colour set by setTextStrokeAndSolidColor. detectOcrArea instead returns the
 * single box around all the words. The colours are static fields shared by every call. rotateImage
 * accepts only multiples of 90 degrees, and cropImage fills the out bitmap at its own size with
 * the nearest pixel inside the quad.
 */
@Implements(OcrEngine.class)
public class ShadowOcrEngine {
    private static long strokeColor = 0xFFFF0000L;
    private static long solidColor = 0x00000000L;

    /**
     * The engine can run when the tesseract command answers.
     */
    @Implementation
    protected static boolean init(AssetManager mgr, int thread) {
        return tesseract(List.of("tesseract", "--version"), 10000) != null;
    }

    @Implementation
    protected static void setTextStrokeAndSolidColor(long strokeColor, long solidColor) {
        ShadowOcrEngine.strokeColor = strokeColor;
        ShadowOcrEngine.solidColor = solidColor;
    }

    /**
     * The recognised words, a line each, and outBitmap as a copy of the input with each word's
     * box drawn in the stroke colour; null when no text is found.
     */
    @Implementation
    protected static OcrResult detectBigImage(Bitmap bitmap, Bitmap outBitmap, int minBoxSize, int imgSize,
                                              float boxThreshold, float scoreThreshold, float unclipRatio,
                                              boolean useAngleCls, boolean useDirection, int timeoutMs) {
        List<Word> words = words(bitmap, scoreThreshold, timeoutMs);
        if (words.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        String line = null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = Pixels.of(bitmap);
        for (Word word : words) {
            if (line != null) {
                text.append(word.line.equals(line) ? " " : "\n");
            }
            text.append(word.text);
            line = word.line;
            for (int x = word.left; x < word.right; x++) {
                for (int y = word.top; y < word.bottom; y++) {
                    boolean edge = x == word.left || x == word.right - 1 || y == word.top || y == word.bottom - 1;
                    if (edge) {
                        pixels[y * w + x] = (int) strokeColor;
                    } else if ((solidColor >>> 24) != 0 && (pixels[y * w + x] & 0xFFFFFF) != (pixels[0] & 0xFFFFFF)) {
                        pixels[y * w + x] = (int) solidColor;
                    }
                }
            }
        }
        return Pixels.write(outBitmap, pixels, w, h) ? new OcrResult(text.toString(), outBitmap) : null;
    }

    /**
     * The area around all detected words in the image; null when there are none.
     */
    @Implementation
    protected static OcrArea detectOcrArea(Bitmap bitmap, int minBoxSize, float boxThreshold, float scoreThreshold,
                                           float unclipRatio, int timeoutMs, int imgSize, float ratio) {
        List<Word> words = words(bitmap, scoreThreshold, timeoutMs);
        if (words.isEmpty()) {
            return null;
        }
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (Word word : words) {
            left = Math.min(left, word.left);
            top = Math.min(top, word.top);
            right = Math.max(right, word.right);
            bottom = Math.max(bottom, word.bottom);
        }
        return new OcrArea(left, top, right, top, left, bottom, right, bottom, bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected static boolean rotateImage(Bitmap bitmapIn, Bitmap bitmapOut, double angle) {
        if (angle % 90 != 0) {
            return false;
        }
        Bitmap rotated = BitmapUtils.rotateBitmap(bitmapIn, (int) angle);
        return Pixels.write(bitmapOut, Pixels.of(rotated), rotated.getWidth(), rotated.getHeight());
    }

    /**
     * Maps the quad (top left, top right, bottom left, bottom right) onto the whole out bitmap.
     */
    @Implementation
    protected static boolean cropImage(Bitmap bitmapIn, Bitmap bitmapOut, float topLeftX, float topLeftY,
                                       float topRightX, float topRightY, float bottomLeftX, float bottomLeftY,
                                       float bottomRightX, float bottomRightY) {
        int w = bitmapIn.getWidth();
        int h = bitmapIn.getHeight();
        int outW = bitmapOut.getWidth();
        int outH = bitmapOut.getHeight();
        int[] src = Pixels.of(bitmapIn);
        int[] out = new int[outW * outH];
        for (int v = 0; v < outH; v++) {
            float t = outH > 1 ? (float) v / (outH - 1) : 0;
            for (int u = 0; u < outW; u++) {
                float s = outW > 1 ? (float) u / (outW - 1) : 0;
                float topX = topLeftX + (topRightX - topLeftX) * s, topY = topLeftY + (topRightY - topLeftY) * s;
                float bottomX = bottomLeftX + (bottomRightX - bottomLeftX) * s;
                float bottomY = bottomLeftY + (bottomRightY - bottomLeftY) * s;
                int x = Math.max(0, Math.min(w - 1, Math.round(topX + (bottomX - topX) * t)));
                int y = Math.max(0, Math.min(h - 1, Math.round(topY + (bottomY - topY) * t)));
                out[v * outW + u] = src[y * w + x];
            }
        }
        return Pixels.write(bitmapOut, out, outW, outH);
    }

    private static final class Word {
        final String line;
        final String text;
        final int left, top, right, bottom;

        Word(String line, String text, int left, int top, int right, int bottom) {
            this.line = line;
            this.text = text;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * The words tesseract finds with a confidence of at least scoreThreshold, in reading order.
     */
    private static List<Word> words(Bitmap bitmap, float scoreThreshold, int timeoutMs) {
        List<Word> words = new ArrayList<>();
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String tsv = tesseract(List.of("tesseract", png.getAbsolutePath(), "stdout", "tsv"), timeoutMs);
            if (tsv == null) {
                return words;
            }
            // level page block par line word left top width height conf text
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()
                        || Float.parseFloat(c[10]) / 100f < scoreThreshold) {
                    continue;
                }
                int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
                words.add(new Word(c[2] + "." + c[3] + "." + c[4], c[11].trim(), left, top,
                        Math.min(bitmap.getWidth(), left + Integer.parseInt(c[8])),
                        Math.min(bitmap.getHeight(), top + Integer.parseInt(c[9]))));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (png != null) {
                png.delete();
            }
        }
        return words;
    }

    /**
     * What the command prints, or null when it cannot run, fails or outlasts the timeout.
     */
    private static String tesseract(List<String> command, int timeoutMs) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = process.getInputStream().readAllBytes();
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS) || process.exitValue() != 0) {
                process.destroy();
                return null;
            }
            return new String(out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
