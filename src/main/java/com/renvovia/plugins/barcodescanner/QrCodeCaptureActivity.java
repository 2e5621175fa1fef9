/*
 * Activity that launches a QR-code-only scan through the ZXing IntentIntegrator as soon as it is
 * created, and hands the scanned text back to whoever started it. onCreate shows its layout and
 * starts the scanner. The scanner's answer comes back through onActivityResult, which sets result
 * code 1023 with the text in the "result" extra and then closes the activity.
 */
package com.renvovia.plugins.barcodescanner;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ibase.android.sunpharmashine.R;

public class QrCodeCaptureActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A null result (not a scanner reply) or null contents, as from a cancelled scan, leaves
        // this activity open with no result set.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null)
        {
            if(result.getContents() != null)
            {
                Intent respIntent = new Intent();
                respIntent.putExtra("result", result.getContents());
                // Callers must test for 1023 rather than RESULT_OK to recognise a successful scan.
                setResult(1023, respIntent);
                this.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qr_code_view);

        // 1. create a object of IntentIntegrator
        IntentIntegrator integrator = new IntentIntegrator(this);

        // 2. set desired barcode formats
       integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);

        // 3. set prompt message
        integrator.setPrompt("Scan");

        // 4. set true or false to enable/disable beep on scan success or failure
        integrator.setBeepEnabled(true);

        // 5. set camera ID
        integrator.setCameraId(0);

        integrator.setBarcodeImageEnabled(false);

        // 6. Initiate the scanner
        integrator.initiateScan();

    }

}
