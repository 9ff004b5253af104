// Stand-in for OpenCV's Android Utils: Bitmap <-> Mat in Java over org.openpnp:opencv (RGBA byte order, as the JNI one).
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** Makes mat a CV_8UC4 RGBA copy of the bitmap (ARGB_8888 or RGB_565). */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            bytes[i * 4] = (byte) (p >> 16);
            bytes[i * 4 + 1] = (byte) (p >> 8);
            bytes[i * 4 + 2] = (byte) p;
            bytes[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
    }

    /** Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight(), ch = mat.channels();
        if (mat.rows() != h || mat.cols() != w || mat.depth() != CvType.CV_8U || (ch != 1 && ch != 3 && ch != 4))
            throw new CvException("matToBitmap: " + mat + " does not fit a " + w + "x" + h + " bitmap");
        byte[] bytes = new byte[w * h * ch];
        mat.get(0, 0, bytes);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = bytes[i * ch] & 0xFF;
            int g = ch == 1 ? r : bytes[i * ch + 1] & 0xFF;
            int b = ch == 1 ? r : bytes[i * ch + 2] & 0xFF;
            int a = ch == 4 ? bytes[i * ch + 3] & 0xFF : 255;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
