/*
 * Reads the model records passed in the "objectArray" extra into a list, then places one model for
 * each tap on a detected AR plane, cycling through that list, and saves a snapshot of the scene
 * when the capture button is pressed. The placement counter persists across taps, so each new tap
 * picks the next record. Capture writes a PNG into the app's files directory, returns its absolute
 * path with RESULT_OK, and finishes the activity whether or not the write succeeded.
 */
package ibase.android.sunpharmashine.arcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

import com.google.ar.core.Anchor;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.ar.sceneform.ux.TransformableNode;

import ibase.android.sunpharmashine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places the web app's models in the camera scene: "objectArray" holds one record per model
 * ("fileName", "id", "objectArray", "pageKey", "type" and "source", the model file under the app's
 * data directory), and each tap on a found plane places the next one. Capture saves the scene as a
 * PNG and returns its path as "filePath".
 */
public class SceneformActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate. If the extra cannot be parsed as an array, the list stays empty. If
     * a later entry is not an object, the records read before it are kept.
     */
    private final ArrayList<ArObject> objects = new ArrayList<>();
    private ArFragment arFragment;
    /**
     * Counts the taps that reached the loading step. It is taken modulo the list size to pick the
     * next model, so placement wraps: with three models, the fourth tap places the first model
     * again.
     */
    private int placed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sceneform);
        arFragment = (ArFragment) getSupportFragmentManager().findFragmentById(R.id.ux_fragment);
        try {
            JSONArray records = new JSONArray(getIntent().getStringExtra("objectArray"));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                objects.add(new ArObject(record.optString("fileName"), record.optString("id"), record.optJSONArray("objectArray"),
                        record.optString("pageKey"), record.optString("type"), record.optString("source")));
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
        // Every tap anchors at the hit point and asks place for the next model. The listener is
        // set even when no records were parsed, and place handles that case.
        arFragment.setOnTapArPlaneListener((hitResult, plane, motionEvent) -> place(hitResult.createAnchor()));
        findViewById(R.id.btn_capture).setOnClickListener(v -> capture());
    }

    /** Places the models in turn, each at one tenth of its size. */
    private void place(Anchor anchor) {
        // With no records there is nothing to place, and the modulo below would divide by zero.
        if (objects.isEmpty()) {
            return;
        }
        // The counter is read and then advanced. With two models, taps one, two and three use
        // indexes 0, 1 and 0.
        ArObject object = objects.get(placed++ % objects.size());
        // Loading is asynchronous. The path is the record's source appended directly to the parent
        // of the files directory, so the source must begin with "/" to land under the app's data
        // directory.
        ModelRenderable.builder()
                .setSource(this, Uri.fromFile(new File(getFilesDir().getParent() + object.getSource())))
                .build()
                .thenAccept(renderable -> {
                    AnchorNode anchorNode = new AnchorNode(anchor);
                    TransformableNode node = new TransformableNode(arFragment.getTransformationSystem());
                    // Every model starts at one tenth of its authored size. The TransformableNode
                    // still lets the user scale it from there.
                    node.setLocalScale(new Vector3(0.1f, 0.1f, 0.1f));
                    node.setRenderable(renderable);
                    node.setParent(anchorNode);
                    // The node joins the scene only once the renderable has loaded. If loading
                    // fails, the tap's anchor is never attached to the scene.
                    arFragment.getArSceneView().getScene().addChild(anchorNode);
                })
                .exceptionally(throwable -> {
                    // A failed load has already advanced the counter, so the next tap moves on to
                    // the next model rather than retrying this one.
                    Toast.makeText(this, "Unable to load " + object.getFileName(), Toast.LENGTH_LONG).show();
                    return null;
                });
    }

    private void capture() {
        View scene = arFragment.getArSceneView();
        // The bitmap takes the scene view's current size. The view must already be laid out,
        // because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(scene.getWidth(), scene.getHeight(), Bitmap.Config.ARGB_8888);
        scene.draw(new Canvas(bitmap));
        // The millisecond timestamp in the name keeps repeated captures from overwriting one
        // another.
        File file = new File(getFilesDir(), "ar_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The result is set only after compression has written to the stream without an
            // IOException.
            setResult(RESULT_OK, new Intent().putExtra("filePath", file.getAbsolutePath()));
        } catch (IOException e) {
            Toast.makeText(this, "Unable to save the picture", Toast.LENGTH_LONG).show();
        }
        // The activity finishes even after a failed save. In that case no result was set, so the
        // caller receives the default cancelled result.
        finish();
    }
}
