/*
 * Uploads the regular files waiting in a sync folder on external storage, one at a time, and
 * deletes each file once its request succeeds. onCreate scans the folder into the pendingFiles
 * queue and sends the head. Each success callback dequeues and deletes that file, then sends the
 * next, so only one request is in flight at a time. A failure stops the service and leaves the
 * unsent files in the folder for the next scan.
 */
package ibase.android.sunpharmashine.autoSyncing;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valvotix.prefs.AppPreferences;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class AutoSyncService extends Service {

    private AsyncHttpClient client;
    public static String TAG="AutoSyncService";

    /**
     * One queued file. compareTo orders items by date, oldest first, and treats an item with a
     * null date as equal to any other.
     */
    class SyncItem implements Comparable<SyncItem>{
        String fileName;
        Date date;
        File file;

        public SyncItem(String filename,Date date,File file,boolean isData){
            this.fileName=filename;
            this.date=date;
            this.file=file;
        }

        public Date getDate() {
            return date;
        }

        public String getFileName(){
            return fileName;
        }

        public File getFile(){
            return file;
        }
        @Override
        public int compareTo(SyncItem syncItem) {
            if(getDate()==null || syncItem.getDate()==null){
                return 0;
            }
            else {
                return getDate().compareTo(syncItem.getDate());
            }
        }
    }
    /**
     * Queue of files still to send, with the head at index 0. Only loadSyncFiles builds it, and it
     * stays null if the folder is missing or empty.
     */
    ArrayList<SyncItem> pendingFiles;

    /**
     * Sends the head without removing it. The success callback dequeues the head and calls back
     * here, so an empty queue ends the chain.
     */
    private void syncNext() {
        if(pendingFiles.size()==0){
            return;
        }
        // Names are matched on their last three characters, ignoring case, so report.TXT takes the
        // text branch.
        SyncItem item=pendingFiles.get(0);
        // Text files are sent as data, other files are uploaded as a "file" parameter
        if(item.getFileName().substring(item.getFileName().length()-3).equalsIgnoreCase("txt")){
                // Each line gets a trailing newline, so lines a and b become "a\nb\n". If reading
                // fails, whatever was already read is still sent.
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(item.file));
                    String line;

                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                } catch (Exception e) {
                }
                syncronizeData(String.valueOf(text));
        }else{
            try {
                RequestParams params = new RequestParams();
                params.put("file", item.getFile());
                syncronizeData(null, params);
            } catch (Exception e) {
            }
        }
    }

    public AutoSyncService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Scanning here rather than in onStartCommand means that start requests to a running instance
     * do not rescan or resend.
     */
    @Override
    public void onCreate() {
        client = new AsyncHttpClient();

        loadSyncFiles();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, which reruns onCreate
     * and its scan.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }

    private void syncronizeData(String fileName, RequestParams params) {

        // A new client is made for each POST, separate from the field client used for GETs.
        AsyncHttpClient client = new AsyncHttpClient();
        // The upload address is a setting, "autoSyncUrl", that defaults to the server's.
        String url=new AppPreferences(this).getString("autoSyncUrl");
        if(url==null){
            url="https://example.com/user";
        }

        client.post(url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseMsg = "onSuccess Response: "+new String(responseBody);
                // Only success removes the head, and the sent file is deleted from disk.
                pendingFiles.remove(0).getFile().delete();
                syncNext();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On failure the head stays in the folder and the service stops; the next start
                // loads and sends it again.
                stopSelf();
            }
        });
    }

    /**
     * Passes the text to a GET on the shared client. As in the POST overload, it dequeues on
     * success and stops the service on failure.
     */
    private void syncronizeData(String json) {
        client.get(json, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseMsg = "onSuccess Response: " + new String(responseBody);
                pendingFiles.remove(0).getFile().delete();
                syncNext();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                stopSelf();
            }

            @Override
            public void onRetry(int progress) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    public void loadSyncFiles() {
        File pathfiles;//file path
        pathfiles = new File(Environment.getExternalStorageDirectory()+"/sync");

        if(!pathfiles.exists())
            return;

        File[] listfile = pathfiles.listFiles();

        if(listfile == null || listfile.length==0){
            return;
        }
        try {
            pendingFiles = new ArrayList<SyncItem>();
            for (int i = 0; i < listfile.length; i++) {
                if(listfile[i].isFile()) {
                    // Every item is stamped with the load time, so the queue follows the order
                    // listFiles returns, which the platform does not guarantee.
                    Date date = new Date();
                    SyncItem syncItem=new SyncItem(listfile[i].getName(),date,listfile[i],false);

                    pendingFiles.add(syncItem); //queue the file for syncing
                }
            }
        }catch (Exception e){
        }
        if(pendingFiles.size()>0)
            syncNext();
    }
}
