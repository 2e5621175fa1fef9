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
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BATCH-42"));
        assertEquals(1023, shadowOf(activity).getResultCode());
        assertEquals("BATCH-42", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledQrScanLeavesTheScreenOpen() {
        QrCodeCaptureActivity activity = Robolectric.buildActivity(QrCodeCaptureActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void objectCaptureAnswersThePicturesPath() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        String callbackId = phone.exec("AIObjectCamera", "captureImage", "[]");
        ShadowActivity.IntentForResult capture = phone.awaitStartedForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, capture.intent).setup().get();
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        Intent result = shadowOf(camera).getResultIntent();
        assertTrue(new File(result.getStringExtra("filePath")).exists());
        phone.deliverResult(capture.requestCode, Activity.RESULT_OK, result);
        assertEquals(result.getStringExtra("filePath"), phone.text(callbackId));
    }

    @Test
    public void facePreviewRunsTheCameraAndItsActionsOpenTheApp() {
        FaceDetectActivity start = Robolectric.buildActivity(FaceDetectActivity.class).setup().get();
        assertEquals(LivePreviewActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist", "[{\"title\":\"Dr. Rao\",\"latitude\":19.08,"
                + "\"longitude\":72.88,\"buttonCount\":2,\"buttons\":{\"Detail\":\"<A>d</A>\",\"Order\":\"<A>o</A>\"}}]").commit();
        LivePreviewActivity preview = Robolectric.buildActivity(LivePreviewActivity.class).setup().get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ImageView face = preview.findViewById(R.id.preview_image);
        face.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        face.performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.lay_actions).getVisibility());
        Button order = preview.findViewById(R.id.btn_order);
        assertEquals("Order", order.getText().toString());
        order.performClick();
        Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(BaseE12.class.getName(), open.getComponent().getClassName());
        assertEquals("<A>o</A>", open.getStringExtra("Widget_button_click"));
    }
}
