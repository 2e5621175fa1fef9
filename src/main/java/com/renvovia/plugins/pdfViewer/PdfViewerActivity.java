/*
 * Opens the file named by the pdfpath extra, renders one page at a time into an image view, and
 * lays a DrawingView over it that is given this activity, which implements DrawCallback's draw,
 * onTouch and clear. Each touch builds both a Path, which is what gets painted, and a JSON array
 * of strokes, which save sends out. Moving to another page empties both. The renderer lives from
 * onCreate to onDestroy, and each page is closed right after it is rendered.
 */
package com.renvovia.plugins.pdfViewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvotix.CrossHtmlVideo.EventUploader;

import ibase.android.sunpharmashine.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF page by page with the platform's PdfRenderer and lets the user draw on the page.
 * Save hands the drawing to the web app and keeps it; done records the viewing session and tells
 * the web app the document is done, both through the "doneclick" broadcast.
 */
public class PdfViewerActivity extends Activity implements DrawCallback {
    /**
     * Stays null when the file could not be opened, which onDestroy checks.
     */
    private PdfRenderer renderer;
    private ImageView pageView;
    private TextView pageLabel;
    private DrawingView drawingView;
    /**
     * Zero-based index of the page on screen; the label and the session log show it plus one.
     */
    private int page;
    /**
     * Holds every stroke drawn on the current page as one path, which draw paints whole.
     */
    private final Path path = new Path();
    /**
     * Holds one JSON array per stroke, each a flat run of x, y touch coordinates; clear replaces
     * it rather than emptying it.
     */
    private JSONArray strokes = new JSONArray();
    /**
     * The stroke being drawn, set anew on each ACTION_DOWN.
     */
    private JSONArray stroke;
    private String contentId;
    /**
     * Wall-clock milliseconds at creation, from which done works out the session length.
     */
    private long openedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        contentId = getIntent().getStringExtra("content_id");
        pageView = findViewById(R.id.pdfPage);
        pageLabel = findViewById(R.id.pdfPageLabel);
        // This activity is passed as both the first and the last argument.
        drawingView = new DrawingView(this, null, this);
        ((FrameLayout) findViewById(R.id.pdfCanvas)).addView(drawingView);
        // Timing starts before the file is opened.
        openedAt = System.currentTimeMillis();
        try {
            // A missing or unreadable file lands in the catch with a toast and finish; the return
            // keeps the page and buttons from being set up with no renderer.
            renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(getIntent().getStringExtra("pdfpath")),
                    ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            Toast.makeText(this, "Unable to open the document", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String pageIndex = getIntent().getStringExtra("pageIndex");
        // The page arrives as a string, and a missing or empty one means the first page. A number
        // outside the document leaves the view blank, because showPage ignores it.
        showPage(pageIndex == null || pageIndex.isEmpty() ? 0 : Integer.parseInt(pageIndex));
        // At either end showPage ignores the step, so the buttons do nothing there.
        findViewById(R.id.pdfPrevious).setOnClickListener(v -> showPage(page - 1));
        findViewById(R.id.pdfNext).setOnClickListener(v -> showPage(page + 1));
        findViewById(R.id.pdfClear).setOnClickListener(v -> drawingView.clear());
        findViewById(R.id.pdfSave).setOnClickListener(v -> save());
        findViewById(R.id.pdfDone).setOnClickListener(v -> done());
    }

    private void showPage(int index) {
        if (index < 0 || index >= renderer.getPageCount()) {
            return;
        }
        page = index;
        PdfRenderer.Page current = renderer.openPage(index);
        // The bitmap is twice the page's size each way, so a 612 by 792 page renders into 1224 by
        // 1584 pixels. With a null matrix, render scales the page to fill the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(current.getWidth() * 2, current.getHeight() * 2, Bitmap.Config.ARGB_8888);
        // A new bitmap is transparent and render paints only what the page draws, so the white
        // fill gives the page its background.
        bitmap.eraseColor(Color.WHITE);
        current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so this page must be closed before the
        // next one opens.
        current.close();
        pageView.setImageBitmap(bitmap);
        pageLabel.setText((index + 1) + " / " + renderer.getPageCount());
        // A drawing belongs to one page: changing page discards the path and the strokes.
        clear();
    }

    /** The drawing of the current page, as the web app reads it. */
    private JSONObject annotation() throws JSONException {
        // content_id and strokes are read back through DataHolder rather than from the fields, and
        // page goes out zero-based.
        DataHolder holder = new DataHolder(contentId, strokes, null);
        return new JSONObject().put("content_id", holder.getLabel()).put("page", page).put("strokes", holder.getItems());
    }

    private void save() {
        try {
            // The same JSON text goes both to EventUploader and into the broadcast.
            String data = annotation().toString();
            new EventUploader(this).insertDocumentAnnotation(contentId, data);
            // setPackage keeps the broadcast inside this app. It differs from done's broadcast by
            // carrying actionName save and annotationData, and the activity stays open with the
            // drawing kept.
            sendBroadcast(new Intent("doneclick").setPackage(getPackageName())
                    .putExtra("functionname", getIntent().getStringExtra("functionname"))
                    .putExtra("actionName", "save").putExtra("annotationData", data));
        } catch (JSONException e) {
            Toast.makeText(this, "Unable to save the drawing", Toast.LENGTH_SHORT).show();
        }
    }

    private void done() {
        try {
            // seconds uses integer division, so 95400 ms open counts as 95; last_page is
            // one-based.
            new EventUploader(this).insertSessionLog(contentId, new JSONObject().put("content_id", contentId)
                    .put("last_page", page + 1).put("seconds", (System.currentTimeMillis() - openedAt) / 1000).toString());
        } catch (JSONException ignored) {
            // Every value is a plain number or string.
        }
        // Sent even when the session log could not be built; the activity then closes.
        sendBroadcast(new Intent("doneclick").setPackage(getPackageName()).putExtra("functionname", getIntent().getStringExtra("functionname")));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (renderer != null) {
            renderer.close();
        }
        super.onDestroy();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Only down and move are recorded; up and every other action return before the stroke or
        // redraw.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
            // The new stroke is appended at once. A down at (10,20) followed by a move to (15,25)
            // leaves it as [10,20,15,25].
            stroke = new JSONArray();
            strokes.put(stroke);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            path.lineTo(event.getX(), event.getY());
        } else {
            return;
        }
        try {
            stroke.put(event.getX()).put(event.getY());
        } catch (JSONException ignored) {
            // Coordinates are finite numbers.
        }
        // The redraw makes the drawing view call draw, which paints the whole path.
        drawingView.invalidate();
    }

    @Override
    public void clear() {
        // The null check lets clear run before drawingView is assigned.
        path.reset();
        strokes = new JSONArray();
        if (drawingView != null) {
            drawingView.invalidate();
        }
    }
}
