/*
 * Turns each frame's detector results into boxes drawn on a canvas, and gathers the detected names
 * over a run of frames before sending a summary broadcast. onResults feeds processResults. That
 * method maps result rectangles to screen space, rebuilds the boxes that drawTrackedObjects
 * paints, and appends each frame's names to resultHistory through trackObjects. The
 * frame-to-canvas matrix is computed only in drawTrackedObjects, so results are mapped with
 * whatever matrix the latest draw left. Once the count of non-empty frames reaches 18,
 * broadcastResults reduces the history to one typical count per name and sends it in an
 * "indexData" intent.
 */
package ibase.android.sunpharmashine.detection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.Toast;

import ibase.android.sunpharmashine.detection.CameraConnectionFragment;
import ibase.android.sunpharmashine.detection.DetectorActivity;
import ibase.android.sunpharmashine.detection.e.LabelRenderer;
import ibase.android.sunpharmashine.detection.e.Logger;
import ibase.android.sunpharmashine.detection.e.TransformUtils;
import ibase.android.sunpharmashine.detection.f.Detector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;

/**
 * Draws detection boxes and collects the recognized names over several frames before broadcasting them.
 */
public class MultiBoxTracker {

    /**
     * Palette indexed by a box's position within the frame; its 15 entries also cap how many boxes
     * are tracked per frame.
     */
    private static final int[] BOX_COLORS =
        {Color.BLUE, Color.RED, Color.GREEN,
            Color.YELLOW, Color.CYAN, Color.MAGENTA,
            Color.WHITE,
            Color.parseColor("#55FF55"),
            Color.parseColor("#FFA500"),
            Color.parseColor("#FF8888"),
            Color.parseColor("#AAAAFF"),
            Color.parseColor("#FFFFAA"),
            Color.parseColor("#55AAAA"),
            Color.parseColor("#AA33AA"),
            Color.parseColor("#0D0068")
        };

  JSONArray responseArray = new JSONArray();

    /**
     * Confidence and screen-space rectangle of every located result in the latest frame, including
     * boxes too small to track; drawn by drawScreenRects.
     */
    final List<Pair<Float, RectF>> screenRects = new LinkedList<Pair<Float, RectF>>();
    /**
     * Static, so it is shared by every tracker in the process; this class only sets it to true,
     * which lets only the first summary through.
     */
    public static Boolean dataSent = false;
    private final Logger logger = new Logger();
    private final Queue<Integer> availableColors = new LinkedList<Integer>();
    private final List<TrackedObject> trackedObjects = new LinkedList<TrackedObject>();
    private final Paint boxPaint = new Paint();
    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;
    /**
     * Number of non-empty result frames since the last reset; reaching 18 triggers the summary.
     */
    private int processCount = 0;
    /**
     * One list of recognized names per frame passed to trackObjects; cleared when the camera moves
     * or after a summary is sent.
     */
    private List<List<RecognizedItem>> resultHistory = new ArrayList<>();
    HashSet<String> uniqueNames = new HashSet<>();
    /**
     * For each name, a string built by appending that name's count in each frame as decimal text,
     * e.g. "1101" for a name seen once in frames 1, 2 and 4 out of four.
     */
    LinkedHashMap<String, String> nameCounts = new LinkedHashMap<String, String>();
    private Context context;

    public MultiBoxTracker(final Context context) {
        this.context = context;

        for (final int color : BOX_COLORS) {
            availableColors.add(color);
        }

        boxPaint.setColor(Color.RED);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2.0f);
        boxPaint.setStrokeCap(Paint.Cap.ROUND);
        boxPaint.setStrokeJoin(Paint.Join.ROUND);
        boxPaint.setStrokeMiter(100);

        // Converts 16 density-independent pixels to device pixels for the label text size.
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        labelRenderer = new LabelRenderer(textSizePx);
    }

    /**
     * Stored values are used only when the next draw rebuilds the frame-to-canvas matrix.
     */
    public synchronized void setFrameConfiguration(final int width, final int height, final int sensorOrientation) {
        frameWidth = width;
        frameHeight = height;
        this.sensorOrientation = sensorOrientation;
    }

    /**
     * Draws each screen rectangle in translucent red, with its raw confidence written twice: at
     * the top-left corner and as a centered label.
     */
    public synchronized void drawScreenRects(final Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(60);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.STROKE);
        for (final Pair<Float, RectF> detection : screenRects) {
            final RectF rect = detection.second;
            canvas.drawRect(rect, paint);
            canvas.drawText("" + detection.first, rect.left, rect.top, textPaint);
            labelRenderer.drawLabel(canvas, rect.centerX(), rect.centerY(), "" + detection.first);
        }
    }

    public synchronized void onResults(final List<Detector.DetectionResult> results, final long timestamp) {
        logger.i("Processing %d results from %d", results.size(), timestamp);
        processResults(results);
    }

    private Matrix getFrameToCanvasMatrix() {
        return frameToCanvasMatrix;
    }

    public synchronized void drawTrackedObjects(final Canvas canvas) {

        // A sensor turned by 90 or 270 degrees swaps the frame's width and height on screen.
        final boolean rotated = sensorOrientation % 180 == 90;
        // Largest scale that fits the frame in the canvas; e.g. a 640x480 frame at 90 degrees on a
        // 1080x1920 canvas gives min(1920/640, 1080/480) = min(3, 2.25) = 2.25, so the target size
        // is 1080x1440.
        final float multiplier =
            Math.min(
                canvas.getHeight() / (float) (rotated ? frameWidth : frameHeight),
                canvas.getWidth() / (float) (rotated ? frameHeight : frameWidth));
        // Rebuilt on every draw, so changes to the frame configuration or canvas size take effect
        // here; processResults reuses this matrix.
        frameToCanvasMatrix =
            TransformUtils.createTransformationMatrix(
                frameWidth,
                frameHeight,
                (int) (multiplier * (rotated ? frameHeight : frameWidth)),
                (int) (multiplier * (rotated ? frameWidth : frameHeight)),
                sensorOrientation,
                false);

        for (final TrackedObject detection : trackedObjects) {
            final RectF trackedPos = new RectF(detection.location);
            getFrameToCanvasMatrix().mapRect(trackedPos);
            boxPaint.setColor(detection.color);
            // The corner radius is an eighth of the shorter side, and the label starts that far in
            // from the left edge.
            float cornerSize = Math.min(trackedPos.width(), trackedPos.height()) / 8.0f;

            canvas.drawRoundRect(trackedPos, cornerSize, cornerSize, boxPaint);
            String text;
            if (!TextUtils.isEmpty(detection.title)) {
                // Confidence is shown as a percentage with two decimals, so 0.873 becomes "87.30%"
                // once the suffix is added.
                text = String.format(
                    "%s %.2f",
                    detection.title,
                    (100 * detection.confidence));
            } else {
                text = String.format("%.2f", (100 * detection.confidence));
            }

            labelRenderer.drawLabel(canvas, trackedPos.left + cornerSize, trackedPos.top, text + "%", boxPaint);
        }
    }

    private void processResults(final List<Detector.DetectionResult> results) {
        final List<Pair<Float, Detector.DetectionResult>> rectsToTrack = new LinkedList<Pair<Float, Detector.DetectionResult>>();

        // Only frames with at least one result advance the counter, and they advance it even if
        // none of their results can be tracked.
        if (!results.isEmpty()) {
            processCount++;

            String countMessage = "processResults: " + processCount;
        }


        screenRects.clear();


        // Copies the matrix left by the most recent draw, so every result in this frame is mapped
        // with the same transform.
        final Matrix rgbFrameToScreen = new Matrix(getFrameToCanvasMatrix());

        for (final Detector.DetectionResult resultDetection : results) {

            if (resultDetection.getLocation() == null) {
                continue;
            }


            final RectF detectionFrameRect = new RectF(resultDetection.getLocation());

            final RectF detectionScreenRect = new RectF();
            rgbFrameToScreen.mapRect(detectionScreenRect, detectionFrameRect);

            logger.v("Result! Frame: " + resultDetection.getLocation() + " mapped to screen:" + detectionScreenRect);

            screenRects.add(new Pair<Float, RectF>(resultDetection.getConfidence(), detectionScreenRect));

            // Boxes under 16 pixels wide or tall in frame space stay on screen but are not
            // tracked.
            if (detectionFrameRect.width() < 16 || detectionFrameRect.height() < 16) {
                logger.e("Degenerate rectangle! " + detectionFrameRect);
                continue;
            }

            rectsToTrack.add(new Pair<Float, Detector.DetectionResult>(resultDetection.getConfidence(), resultDetection));
        }

        // Tracked boxes are replaced as a whole each frame. With nothing trackable the method
        // returns before the history and summary step, even though processCount was already
        // incremented.
        trackedObjects.clear();
        if (rectsToTrack.isEmpty()) {
            logger.v("Nothing to track, aborting.");
            return;
        }



        for (final Pair<Float, Detector.DetectionResult> potential : rectsToTrack) {
            final TrackedObject trackedObject = new TrackedObject();
            trackedObject.confidence = potential.first;
            trackedObject.location = new RectF(potential.second.getLocation());

            // Keeps the title text before the first hyphen, e.g. "Alpha-10mg" becomes "Alpha"; a
            // title with no hyphen is kept whole.
            trackedObject.title = potential.second.getTitle().split("-")[0];

            // The color comes from the box's index; the check below stops once all 15 colors are
            // used, which keeps the index in range.
            trackedObject.color = BOX_COLORS[trackedObjects.size()];
            trackedObjects.add(trackedObject);

            if (trackedObjects.size() >= BOX_COLORS.length) {
                break;
            }


            // The frame's results go into resultHistory once, below, not once per box.
            for (Detector.DetectionResult r : results) {

            }
        }

        // The counter starts from 1, so frames 1 to 17 are recorded; the 18th non-empty frame
        // triggers the summary and is not recorded itself.
        if (processCount < 18) {
            if (!results.isEmpty()) {
                if (!DetectorActivity.cameraMoving) {
                    trackObjects(results);
                } else {
                    // Camera movement discards the collected frames and restarts the count from
                    // zero.
                    Toast.makeText(context, "Dont Move Camera !", Toast.LENGTH_SHORT).show();
                    resultHistory.clear();
                    processCount = 0;
                }
            }
        } else

        {

            String responseMessage = "processResults: " + responseArray.toString();
            DetectorActivity detectorActivity = (DetectorActivity) context;
            broadcastResults();
        }

    }

    /**
     * Records one frame's results as RecognizedItems in resultHistory, each keeping its full title
     * rather than the shortened box title.
     */
    private void trackObjects(List<Detector.DetectionResult> results) {

        List<RecognizedItem> result_history = new ArrayList<>();
        ArrayList<String> arrayList = new ArrayList<>();
        ArrayList<String> arrayList1 = new ArrayList<String>();
        for (Detector.DetectionResult resu1lt : results) {

            RecognizedItem recognizedItem = new RecognizedItem();
            recognizedItem.setLabel(resu1lt.getLabel());
            recognizedItem.setName(resu1lt.getTitle());
            recognizedItem.setConfidence(resu1lt.getConfidence());

            result_history.add(recognizedItem);

            if (!arrayList.contains(resu1lt.getTitle())) {
                arrayList.add(resu1lt.getTitle());
            }

            arrayList1.add(resu1lt.getTitle());

            System.out.println(arrayList.size());

        }



        resultHistory.add(result_history);

        StringBuilder stringBuilder = new StringBuilder();
        for (String uniq : arrayList) {
            System.out.println("Count"
                + " " + uniq + " " + Collections.frequency(arrayList1, uniq));
            stringBuilder.append(uniq + " " + Collections.frequency(arrayList1, uniq));
        }
    }

    /**
     * Returns the most frequent character, taking the first one in string order on a tie: "1101"
     * gives '1' and "0101" gives '0'. An empty string gives a space. Every character code must be
     * below 256 to fit the counter array.
     */
    static char mostFrequentChar(String str) {

        int[] counter = new int[256];
        int maxCount = -1;
        char maxChar = ' ';
        int len = str.length();


        for (int i = 0; i < len; i++)
            counter[str.charAt(i)]++;


        for (int i = 0; i < len; i++)
            if (maxCount < counter[str.charAt(i)]) {
                maxCount = counter[str.charAt(i)];
                maxChar = str.charAt(i);
            }

        return maxChar;
    }

    /**
     * Reduces the history to, for each name, the most common per-frame count, and lists the names
     * as "name-count" lines, leaving out those whose most common count is zero.
     */
    private void broadcastResults() {
        String s = "";


        // Gathers every name in the history into uniqueNames, which keeps names from earlier calls
        // as well.
        for (int i = 0; i < resultHistory.size(); i++) {
            for (int j = 0; j < resultHistory.get(i).size(); j++) {
                uniqueNames.add(resultHistory.get(i).get(j).getName());
            }
        }
        String setMessage = "SET: " + uniqueNames;

        // For each name, appends one count per recorded frame; because nameCounts is a field,
        // counts from an earlier call stay in front of the new ones.
        for (String name : uniqueNames) {
            for (int i = 0; i < resultHistory.size(); i++) {

                int count = 0;
                for (int j = 0; j < resultHistory.get(i).size(); j++) {
                    if (name.equals(resultHistory.get(i).get(j).getName())) {
                        count++;
                    }
                }
                if (nameCounts.containsKey(name)) {
                    s = nameCounts.get(name);

                    nameCounts.put(name, s + count);
                } else {
                    nameCounts.put(name, count + "");
                }
            }
            String apiMessage = "callApi: " + nameCounts;


        }
        StringBuilder stringBuilder = new StringBuilder();

        for (String name : uniqueNames) {
            String maxCount = mostFrequentChar(nameCounts.get(name)) + "";

            // The most frequent character is parsed as a digit, so a name missing from most frames
            // yields '0' and is skipped; e.g. "0010" is dropped while "1101" adds "name-1".
            if (Integer.parseInt(String.valueOf(mostFrequentChar(nameCounts.get(name)))) != 0) {
                String resultMessage = "Result " + name;
                stringBuilder.append(name + "-" + mostFrequentChar(nameCounts.get(name)) + "\n");
            }

        }

        // Closes the static capture session before the send check, so this happens whether or not
        // the broadcast goes out.
        CameraConnectionFragment.captureSession.close();

        // Only while dataSent is false does this send the list and clear the history and the
        // counter.
        if(!dataSent) {
            dataSent = true;
            Intent intent = new Intent("indexData");
            intent.putExtra("list", stringBuilder.toString());
            context.sendBroadcast(intent);
            resultHistory.clear();
            processCount = 0;
        }
    }

    /**
     * Drawing data for one box, rebuilt on every processed frame: frame-space location,
     * confidence, palette color and shortened title.
     */
    private static class TrackedObject {
        RectF location;
        float confidence;
        int color;
        String title;
    }
    //**********************Label Renderer**************************
    private final float textSizePx;
    private final LabelRenderer labelRenderer;
    /**
     * Set in drawTrackedObjects and read in processResults, so results are mapped with the matrix
     * from the most recent draw.
     */
    private Matrix frameToCanvasMatrix;
}
