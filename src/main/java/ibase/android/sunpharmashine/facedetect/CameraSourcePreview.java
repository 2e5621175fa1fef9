package ibase.android.sunpharmashine.facedetect;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;

import timber.log.Timber;

/**
 * Runs the camera with the processor's facing, shows its picture turned upright in a surface at
 * the frame's proportions, and passes each preview frame to the processor with the same turn.
 */
public class CameraSourcePreview extends FrameLayout implements SurfaceHolder.Callback {
    private final SurfaceView surface;
    private boolean surfaceReady;
    private Camera camera;
    /** The upright frame's size, which the surface keeps the proportions of. */
    private int frameWidth, frameHeight;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface);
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
        Camera.getCameraInfo(id, info);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException("Camera " + id + " could not be opened", e);
        }
        // The turn that makes the sensor's picture upright on the screen, as Camera's
        // setDisplayOrientation asks for it; the front camera's picture is also mirrored.
        int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        final boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        final int turn = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(front ? (360 - turn) % 360 : turn);
        final Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = turn % 180 == 0 ? size.width : size.height;
        frameHeight = turn % 180 == 0 ? size.height : size.width;
        requestLayout();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                processor.process(data, size.width, size.height, turn, front);
            }
        });
        if (surfaceReady) {
            showPreview();
        }
    }

    private void showPreview() throws IOException {
        camera.setPreviewDisplay(surface.getHolder());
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

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                showPreview();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /** The surface at the frame's proportions, as large as fits, from the top left as the outlines are drawn. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (frameWidth != 0) {
            float scale = Math.min(width / (float) frameWidth, height / (float) frameHeight);
            width = (int) (frameWidth * scale);
            height = (int) (frameHeight * scale);
        }
        surface.layout(0, 0, width, height);
    }
}
