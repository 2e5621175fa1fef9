package ibase.android.sunpharmashine.facedetect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

/**
 * Turns camera preview frames into bitmaps and hands them to the current processor, whose face
 * outlines go to the overlay.
 */
public class FrameProcessor {
    private final Activity activity;
    private final GraphicOverlay overlay;
    private FaceDetectorProcessor processor;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    public FrameProcessor(Activity activity, GraphicOverlay overlay) {
        this.activity = activity;
        this.overlay = overlay;
    }

    public void setProcessor(FaceDetectorProcessor processor) {
        this.processor = processor;
    }

    public void setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    int getCameraFacing() {
        return cameraFacing;
    }

    /**
     * One NV21 preview frame, turned by the given degrees (and mirrored, for the front camera) as
     * the screen shows it, since the detector finds only upright faces.
     */
    void process(byte[] nv21, int width, int height, int turn, boolean mirrored) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, jpeg);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        Matrix upright = new Matrix();
        upright.postRotate(turn);
        if (mirrored) {
            upright.postScale(-1, 1);
        }
        process(frame == null ? null : Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), upright, false));
    }

    void process(Bitmap frame) {
        if (processor != null && frame != null && !activity.isFinishing()) {
            overlay.show(processor.process(frame, overlay.getWidth(), overlay.getHeight()));
        }
    }

    public void release() {
        processor = null;
    }
}
