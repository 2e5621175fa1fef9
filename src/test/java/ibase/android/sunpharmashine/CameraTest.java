/*
 * Robolectric tests of the camera screens: QR scanning through an external scan intent, object
 * capture started from RecordingBaseE12, the face preview whose action buttons come from shared
 * preferences, and the live preview under native graphics. For that last one, two shadows stand in
 * for the platform face detector and the YUV-to-JPEG encoder. Tests that open the camera grant
 * CAMERA and register camera 0 as back-facing with ShadowCamera before building
 * LivePreviewActivity.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.renvovia.plugins.barcodescanner.QrCodeCaptureActivity;

import ibase.android.sunpharmashine.detection.CaptureActivity;
import ibase.android.sunpharmashine.facedetect.FaceDetectActivity;
import ibase.android.sunpharmashine.facedetect.LivePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void qrScanReturnsTheScannedText() {
        QrCodeCaptureActivity activity = Robolectric.buildActivity(QrCodeCaptureActivity.class).setup().get();
        // The screen starts the scan for a result at once, asking only for QR codes.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BATCH-42"));
        // A successful scan is answered with result code 1023 and the scanned text under result,
        // and the screen finishes.
        assertEquals(1023, shadowOf(activity).getResultCode());
        assertEquals("BATCH-42", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledQrScanLeavesTheScreenOpen() {
        QrCodeCaptureActivity activity = Robolectric.buildActivity(QrCodeCaptureActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan sets no result and keeps the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void objectCaptureAnswersThePicturesPath() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        String callbackId = phone.exec("AIObjectCamera", "captureImage", "[]");
        // The plugin starts CaptureActivity for a result; its request code is kept to deliver the
        // answer back later.
        ShadowActivity.IntentForResult capture = phone.awaitStartedForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // The capture screen is built from that very intent and asks the system camera for a
        // picture.
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, capture.intent).setup().get();
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // A 4x4 bitmap stands in as the data extra a camera returns; the screen saves it and
        // answers the saved file's path.
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        Intent result = shadowOf(camera).getResultIntent();
        assertTrue(new File(result.getStringExtra("filePath")).exists());
        // The result goes back to the phone under the original request code, and the plugin's
        // callback answers that same path.
        phone.deliverResult(capture.requestCode, Activity.RESULT_OK, result);
        assertEquals(result.getStringExtra("filePath"), phone.text(callbackId));
    }

    @Test
    public void facePreviewRunsTheCameraAndItsActionsOpenTheApp() {
        FaceDetectActivity start = Robolectric.buildActivity(FaceDetectActivity.class).setup().get();
        // FaceDetectActivity only forwards to LivePreviewActivity.
        assertEquals(LivePreviewActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // One widget entry with two buttons; its JSON is read by the preview when it is built, so
        // it must be stored first.
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist", "[{\"title\":\"Dr. Rao\",\"latitude\":19.08,"
                + "\"longitude\":72.88,\"buttonCount\":2,\"buttons\":{\"Detail\":\"<A>d</A>\",\"Order\":\"<A>o</A>\"}}]").commit();
        LivePreviewActivity preview = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
        // The back-facing camera registered as id 0 is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ImageView face = preview.findViewById(R.id.preview_image);
        // Giving the image view a bitmap and clicking it shows the action row.
        face.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        face.performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.lay_actions).getVisibility());
        Button order = preview.findViewById(R.id.btn_order);
        // The second button's key becomes the order button's text, and clicking it opens BaseE12
        // with that button's value as Widget_button_click.
        assertEquals("Order", order.getText().toString());
        order.performClick();
        Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(BaseE12.class.getName(), open.getComponent().getClassName());
        assertEquals("<A>o</A>", open.getStringExtra("Widget_button_click"));
        // With one button there is no order to take.
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist", "[{\"title\":\"Dr. Sen\",\"latitude\":19.08,"
                + "\"longitude\":72.88,\"buttonCount\":1,\"buttons\":{\"Detail\":\"<A>d</A>\"}}]").commit();
        // An entry with a single button gives a preview whose order button is hidden after the
        // same click.
        LivePreviewActivity single = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
        ImageView sameFace = single.findViewById(R.id.preview_image);
        sameFace.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        sameFace.performClick();
        assertEquals(View.GONE, single.findViewById(R.id.btn_order).getVisibility());
    }

    /** The device's face detector, which Robolectric lacks: it finds a face as two dark eyes side by side, as an upright face has them. */
    @org.robolectric.annotation.Implements(android.media.FaceDetector.class)
    public static class DeviceFaceDetector {
        /**
         * Midpoint x, midpoint y and eye distance from the last detection that found a face;
         * fft_get_face reads them, so it is only valid after fft_detect returned 1.
         */
        private float[] face;

        @org.robolectric.annotation.Implementation
        protected int fft_detect(Bitmap frame) {
            // Each eye array holds the sum of x, the sum of y and the count of dark pixels on its
            // half of the frame.
            float[] left = new float[3];
            float[] right = new float[3];
            for (int y = 0; y < frame.getHeight(); y++) {
                for (int x = 0; x < frame.getWidth(); x++) {
                    // A pixel is dark when its green channel is under 80, and it is assigned to
                    // the left or right eye by which half of the width it lies in.
                    if (android.graphics.Color.green(frame.getPixel(x, y)) < 80) {
                        float[] eye = x < frame.getWidth() / 2 ? left : right;
                        eye[0] += x;
                        eye[1] += y;
                        eye[2]++;
                    }
                }
            }
            // Reports no face if either half has no dark pixel or if the two eye centres differ in
            // height by more than 2 pixels.
            if (left[2] == 0 || right[2] == 0 || Math.abs(left[1] / left[2] - right[1] / right[2]) > 2) {
                return 0;
            }
            // Eyes centred at (100, 50) and (160, 50) give a midpoint of (130, 50) and an eye
            // distance of 60.
            face = new float[]{(left[0] / left[2] + right[0] / right[2]) / 2, (left[1] / left[2] + right[1] / right[2]) / 2,
                    right[0] / right[2] - left[0] / left[2]};
            return 1;
        }

        @org.robolectric.annotation.Implementation
        protected void fft_get_face(android.media.FaceDetector.Face found, int index) {
            // The index is ignored, as at most one face is ever found, and its confidence is set
            // to 1.
            org.robolectric.util.ReflectionHelpers.setField(found, "mMidPointX", face[0]);
            org.robolectric.util.ReflectionHelpers.setField(found, "mMidPointY", face[1]);
            org.robolectric.util.ReflectionHelpers.setField(found, "mEyesDist", face[2]);
            org.robolectric.util.ReflectionHelpers.setField(found, "mConfidence", 1f);
        }
    }

    /** The device's YUV to JPEG encoder, which Robolectric lacks: the frame's brightness as a grey picture. */
    @org.robolectric.annotation.Implements(android.graphics.YuvImage.class)
    public static class DeviceYuvImage {
        /**
         * The YuvImage being encoded, whose data and size are read below.
         */
        @org.robolectric.annotation.RealObject android.graphics.YuvImage image;

        @org.robolectric.annotation.Implementation
        protected boolean compressToJpeg(android.graphics.Rect rectangle, int quality, java.io.OutputStream stream) {
            // Only the first width times height bytes, the luma plane, are read, and the rectangle
            // is ignored, so the whole frame is encoded.
            int[] grey = new int[image.getWidth() * image.getHeight()];
            for (int i = 0; i < grey.length; i++) {
                // Masking makes the signed byte an unsigned brightness from 0 to 255.
                int y = image.getYuvData()[i] & 0xff;
                grey[i] = android.graphics.Color.rgb(y, y, y);
            }
            return Bitmap.createBitmap(grey, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {DeviceFaceDetector.class, DeviceYuvImage.class})
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theCameraPictureIsShownUprightAndAnUprightFaceIsOutlinedOverIt() {
        // A back camera mounted at 90 degrees is expected to set a display orientation of 90.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        LivePreviewActivity screen = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
        android.view.ViewGroup preview = screen.findViewById(R.id.firePreview);
        android.view.SurfaceView picture = (android.view.SurfaceView) preview.getChildAt(0);
        // Robolectric creates no real surface, so the test calls each registered callback's
        // surfaceCreated itself to start the preview.
        for (android.view.SurfaceHolder.Callback callback : ((org.robolectric.shadows.ShadowSurfaceView) shadowOf(picture)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(picture.getHolder());
        }
        // The camera is read by reflection from the preview group's camera field.
        Camera camera = org.robolectric.util.ReflectionHelpers.getField(preview, "camera");
        assertEquals(picture.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        // A landscape sensor frame whose face lies on its side: upright, its eyes are 60 apart side by
        // side, around (cx, cy).
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Coordinates in the upright picture, which is size.height wide and size.width tall; for a
        // 640x480 preview, cx is 240 and cy is 160.
        int cx = size.height / 2;
        int cy = size.width / 4;
        // NV21 holds width times height luma bytes followed by half as many chroma bytes; 128 is
        // neutral chroma.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Turning upright maps sensor row y to upright x = height - 1 - y, while sensor x
                // becomes upright y, so eyes lie near upright (cx - 30, cy) and (cx + 30, cy).
                int uprightX = size.height - 1 - y;
                boolean eye = Math.abs(x - cy) < 5 && (Math.abs(uprightX - cx + 30) < 5 || Math.abs(uprightX - cx - 30) < 5);
                // Eye pixels get brightness 0, under the detector's threshold of 80, and the rest
                // get 235.
                nv21[y * size.width + x] = (byte) (eye ? 0 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        View overlay = screen.findViewById(R.id.fireFaceOverlay);
        // The scale at which the upright frame fits inside the overlay, the smaller of its width
        // and height ratios.
        float scale = Math.min(overlay.getWidth() / (float) size.height, overlay.getHeight() / (float) size.width);
        android.graphics.Rect outline = ibase.android.sunpharmashine.facedetect.FaceGraphic.faceBounds;
        // The outline is expected from 60 left of the midpoint to 60 right of it, and from 60
        // above to 90 below, scaled, within 3 pixels.
        assertEquals((cx - 60) * scale, outline.left, 3);
        assertEquals((cy - 60) * scale, outline.top, 3);
        assertEquals((cx + 60) * scale, outline.right, 3);
        assertEquals((cy + 90) * scale, outline.bottom, 3);
        // The preview surface keeps the upright frame's aspect ratio, height over width, within
        // 0.02.
        assertEquals(size.height / (float) size.width, picture.getWidth() / (float) picture.getHeight(), 0.02);
    }
}
