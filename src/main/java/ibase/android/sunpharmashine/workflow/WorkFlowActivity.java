/*
 * Connects to the Wearable API and registers as a message listener. If started with a "sync"
 * extra, it sends that extra on "/send_data" to ask the phone for the inbox. Replies on
 * "/start_activity" fill the list, and messages on other paths are ignored. Tapping an entry opens
 * a dialog whose buttons send a copy of the record with a new status back on "/send_data". The
 * items list and the adapter rows are kept index for index, so a tapped position leads straight to
 * its record.
 */
package ibase.android.sunpharmashine.workflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import ibase.android.sunpharmashine.R;
import ibase.android.sunpharmashine.remote.HtmlPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Watch inbox: asks the phone for the pending documents ("sync" on "/send_data"), lists those it
 * sends back on "/start_activity" and sends an approved ("S") or rejected ("R") record on
 * "/send_data".
 */
public class WorkFlowActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener, AdapterView.OnItemClickListener {
    /**
     * This one path carries both the sync request and every approve or reject decision.
     */
    private static final String SEND_PATH = "/send_data";
    private static final String INBOX_PATH = "/start_activity";
    private final Gson gson = new Gson();
    /**
     * Row i of the adapter shows items.get(i). showInbox clears and refills both together to keep
     * them aligned.
     */
    private final List<WorkFlowModel> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView status;
    private GoogleApiClient mApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow);
        status = (TextView) findViewById(R.id.text);
        adapter = new ArrayAdapter<String>(this, R.layout.list_item, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Adding connection callbacks means onConnected runs once the client connects, and that is
        // where the listener and sync request are set up.
        mApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).build();
        mApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The listener is added only after the connection exists, so replies sent before this
        // point are not received.
        Wearable.MessageApi.addListener(mApiClient, this);
        // Without a "sync" extra nothing is requested, and the activity only waits for messages.
        if (getIntent().hasExtra("sync")) {
            HtmlPlayerActivity.sendMessage(mApiClient, SEND_PATH, getIntent().getStringExtra("sync"));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // The path comparison ignores case.
        if (!messageEvent.getPath().equalsIgnoreCase(INBOX_PATH)) {
            return;
        }
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        final String payload = new String(messageEvent.getData());
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise. Either way, the adapter and views are only touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInbox(payload);
            }
        });
    }

    /** The phone sends the inbox as a JSON array of records, or a plain notice ("no data"). */
    void showInbox(String payload) {
        items.clear();
        adapter.clear();
        // Any payload whose trimmed text starts with "[" is parsed as records. Anything else, such
        // as "no data", becomes the status text above an empty list.
        if (payload.trim().startsWith("[")) {
            // Gson maps each JSON object to a WorkFlowModel. Text that starts with "[" but is not
            // valid JSON makes fromJson throw.
            items.addAll(Arrays.asList(gson.fromJson(payload, WorkFlowModel[].class)));
            for (WorkFlowModel item : items) {
                // Each row shows two lines: the record's cONTEXT1, then its cREATEDATE.
                adapter.add(item.cONTEXT1 + "\n" + item.cREATEDATE);
            }
            // For example, three records show "3 pending" and an empty array shows "0 pending".
            status.setText(items.size() + " pending");
        } else {
            status.setText(payload);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly. This holds because rows were added to the adapter
        // in the same order as items.
        final WorkFlowModel item = items.get(position);
        new AlertDialog.Builder(this).setTitle(item.cONTEXT1).setMessage(item.cONTEXT2)
                .setPositiveButton("Approve", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Approval is encoded as status "S" and rejection as "R". The record goes
                        // back as JSON, and the list is not changed here.
                        HtmlPlayerActivity.sendMessage(mApiClient, SEND_PATH, gson.toJson(withStatus(item, "S")));
                    }
                })
                .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HtmlPlayerActivity.sendMessage(mApiClient, SEND_PATH, gson.toJson(withStatus(item, "R")));
                    }
                }).show();
    }

    /**
     * Copies every field into a new model, with the given status as the tenth constructor
     * argument. The record held in items is left unchanged.
     */
    static WorkFlowModel withStatus(WorkFlowModel m, String status) {
        return new WorkFlowModel(m.sIGNFOR, m.cONTEXT1, m.cONTEXT2, m.cONTEXT3, m.cREATEDATE, m.rOLECODESIGN, m.rEFSER,
                m.rEFID, m.lINENO, status, m.oBJNAME, m.uSERINPUT, m.wRKFLWOPT, m.uPDATE_FLAG, m.SIGNREMARKS);
    }
}
