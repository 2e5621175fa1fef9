/*
 * Runs the platform face detector on an upright frame and builds a box for each face from its eye
 * midpoint and eye distance. It returns green outlines scaled to the overlay. The first face's
 * crop is shown in the preview image, with the update run on that view's thread.
 */
package ibase.android.sunpharmashine.facedetect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds faces in a frame with the platform's FaceDetector, outlines them and shows the first
 * face's picture in the preview image.
 */
public class FaceDetectorProcessor {
    /**
     * Caps the number of faces found per frame. It sizes both the result array and the detector.
     */
    private static final int MAX_FACES = 5;
    private final ImageView previewImage;

    public FaceDetectorProcessor(Resources resources, ImageView previewImage) {
        this.previewImage = previewImage;
    }

    /** Outlines, scaled from the frame to the overlay with one scale, as the preview shows the frame. */
    List<FaceGraphic> process(Bitmap frame, int overlayWidth, int overlayHeight) {
        // The platform FaceDetector accepts only RGB_565 bitmaps, so the frame is copied into that
        // format.
        Bitmap rgb = frame.copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        // Clearing the low bit rounds the width down to an even number, as the detector requires;
        // for example, 641 becomes 640. The return value is how many entries of faces were filled.
        int found = new FaceDetector(rgb.getWidth() & ~1, rgb.getHeight(), MAX_FACES).findFaces(rgb, faces);
        List<FaceGraphic> graphics = new ArrayList<>();
        // One scale is used for both axes, and it is the smaller fit. This matches
        // CameraSourcePreview, which lays the frame out from the top left. For example, a 480x640
        // frame on a 1080x1920 overlay gives min(2.25, 3.0) = 2.25.
        float scale = Math.min(overlayWidth / (float) frame.getWidth(), overlayHeight / (float) frame.getHeight());
        for (int i = 0; i < found; i++) {
            PointF mid = new PointF();
            faces[i].getMidPoint(mid);
            float half = faces[i].eyesDistance();
            // The box extends one eye distance left, right and above the eye midpoint, and one and
            // a half eye distances below it. Eyes 40 apart centred at (100,120) give the box
            // (60,80) to (140,180).
            Rect inFrame = new Rect((int) (mid.x - half), (int) (mid.y - half), (int) (mid.x + half), (int) (mid.y + half * 1.5f));
            // Clipping to the frame keeps faces near an edge inside the bitmap before the crop
            // below.
            inFrame.intersect(0, 0, frame.getWidth(), frame.getHeight());
            if (i == 0) {
                // Only the first face is cropped. Posting runs setImageBitmap on the ImageView's
                // UI thread.
                final Bitmap face = Bitmap.createBitmap(frame, inFrame.left, inFrame.top, inFrame.width(), inFrame.height());
                previewImage.post(new Runnable() {
                    @Override
                    public void run() {
                        previewImage.setImageBitmap(face);
                    }
                });
            }
            // Each FaceGraphic constructor also overwrites the shared FaceGraphic.faceBounds.
            // After the loop, that field therefore holds the last face's overlay box.
            graphics.add(new FaceGraphic(new Rect((int) (inFrame.left * scale), (int) (inFrame.top * scale),
                    (int) (inFrame.right * scale), (int) (inFrame.bottom * scale))));
        }
        return graphics;
    }
}
