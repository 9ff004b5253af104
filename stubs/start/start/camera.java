// Stand-in for the phone's back camera: after camera.show(picture) the phone has a back camera (Camera2, through
// Robolectric's camera shadows) that sees that picture, and the app is allowed to use it; show(null) takes the camera
// and the permission away again. The screen's TextureView (texture_view, registered in robolectric.properties) gets its
// surface when first drawn, as a hardware-drawn one would; once a capture session repeats a request into that surface
// it shows the picture and gives it to getBitmap() (kept as the last frame after the session stops), and tells its
// listener of a new frame once for each request set.
package start;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public class camera
{
    static final String BACK = "0";
    static Bitmap picture;
    // The surfaces the open capture sessions repeat a request into, and how many requests were set so far
    static final List<Surface> streaming = new ArrayList<>();
    static int requests;

    public static void show(File file)
    {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        if (picture != null)
        {
            shadowOf(manager).removeCamera(BACK);
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        picture = file == null ? null : BitmapFactory.decodeFile(file.getPath());
        if (picture == null)
            return;
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(back);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
        shadowOf(manager).addCamera(BACK, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    // The picture, scaled to cover the given size and centred, as the preview shows it
    static void frame(Canvas canvas, int width, int height)
    {
        float scale = Math.max((float) width / picture.getWidth(), (float) height / picture.getHeight());
        int w = Math.round(width / scale), h = Math.round(height / scale);
        int left = (picture.getWidth() - w) / 2, top = (picture.getHeight() - h) / 2;
        canvas.drawBitmap(picture, new Rect(left, top, left + w, top + h), new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    // A null handler means the current thread's looper, as on a phone (Robolectric's shadow posts to the handler given)
    @Implements(CameraDeviceImpl.class)
    public static class camera_device extends ShadowCameraDeviceImpl
    {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException
        {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(CameraCaptureSessionImpl.class)
    public static class capture_session extends ShadowCameraCaptureSessionImpl
    {
        final List<Surface> targets = new ArrayList<>();

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException
        {
            streaming.removeAll(targets);
            targets.clear();
            targets.addAll(ReflectionHelpers.<Collection<Surface>>callInstanceMethod(request, "getTargets"));
            streaming.addAll(targets);
            requests++;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Override
        @Implementation
        protected void close()
        {
            streaming.removeAll(targets);
            targets.clear();
            super.close();
        }
    }

    @Implements(TextureView.class)
    public static class texture_view extends ShadowTextureView
    {
        @RealObject TextureView view;
        int frames;
        // the surface keeps the last frame it was sent after its session stops
        boolean has_frame;

        @ForType(TextureView.class)
        interface original
        {
            @Direct void draw(Canvas canvas);
        }

        // a capture session repeats a request into this view's surface (a Surface made from a SurfaceTexture is named
        // after it)
        private boolean streaming_here()
        {
            if (picture == null || view.getSurfaceTexture() == null)
                return false;
            for (Surface s : streaming)
                if (view.getSurfaceTexture().toString().equals(ReflectionHelpers.getField(s, "mName")))
                    return has_frame = true;
            return false;
        }

        @Implementation
        protected void draw(Canvas canvas)
        {
            reflector(original.class, view).draw(canvas);
            if (picture == null || view.getWidth() == 0 || view.getHeight() == 0)
                return;
            if (view.getSurfaceTexture() == null)
            {
                SurfaceTexture surface = new SurfaceTexture(false);
                ReflectionHelpers.setField(view, "mSurface", surface);
                has_frame = false;
                if (view.getSurfaceTextureListener() != null)
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
            boolean live = streaming_here();
            if (!has_frame)
                return;
            frame(canvas, view.getWidth(), view.getHeight());
            if (live && frames < requests && view.getSurfaceTextureListener() != null)
            {
                frames = requests;
                view.getSurfaceTextureListener().onSurfaceTextureUpdated(view.getSurfaceTexture());
            }
        }

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap)
        {
            if (bitmap != null && (streaming_here() || has_frame) && picture != null)
                frame(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
            return bitmap;
        }

        @Resetter
        public static void reset()
        {
            picture = null;
            streaming.clear();
            requests = 0;
        }
    }
}
