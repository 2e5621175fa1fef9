/*
 * Runs a document scan and uploads the result. onCreate reads upload settings from the launching
 * intent, then opens ScanActivity at once if camera and storage permission are already held;
 * otherwise it asks for them and opens the scanner from the permission callback. The scanner's
 * result Uri is decoded into a bitmap and the source is deleted. The page is then shown, written
 * as a JPEG under the public Pictures folder and posted by UploadTask as a multipart form built
 * from the intent values. The activity finishes when the scanner is cancelled, the save fails or
 * the upload ends, whatever the server answered.
 */
package com.valvotix.visioncomponent.Document_Sacanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valvotix.location.LayoutIds;
import com.valvotix.location.ViewIds;
import com.valvotix.visioncomponent.MultipartUploader;
import com.scanlibrary.ScanActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DocumentSacannerActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {


    private Button scanButton;
    private Button cameraButton;
    private Button mediaButton;
    private ImageView scannedImage;
    public ProgressDialog progressDialog;
    /**
     * Name of the last saved JPEG, set by saveBitmap before the upload starts and sent as the
     * filename form field.
     */
    private String savedFileName;

    /**
     * Each upper-case field holds an intent extra key, and the field after it holds the value
     * loadIntentExtras reads under that key; a missing extra replaces the empty default with null.
     */
    String PASSWORD = "PASSWORD";
    String password = "";

    String SERVER_URL = "SERVER_URL";
    String serverUrl = "";

    String USER_ID = "USER_ID";
    String userId = "";

    String REF_SER = "REF_SER";
    String referenceServer = "";

    String OBJ_NAME = "OBJ_NAME";
    String objectName = "";

    String REF_ID = "REF_ID";
    String referenceId = "";

    String USER_INFO = "USER_INFO";
    String userInfo = "";

    String DOC_TYPE_ATTACH = "DOC_TYPE_ATTACH";
    String documentType = "";

    String HEADER_COOKIE = "HEADER_COOKIE";
    String headerCookie = "";

    /**
     * Returns true if both the camera and the storage permission are already granted.
     */
    private boolean checkPermissions() {
        // The scanner needs the camera to capture and storage to save, so both are needed to
        // start it straight from onCreate.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies the launch intent's extras into the value fields; it must run before UploadTask,
     * which reads serverUrl, headerCookie and the form values from them.
     */
    private void loadIntentExtras() {

        if (getIntent() != null) {
            password = getIntent().getStringExtra(PASSWORD);

            serverUrl = getIntent().getStringExtra(SERVER_URL);

            userId = getIntent().getStringExtra(USER_ID);

            referenceServer = getIntent().getStringExtra(REF_SER);

            objectName = getIntent().getStringExtra(OBJ_NAME);

            referenceId = getIntent().getStringExtra(REF_ID);

            userInfo = getIntent().getStringExtra(USER_INFO);

            documentType = getIntent().getStringExtra(DOC_TYPE_ATTACH);

            headerCookie = getIntent().getStringExtra(HEADER_COOKIE);
        }
    }

    /**
     * The scan button uses the no-argument ScanClickListener, so it passes selectContent 0, while
     * the camera and media buttons pass 4 and 5.
     */
    private void bindViews() {

        scanButton = (Button) findViewById(ViewIds.scanButton);
        scanButton.setOnClickListener(new ScanClickListener());

        cameraButton = (Button) findViewById(ViewIds.cameraButton);
        cameraButton.setOnClickListener(new ScanClickListener(4));

        mediaButton = (Button) findViewById(ViewIds.mediaButton);
        mediaButton.setOnClickListener(new ScanClickListener(5));

        scannedImage = (ImageView) findViewById(ViewIds.scannedImage);
    }

    /**
     * method for requesting the run time permissions
     */
    private void requestPermissions() {
        // Request code 200 is the one onRequestPermissionsResult checks before opening the
        // scanner.
        ActivityCompat.requestPermissions(this, new String[]{
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
    }

    /**
     * Request code 99 routes the scanner's result to onActivityResult.
     */
    protected void startScanner(int value) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("selectContent", value);
        startActivityForResult(intent, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled or failed scan, closes this activity, so backing
        // out of the scanner also leaves this screen.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getExtras().getParcelable("scannedResult");
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // The scanner's copy is deleted once it is decoded into memory; the bitmap is then
                // shown and saved, and saving starts the upload.
                getContentResolver().delete(uri, null, null);
                scannedImage.setImageBitmap(bitmap);
                saveBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();


            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.document_scanner_activity);
        bindViews();
        loadIntentExtras();
        // Created once here and reused by UploadTask, which shows it before the upload and
        // dismisses it afterwards.
        progressDialog = new ProgressDialog(DocumentSacannerActivity.this);

        // Selection value 4 matches what the camera button passes, so with both permissions held
        // the scanner opens without waiting for a tap.
        if (checkPermissions()) {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("selectContent", 4);
            startActivityForResult(intent, 99);
        } else {
            requestPermissions();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                // The result array follows the order given to requestPermissions, camera first and
                // storage second; both must be granted to launch the scanner with value 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ScanActivity.class);
                    intent.putExtra("selectContent", 4);
                    startActivityForResult(intent, 99);
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                    // After a denial the explanation dialog only appears while the camera
                    // permission is still missing; its OK button asks again, and Cancel leaves the
                    // screen open with its buttons.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            showDialog("You need to allow access permissions", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions();
                                    }
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveBitmap(Bitmap bitmap) {

        // Images go to a saved_images folder inside the shared Pictures directory; mkdirs creates
        // it when absent.
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(root + "/saved_images");
        myDir.mkdirs();

        // Names use whole seconds since the epoch, for example cropping-123.jpg, so two saves
        // within the same second share a name and the earlier file is deleted first.
        String fname = "cropping-" + Long.valueOf((System.currentTimeMillis() / 1000)).toString() + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();

        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            savedFileName = file.getName();
            // Keeps everything from the last dot, dot included, so cropping-123.jpg gives .jpg for
            // the filetype form field.
            fileExtension = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
            // The upload runs off the main thread with the absolute path as its only argument;
            // savedFileName and fileExtension must be set before this call because the task reads
            // them.
            new UploadTask().execute(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was saved to upload, so the user is told and the scanner closes.
            Toast.makeText(getApplicationContext(), "Could not save the scanned page", Toast.LENGTH_SHORT).show();
            finish();
        }
        // The media scanner is told about the new file so it can be indexed; the callback only
        // logs the path and the Uri it got.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            MediaScannerConnection.scanFile(this,
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
    }

    String fileExtension;

    /**
     * Posts the saved file and form fields in the background, then dismisses the progress dialog
     * and finishes the activity whatever reply came back.
     */
    private class UploadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            try {

                // Each addFormField call adds one named part before the file part, and the value
                // from upload becomes the task's result; an IOException at any step leaves it
                // null, and onPostExecute still closes the screen.
                MultipartUploader uploadClient = new MultipartUploader(serverUrl, headerCookie);
                uploadClient.addFormField("OBJ_NAME", objectName);
                uploadClient.addFormField("REF_SER", referenceServer);
                uploadClient.addFormField("REF_ID", referenceId);
                uploadClient.addFormField("IMG_EXIST", "true");
                uploadClient.addFormField("DOC_TYPE_ATTACH", documentType);
                uploadClient.addFormField("CAPTURE_IMAGE", "false");
                uploadClient.addFormField("USER_ID", userId);
                uploadClient.addFormField("filename", savedFileName);
                uploadClient.addFormField("filetype", fileExtension);
                uploadClient.addFilePart("file", new File(strings[0]));
                response = uploadClient.upload();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Uploading...");
            // Dismissing first keeps a single dialog on screen if it was already showing before
            // the message is shown again.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            finish();
        }
    }


    private void showDialog(String msg, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Forwards its stored preference to startScanner as the selectContent value; the no-argument
     * constructor leaves it at 0.
     */
    private class ScanClickListener implements View.OnClickListener {

        private int preference;

        public ScanClickListener(int preference) {
            this.preference = preference;
        }

        public ScanClickListener() {
        }

        @Override
        public void onClick(View v) {
            startScanner(this.preference);
        }
    }

}
