package ibase.android.sunpharmashine.facedetect;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Runs the camera with the processor's facing and passes each preview frame to it.
 */
public class CameraSourcePreview extends FrameLayout {
    private Camera camera;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(final FrameProcessor processor, GraphicOverlay overlay) throws IOException {
        stop();
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == processor.getCameraFacing()) {
                id = i;
            }
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException("Camera " + id + " could not be opened", e);
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewTexture(new SurfaceTexture(0));
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                processor.process(data, size.width, size.height);
            }
        });
        camera.startPreview();
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
