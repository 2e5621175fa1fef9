/*
 * Robolectric tests for the document features: the image viewer, the PDF plugin and PDF viewer,
 * done and save broadcasts reaching the web app, session logs in EventUploader, the document
 * scanner uploading to a local E12ExtService, and the box labelling screens. picture writes a
 * small PNG into the files directory and is reused wherever a test needs an existing file,
 * including one named as a PDF. DevicePdf and DevicePdfPage replace the platform PDF renderer for
 * the viewer test, counting pages from the file's text and giving every page a fixed size.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.renvovia.plugins.pdfViewer.PdfViewerActivity;
import com.scanlibrary.ScanActivity;
import com.valvotix.CrossHtmlVideo.EventUploader;
import com.valvotix.visioncomponent.Document_Sacanner.DocumentSacannerActivity;
import com.valvotix.visioncomponent.ImageAnnotation.CropImageView;
import com.valvotix.visioncomponent.ImageAnnotation.LabelVisionActivity;
import com.valvotix.visioncomponent.ImageAnnotation.SquareCropActivity;

import ibase.android.sunpharmashine.ImageViewer.ImageViewActivity;
import ibase.rest.E12ExtService;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a 16x16 PNG under the given name; PNG is lossless, so the quality of 100 has no
     * effect.
     */
    private File picture(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void imageViewerOpensThePictureInAZoomView() throws Exception {
        File file = picture("rx.png");
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // showImage is given an absolute path, and the viewer shows the file's name as its title
        // and the picture in a zoomable view.
        phone.exec("ImageViewer", "showImage", "[\"" + file.getAbsolutePath() + "\"]");
        Intent open = shadowOf(phone).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), open.getComponent().getClassName());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
        assertEquals("rx.png", viewer.getTitle().toString());
        assertTrue(((GestureImageView) viewer.findViewById(R.id.gesture)).getDrawable() != null);
    }

    @Test
    public void pdfViewerAnswersAMissingFileAndOpensAnExistingOne() throws Exception {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // A path with no file is answered with ERROR and the JSON string "file not found".
        PluginResult missing = phone.results.get(phone.exec("PdfViewer", "showPdf", "[\"/nowhere/a.pdf\"]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertEquals("\"file not found\"", missing.getMessage());
        File pdf = picture("brochure.pdf");
        // Arguments: path, title, content id c7, callback name, a nested array whose last item is
        // a server URL, and page index 2.
        String args = "[\"" + pdf.getAbsolutePath() + "\",\"Brochure\",\"c7\",\"onBrochureDone\",[\"d1\",\"amit\",\"pw\",\"x\",\"http://10.1.1.1/ibase/rest\"],\"2\"]";
        PluginResult opened = phone.results.get(phone.exec("PdfViewer", "showPdf", args));
        assertEquals(PluginResult.Status.OK.ordinal(), opened.getStatus());
        Intent open = shadowOf(phone).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c7", open.getStringExtra("content_id"));
        assertEquals("2", open.getStringExtra("pageIndex"));
        // serverIp keeps only the scheme and host of the nested URL, dropping its /ibase/rest
        // path.
        assertEquals("http://10.1.1.1", open.getStringExtra("serverIp"));
    }

    @Test
    public void viewerDoneAndSaveReachTheWebApp() {
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        // A plain doneclick reaches the page as the callback called with "done"; one with
        // actionName save passes its annotation data to setAnnotationData instead.
        app.sendBroadcast(new Intent("doneclick").setPackage(app.getPackageName()).putExtra("functionname", "onBrochureDone"));
        app.sendBroadcast(new Intent("doneclick").setPackage(app.getPackageName()).putExtra("functionname", "onBrochureDone")
                .putExtra("actionName", "save").putExtra("annotationData", "{\"page\":1}"));
        // Idling delivers both broadcasts before the recorded JavaScript is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phone.javascript.contains("onBrochureDone(\"done\");"));
        assertTrue(phone.evaluated.contains("setAnnotationData(\"save\",{\"page\":1});"));
    }

    @Test
    public void sessionLogsAreAnsweredByContentAndAll() throws Exception {
        // Logs are stored directly for two content ids, c7 first.
        EventUploader store = new EventUploader(app);
        store.insertSessionLog("c7", "{\"last_page\":3}");
        store.insertSessionLog("c8", "{\"last_page\":1}");
        RecordingBaseE12 phone = Robolectric.buildActivity(RecordingBaseE12.class).setup().get();
        assertEquals("{\"last_page\":3}", phone.text(phone.exec("ManageAttachementsLog", "getLog", "[\"c7\"]")));
        // getAllLogs joins every stored log with commas in insertion order, and an unknown id is
        // answered with "no data".
        assertEquals("{\"last_page\":3},{\"last_page\":1}", phone.text(phone.exec("ManageAttachementsLog", "getAllLogs", "[\"\"]")));
        assertEquals("\"no data\"", phone.results.get(phone.exec("ManageAttachementsLog", "getLog", "[\"c9\"]")).getMessage());
    }

    @Test
    public void scannerWithOnlyTheCameraAsksForStorageFirst() {
        // With only CAMERA granted, the scanner asks for permissions that include storage.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        DocumentSacannerActivity scanner = Robolectric.buildActivity(DocumentSacannerActivity.class).setup().get();
        assertTrue(java.util.Arrays.asList(shadowOf(scanner).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void scannedPageIsUploadedWithItsFields() throws Exception {
        // A local E12ExtService that records uploads; it is stopped in finally so a failing
        // assertion does not leave it running.
        E12ExtService server = new E12ExtService(0);
        try {
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The extras give the upload URL, object name, reference id, user and session cookie
            // sent with the upload.
            Intent push = new Intent(app, DocumentSacannerActivity.class).putExtra("SERVER_URL", server.url() + "/ibase/rest/E12ExtService/uploadAttachment")
                    .putExtra("OBJ_NAME", "expense").putExtra("REF_ID", "77").putExtra("USER_ID", "amit").putExtra("HEADER_COOKIE", "JSESSIONID=1");
            DocumentSacannerActivity scanner = Robolectric.buildActivity(DocumentSacannerActivity.class, push).setup().get();
            ShadowActivity.IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
            assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
            assertEquals(4, scan.intent.getIntExtra("selectContent", 0));
            Uri page = Uri.fromFile(picture("page.png"));
            // The scan screen answers with the page's file URI under scannedResult.
            shadowOf(scanner).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scannedResult", page));
            // Polls up to about two seconds for the background upload to finish and close the
            // scanner.
            for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(scanner.isFinishing());
            // The upload carries the object name and reference id as fields, exactly one file, and
            // a file name starting with cropping-.
            assertEquals("expense", server.uploadFields.get("OBJ_NAME"));
            assertEquals("77", server.uploadFields.get("REF_ID"));
            assertEquals(1, server.uploads.size());
            assertTrue(server.uploadFields.get("filename").startsWith("cropping-"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void labelledBoxesGoBackWithTheirCounts() throws Exception {
        // One label with a count of 2 is handed to the square crop screen.
        ArrayList<String> labels = new ArrayList<>(Collections.singletonList("Paracetamol-500"));
        ArrayList<String> counts = new ArrayList<>(Collections.singletonList("2"));
        Intent crop = new Intent(app, SquareCropActivity.class).setData(Uri.fromFile(picture("strip.png")))
                .putStringArrayListExtra("label", labels).putStringArrayListExtra("count", counts);
        // SquareCropActivity starts LabelVisionActivity for a result, and the test builds that
        // screen from the forwarded intent.
        SquareCropActivity square = Robolectric.buildActivity(SquareCropActivity.class, crop).setup().get();
        Intent annotate = shadowOf(square).getNextStartedActivityForResult().intent;
        LabelVisionActivity screen = Robolectric.buildActivity(LabelVisionActivity.class, annotate).setup().get();
        RecyclerView labelList = screen.findViewById(R.id.rvLabel);
        // For this single label, the label list shows 3 items.
        assertEquals(3, labelList.getAdapter().getItemCount());
        // Picks the first label, drags a box from (20, 20) to (80, 80), then adds it, which keeps
        // the error list hidden.
        labelList.findViewHolderForAdapterPosition(0).itemView.performClick();
        CropImageView crops = screen.findViewById(R.id.cropImageView);
        crops.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        crops.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 80, 0));
        screen.findViewById(R.id.btn_add).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rvListError).getVisibility());
        screen.findViewById(R.id.submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The label's count goes from the given 2 to 3 with the added box, answered as name-count
        // lines each ending in a newline.
        assertEquals("Paracetamol-500-3\n", shadowOf(screen).getResultIntent().getStringExtra("label"));
    }

    @Test
    public void submittingWithoutBoxesSaysSo() throws Exception {
        Intent annotate = new Intent(app, LabelVisionActivity.class)
                .putStringArrayListExtra("label", new ArrayList<String>()).putStringArrayListExtra("count", new ArrayList<String>());
        // Built straight from empty label and count lists, so no box exists when submit is
        // clicked.
        LabelVisionActivity screen = Robolectric.buildActivity(LabelVisionActivity.class, annotate).setup().get();
        screen.findViewById(R.id.submit).performClick();
        assertEquals("No annotation", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rvListError).getVisibility());
    }

    /** The device's PDF engine, which Robolectric lacks: page count and size from the file. */
    @Implements(PdfRenderer.class)
    public static class DevicePdf {
        /**
         * The renderer being shadowed, passed on to each page it opens.
         */
        @RealObject PdfRenderer renderer;
        /**
         * The whole file as text, read once when the renderer is built.
         */
        private String pdf;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // Reads every byte from the descriptor, so page counting needs no further file access.
            pdf = new String(new java.io.FileInputStream(input.getFileDescriptor()).readAllBytes());
        }

        @Implementation
        protected int getPageCount() {
            // \b keeps /Type/Pages from matching, and the -1 limit keeps trailing empty pieces, so
            // pieces minus one is the match count; the test file gives 2.
            return pdf.split("/Type\\s*/Page\\b", -1).length - 1;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Calls Page's constructor reflectively; DevicePdfPage shadows it as a no-op.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    /**
     * Every page is 100 by 140 and render leaves the bitmap untouched, so only layout and paging
     * are exercised.
     */
    @Implements(PdfRenderer.Page.class)
    public static class DevicePdfPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 100;
        }

        @Implementation
        protected int getHeight() {
            return 140;
        }

        @Implementation
        protected void render(Bitmap destination, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    @Config(shadows = {DevicePdf.class, DevicePdfPage.class}, qualifiers = "w320dp-h640dp")
    public void pdfPagesAreShownDrawnOnSavedAndDone() throws Exception {
        File pdf = new File(app.getFilesDir(), "leaflet.pdf");
        // A minimal PDF whose two /Type/Page objects make the shadow report 2 pages.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes());
        // An empty pageIndex opens the first page, shown as 1 / 2.
        Intent open = new Intent(app, PdfViewerActivity.class).putExtra("pdfpath", pdf.getAbsolutePath())
                .putExtra("content_id", "c9").putExtra("functionname", "onLeafletDone").putExtra("pageIndex", "");
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, open).setup().get();
        TextView page = viewer.findViewById(R.id.pdfPageLabel);
        assertEquals("1 / 2", page.getText().toString());
        viewer.findViewById(R.id.pdfNext).performClick();
        assertEquals("2 / 2", page.getText().toString());
        // Child 1 of the canvas is the drawing layer above the page image.
        View drawing = ((android.view.ViewGroup) viewer.findViewById(R.id.pdfCanvas)).getChildAt(1);
        // A touch down at (10, 10) and a move to (30, 40) draw one stroke on page 2.
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 30, 40, 0));
        viewer.findViewById(R.id.pdfSave).performClick();
        Intent saved = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("save", saved.getStringExtra("actionName"));
        org.json.JSONObject annotation = new org.json.JSONObject(saved.getStringExtra("annotationData"));
        // Save broadcasts the current page as 1 and the strokes drawn on it, and stores one
        // annotation row for c9.
        assertEquals(1, annotation.getInt("page"));
        assertEquals(4, annotation.getJSONArray("strokes").getJSONArray(0).length());
        assertEquals(1, new EventUploader(app).getAnnotations("c9").getCount());
        android.view.ViewGroup row = (android.view.ViewGroup) page.getParent();
        // The control row spans the 320dp screen in pixels, and every child must have a width and
        // end inside it.
        assertEquals(320 * app.getResources().getDisplayMetrics().density, row.getWidth(), 1);
        for (int i = 0; i < row.getChildCount(); i++) {
            assertTrue(i + ": " + row.getChildAt(i).getRight(), row.getChildAt(i).getWidth() > 0 && row.getChildAt(i).getRight() <= row.getWidth());
        }
        // Done finishes the viewer, stores one session log for c9 and broadcasts the callback name
        // last.
        viewer.findViewById(R.id.pdfDone).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(1, new EventUploader(app).getSessionLogsByContent("c9").getCount());
        assertEquals("onLeafletDone", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getStringExtra("functionname"));
    }
}
