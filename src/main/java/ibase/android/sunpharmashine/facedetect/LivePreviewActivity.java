/*
 * Runs a camera preview whose frames pass through a FrameProcessor set up for face detection, with
 * results drawn on a GraphicOverlay. onCreate wires the model spinner, the front/back toggle and
 * the overlay's touch listener. It then starts the preview if the camera permission is held, or
 * requests the permission otherwise. Selecting a model or flipping the camera stops the preview
 * and restarts it with the processor reconfigured, and onResume and onPause start and stop it
 * along with the activity. Tapping the preview image reads a saved widget list, picks the nearest
 * item and shows its action buttons, which open BaseE12 with that button's stored value.
 */
package ibase.android.sunpharmashine.facedetect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.annotation.KeepName;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibase.android.sunpharmashine.AppWidget.WidgetItem;
import ibase.android.sunpharmashine.BaseE12;
import ibase.android.sunpharmashine.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import timber.log.Timber;

/** Live camera preview with face detection and widget actions. */
@KeepName
public final class LivePreviewActivity extends AppCompatActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

  private static final String TAG = "LivePreviewActivity";

  private CameraSourcePreview preview;
  private GraphicOverlay overlay;
  private ImageView previewImage;
  private ImageView previewImageSecond;

  /**
   * Created once by createProcessor and reused; set to null if the preview fails to start, after
   * which startCameraPreview does nothing until createProcessor runs again.
   */
  private FrameProcessor imageProcessor = null;

  /**
   * Last spinner choice; used to rebuild the processor after the permission result arrives.
   */
  private String selectedModel = "Face Contour";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_live_preview);

    if(getSupportActionBar() != null) { getSupportActionBar().setTitle("Face Detect"); }
    preview = findViewById(R.id.firePreview);
    overlay = findViewById(R.id.fireFaceOverlay);
    previewImage = findViewById(R.id.preview_image);
    previewImageSecond = findViewById(R.id.preview_image1);

    previewImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showWidgetActions();
      }
    });

    // Each touch on the overlay is checked against the face bounds in onTouch.
    overlay.setOnTouchListener(this);

    // Only the "Face Detection" entry changes anything in createProcessor; the other entries keep
    // whichever inner processor was set before.
    Spinner spinner = findViewById(R.id.spinner);
    List<String> options = new ArrayList<>();
    options.add("Face Detection");

    options.add("Face Contour");

    options.add("AutoML Vision Edge");
    options.add("Object Detection");
    options.add("Text Detection");

    options.add("Barcode Detection");
    options.add("Label Detection");

    options.add("Classification (quantized)");
    options.add("Classification (float)");
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(dataAdapter);
    spinner.setOnItemSelectedListener(this);

    ToggleButton facingSwitch = findViewById(R.id.facingSwitch);
    facingSwitch.setOnCheckedChangeListener(this);

    // With a single camera there is nothing to switch to, so the facing toggle is hidden.
    if (Camera.getNumberOfCameras() == 1) {
      facingSwitch.setVisibility(View.GONE);
    }

    // Starts with face detection on the back camera when the permission is already held; otherwise
    // nothing starts until the permission result and a later startCameraPreview call.
    if (allPermissionsGranted()) {
      createProcessor("Face Detection");
      imageProcessor.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
      startCameraPreview();
    } else {
      requestPermissions();
    }
  }

  /**
   * Reuses a single FrameProcessor and swaps its inner processor. If building the face detector
   * throws, a toast is shown and the previous inner processor stays in place.
   */
  private void createProcessor(String selectedModel) {
    if (imageProcessor == null) {
      imageProcessor = new FrameProcessor(this, overlay);
    }
    try {
      switch (selectedModel) {
        case "Face Detection":
          Log.i(TAG, "Using Face Detector Processor");
          imageProcessor.setProcessor(new FaceDetectorProcessor(getResources(),previewImage));
          break;
        default:
      }
    } catch (Exception e) {
      Toast.makeText(
              getApplicationContext(),
              "Can not create image processor: " + e.getMessage(),
              Toast.LENGTH_LONG)
          .show();
      return;
    }
  }

  /**
   * True only if every permission from getRequiredPermissions is granted; an empty list counts as
   * all granted.
   */
  private boolean allPermissionsGranted() {
    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(this, permission)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Lists only the camera permission; an exception yields an empty array, which
   * allPermissionsGranted treats as fully granted.
   */
  private String[] getRequiredPermissions() {
    try {
      String[] ps = new String[]{Manifest.permission.CAMERA};

      if (ps != null && ps.length > 0) {
        return ps;
      } else {
        return new String[0];
      }
    } catch (Exception e) {
      return new String[0];
    }
  }

  /**
   * Requests only the missing permissions, under request code 1; nothing is requested when all of
   * them are held.
   */
  private void requestPermissions() {
    List<String> allNeededPermissions = new ArrayList<>();
      String[] permissions = getRequiredPermissions();
    for (String permission : permissions) {
      if (!isPermissionGranted(this, permission)) {
        allNeededPermissions.add(permission);
      }
    }
    if (!allNeededPermissions.isEmpty()) {
      ActivityCompat.requestPermissions(this, allNeededPermissions.toArray(new String[0]), 1);
    }
  }

  /**
   * Builds the processor for the last selected model only if every permission is now granted; it
   * does not start the preview itself.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.i(TAG, "Permission granted!");
    if (allPermissionsGranted()) {
      createProcessor(selectedModel);
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private static boolean isPermissionGranted(Context context, String permission) {
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Permission granted: " + permission);
      return true;
    }
    Log.i(TAG, "Permission NOT granted: " + permission);
    return false;
  }

  /**
   * Reads a JSON list of WidgetItem from the "widgetlist" key of the "widgetdata" preferences. It
   * sorts the list by distance, then timestamp, and fills the action panel from the first, nearest
   * item.
   */
  private void showWidgetActions(){
    Timber.i(":StoringLocation");
    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("widgetdata", Context.MODE_PRIVATE);
    Gson gson = new Gson();
    String response = sharedPreferences.getString("widgetlist", "");

    Timber.i(": Response%s", response);

    if(!"".equalsIgnoreCase(response)) {
      Timber.i("Inside response: ");
      List<WidgetItem> widgetItemList = gson.fromJson(response,
              new TypeToken<List<WidgetItem>>() {}.getType());
      if(widgetItemList != null && widgetItemList.size() > 0){
        Timber.i("List Size: %s", widgetItemList.size());
        // Orders by ascending distance, with ties broken by the earlier timestamp; e.g. items at
        // 0.2 and 0.5 put 0.2 first. A null distance throws here, as does a null timestamp when
        // two distances tie.
        Collections.sort(widgetItemList, new Comparator<WidgetItem>() {
          @Override
          public int compare(WidgetItem n1, WidgetItem n2) {
            Double distance1 = n1.getDistance();
            Double distance2 = n2.getDistance();
            Long timestamp1 = n1.getTimestamp();
            Long timestamp2 = n2.getTimestamp();
            return distance1.compareTo(distance2) < 0
                    ? -1
                    : distance1.compareTo(distance2) > 0
                    ? 1
                    : timestamp1.compareTo(timestamp2) < 0
                    ? -1
                    : timestamp1.compareTo(timestamp2) > 0
                    ? 1
                    : 0;
          }
        });

        String btn1=null,btn2 = null,customername=null;
        // The buttons map keeps insertion order, so key 0 and key 1 are the first and second
        // actions. Labels are read only when the item reports exactly two buttons; otherwise btn1
        // and btn2 stay null.
        final LinkedHashMap<String, String> buttons = widgetItemList.get(0).getButtons();
        if(!buttons.isEmpty()){
          if(widgetItemList.get(0).getButtonCount() == 2) {
            btn1 = buttons.keySet().toArray()[0].toString();
            btn2 = buttons.keySet().toArray()[1].toString();
          }
          customername =widgetItemList.get(0).getTitle();
          findViewById(R.id.lay_actions).setVisibility(View.VISIBLE);

          Button btn_edetailing = (Button) findViewById(R.id.btn_edetailing);
          btn_edetailing.setText(btn1);
          Button btn_order = (Button) findViewById(R.id.btn_order);
          btn_order.setText(btn2);
          // The order button needs a second button's action.
          btn_order.setVisibility(buttons.size() > 1 ? View.VISIBLE : View.GONE);
          TextView textView = (TextView) findViewById(R.id.tv_action_person_name);
          textView.setText(customername);

          // Copies the bitmap shown in the preview image into the second image view.
          previewImageSecond.setImageBitmap(getImageBitmap(previewImage)); // Image setting

          btn_edetailing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent openBaseActivity = new Intent(Intent.ACTION_VIEW, null, getApplicationContext(), BaseE12.class);
              // With FLAG_ACTIVITY_CLEAR_TOP, an existing BaseE12 in the task is brought forward
              // and the activities above it are removed. This activity then finishes.
              openBaseActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              // Passes the value stored under the first button key.
              openBaseActivity.putExtra("Widget_button_click",buttons.get(buttons.keySet().toArray()[0].toString()));

              openBaseActivity.putExtra("fromWidget", "yes");
              if (widgetItemList.get(0).getDistance() * 1000 <= 100) {
                openBaseActivity.putExtra("arrival_time", "");
              }else{
                openBaseActivity.putExtra("arrival_time", "");
              }
              startActivity(openBaseActivity);
              finish();

            }
          });

          btn_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent openBaseActivity = new Intent(Intent.ACTION_VIEW, null, getApplicationContext(), BaseE12.class);
              openBaseActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              // Uses the second key, which exists because this button is visible only when the map
              // holds more than one entry.
              openBaseActivity.putExtra("Widget_button_click",buttons.get(buttons.keySet().toArray()[1].toString()));

              openBaseActivity.putExtra("fromWidget", "yes");
              if (widgetItemList.get(0).getDistance() * 1000 <= 100) {
                openBaseActivity.putExtra("arrival_time", "");
              }else{
                openBaseActivity.putExtra("arrival_time", "");
              }
              startActivity(openBaseActivity);
              finish();
            }
          });
        }else{
          btn1 = null; btn2 = null; customername = null;
        }
        Timber.d(btn1+" "+btn2+" "+customername);
      }

    }
    else{
      // Shown only when nothing is stored; a stored but empty list changes nothing on screen.
      Toast.makeText(this,"No action data found",Toast.LENGTH_SHORT).show();
    }

  }

  private Bitmap getImageBitmap(ImageView mImageView) {
    // Expects the ImageView to hold a BitmapDrawable; any other drawable type fails the cast.
    return ((BitmapDrawable)mImageView.getDrawable()).getBitmap();
  }

  /**
   * Stops the preview before rebuilding the processor, then restarts it; without the permission it
   * asks for it again instead.
   */
  @Override
  public synchronized void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // An item was selected. You can retrieve the selected item using
    // parent.getItemAtPosition(pos)
    selectedModel = parent.getItemAtPosition(pos).toString();
    preview.stop();
    if (allPermissionsGranted()) {
      createProcessor(selectedModel);
      startCameraPreview();
    } else {
      requestPermissions();
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Do nothing.
  }

  /**
   * Checked means the front camera; the facing is set on the processor before the preview
   * restarts, so the restart opens the chosen camera.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (imageProcessor != null) {
      if (isChecked) {
        imageProcessor.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
      } else {
        imageProcessor.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
      }
    }
    preview.stop();
    startCameraPreview();
  }

  /**
   * Does nothing while the processor is null. An IOException on start releases the processor and
   * clears it, so later starts are skipped until createProcessor makes a new one.
   */
  private void startCameraPreview() {
    if (imageProcessor != null) {
      try {
        preview.start(imageProcessor, overlay);
      } catch (IOException e) {
        imageProcessor.release();
        imageProcessor = null;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    startCameraPreview();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The preview is stopped whenever the activity leaves the foreground; onResume starts it
    // again.
    preview.stop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the processor's resources when the activity is destroyed; the preview itself was
    // already stopped in onPause.
    if (imageProcessor != null) {
      imageProcessor.release();
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouch(View view, MotionEvent event) {

    final int action = event.getActionMasked();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        if(FaceGraphic.faceBounds.contains((int)event.getX(), (int)event.getY())) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(LivePreviewActivity.this, "touch on face", Toast.LENGTH_SHORT).show();
            }
          });
        }
        break;
      case MotionEvent.ACTION_MOVE:
        break;
      case MotionEvent.ACTION_UP:
        break;
    }
    return false;
  }
}
