/*
 * Wraps an image held as either an Android Bitmap or an OpenCV Mat, converts between the two on
 * request, and tracks whether the native memory has been released. Each subclass keeps its own
 * form; asking for the other form builds a new object and records it as converted, so freeing the
 * wrapper also frees the latest conversion. Asking for the held form returns the object itself,
 * while asking for the other form frees the wrapper by default. Any access after free throws
 * IllegalImageAccessException.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public abstract class ProcImage {
    /**
     * Set once the held image is released; each accessor checks it before touching the image.
     */
    protected boolean isFreed = false;

    public abstract void free();
    public abstract Bitmap asBitmap(boolean autofree);
    public abstract Bitmap asBitmap();
    public abstract Mat asMat(boolean autofree);
    public abstract Mat asMat();
    public abstract ProcImage copy();

    /**
     * The factories pick the subclass by argument type and keep a reference to the given object
     * without copying it.
     */
    public static ProcImage makeImage(Bitmap image){
        return new BitmapImage(image);
    }

    public static ProcImage makeImage(Mat image){
        return new MatImage(image);
    }

    private static class BitmapImage extends ProcImage {
        private Bitmap bitmap;
        private ProcImage converted;

        public BitmapImage(Bitmap bm){
            bitmap = bm;
        }

        @Override
        public void free() {
            if (!isFreed){
                isFreed = true;
                // recycle releases the pixel memory, and the isFreed guard stops a second free
                // from recycling it again while any conversion is still cleared.
                bitmap.recycle();
            }
            if (converted != null){
                converted.free();
                converted = null;
            }
        }

        @Override
        public Bitmap asBitmap(boolean autofree) {
            // autofree has no effect here because no conversion happens; the caller receives the
            // held bitmap itself.
            if (isFreed) throw new IllegalImageAccessException();
            // todo implement autofree
            return bitmap;
        }

        @Override
        public Bitmap asBitmap() {
            return asBitmap(false);
        }

        @Override
        public Mat asMat(boolean autofree) {
            if (isFreed) throw new IllegalImageAccessException();
            Mat newMat = new Mat();
            Utils.bitmapToMat(bitmap, newMat);
            // Freeing comes after bitmapToMat has copied the pixels, so the new Mat stays valid.
            if (autofree){
                free();
            }
            // Wrapping the Mat as converted means a later free on this wrapper releases it, which
            // the image processes rely on when they free their input after use.
            converted = ProcImage.makeImage(newMat);
            return newMat;
        }

        @Override
        public Mat asMat() {
            // Defaults to autofree, so a bitmap wrapper gives up its bitmap when it is read as a
            // Mat.
            return asMat(true);
        }

        @Override
        public ProcImage copy() {
            // Copies into a mutable bitmap of the same config that does not depend on this
            // wrapper's lifetime.
            return ProcImage.makeImage(bitmap.copy(bitmap.getConfig(), true));
        }
    }

    private static class MatImage extends ProcImage {
        private Mat mat;
        private ProcImage converted;

        public MatImage(Mat bm){
            mat = bm;
        }

        @Override
        public void free() {
            if (!isFreed){
                isFreed = true;
                mat.release();
            }
            if (converted != null){
                converted.free();
                converted = null;
            }
        }

        @Override
        public Mat asMat(boolean autofree) {
            if (isFreed) throw new IllegalImageAccessException();
            // TODO implement autofree
            return mat;
        }

        @Override
        public Mat asMat() {
            // Returns the held Mat without freeing it, the opposite default to BitmapImage.asMat.
            return asMat(false);
        }

        @Override
        public Bitmap asBitmap(boolean autofree) {
            if (isFreed) throw new IllegalImageAccessException();
            // convert between mats and bitmaps
            Bitmap newBmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            // Fills an ARGB_8888 bitmap sized to the Mat's width and height.
            Utils.matToBitmap(mat, newBmp);
            // free if needed
            if (autofree){
                this.free();
            }
            converted = ProcImage.makeImage(newBmp);
            return newBmp;
        }

        @Override
        public Bitmap asBitmap() {
            // Defaults to autofree, releasing the Mat once its pixels are in the bitmap.
            return asBitmap(true);
        }

        @Override
        public ProcImage copy() {
            // clone makes a deep copy, so the copy survives this wrapper being freed.
            return ProcImage.makeImage(mat.clone());
        }
    }
}
