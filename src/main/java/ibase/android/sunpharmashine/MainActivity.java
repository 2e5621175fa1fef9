/*
 * Launcher screen with two buttons that each open another screen. Tapping the "ble_remote" button
 * starts RemoteMainActivity. Tapping "workflow" starts WorkFlowActivity with a "sync" extra. Both
 * buttons share this activity's onClick, which picks the target screen by view id.
 */
package ibase.android.sunpharmashine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ibase.android.sunpharmashine.remote.RemoteMainActivity;
import ibase.android.sunpharmashine.workflow.WorkFlowActivity;

public class MainActivity extends Activity implements View.OnClickListener {

    private TextView mTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Button workflow = (Button) findViewById(R.id.workflow);
        Button bleremote = (Button) findViewById(R.id.ble_remote);
        // One listener serves both buttons, so onClick must handle each id.
        workflow.setOnClickListener(this);
        bleremote.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ble_remote:
                intent = new Intent(MainActivity.this, RemoteMainActivity.class);
                startActivity(intent);
                break;
            case R.id.workflow:
                intent = new Intent(MainActivity.this, WorkFlowActivity.class);
                // Only the workflow launch carries the extra; the key and the value are both
                // "sync".
                intent.putExtra("sync", "sync");
                startActivity(intent);
                break;

        }
    }


}
