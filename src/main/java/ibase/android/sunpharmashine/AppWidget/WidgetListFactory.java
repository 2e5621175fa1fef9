/*
 * Feeds rows to a collection app widget from a JSON list kept in the "widgetdata"
 * SharedPreferences under "widgetlist". onCreate and onDataSetChanged both parse that JSON into
 * WidgetItem objects in the shared items field; onDataSetChanged also sorts them by distance, then
 * timestamp, drops those beyond the configured distance, and adds a single no-record placeholder
 * when items is still null. getCount and getViewAt then read items: each row gets its title,
 * distance, a 120x120 image decoded from Base64, start and end times, and up to five buttons whose
 * fill-in intents carry the button id, a widget marker and an arrival time read from
 * AppPreferences.
 */
package ibase.android.sunpharmashine.AppWidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Binder;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valvotix.prefs.AppPreferences;

import timber.log.Timber;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibase.android.sunpharmashine.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    public static final String TAG = WidgetListFactory.class.getSimpleName();
    private Context context;
    /**
     * Shared between the lifecycle methods and the row methods; null until a parse gives a list,
     * then the parsed list, the filtered list or a one-item placeholder list.
     */
    private List<WidgetItem> items;
    /**
     * Reassigned to a fresh RemoteViews for every row, so it only holds the row built last.
     */
    private RemoteViews views;
    Gson gson;
    /**
     * Raw JSON from the last onDataSetChanged; onCreate reads into a local of the same name
     * instead.
     */
    String json;
    SharedPreferences preferences;
    /**
     * Source of the stored geofence start time sent as arrival_time and of the defaultDistance
     * filter radius.
     */
    AppPreferences settings;

    /**
     * Only keeps the context and opens preferences; items stays null until onCreate reads the
     * stored list.
     */
    public WidgetListFactory(Context context, Intent intent){
        this.context = context;
        settings = new AppPreferences(context);
    }

    /**
     * Turns a Base64 string into a 120x120 bitmap for the row's image. If decoding throws, b stays
     * the empty array, BitmapFactory returns null for it, and scaleBitmap passes the null on, so
     * the row gets a null bitmap instead of an exception.
     */
    public Bitmap decodeImage(String data) {
        byte[] b = new byte[0];
        try {
            b = Base64.decode(data.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
        // Stretches to exactly 120 by 120 pixels without keeping the aspect ratio, and recycles
        // the decoded bitmap unless it was already that size.
        Bitmap scaledBitmap =  scaleBitmap(bmp, 120, 120);
        return scaledBitmap;
    }

    @Override
    public int getCount() {
        // Zero before any parse, so the host asks for no rows; the placeholder list counts as one
        // row.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int i) {
        // The position is the id.
        return i;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row, placeholder included, inflates the same layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        String s = "getViewAt: " + position;
        // A position of -1 or a list not yet loaded gives no row.
        if (position == -1||items==null) {
            return null;
        }

        // Each row gets its own RemoteViews, so nothing of the previous row shows in it.
        views = new RemoteViews(context.getPackageName(),R.layout.collection_widget_list_item);

        // A lone item with hasRecord false, as the onDataSetChanged placeholder is, becomes a
        // message row with the item layout hidden; in a longer list such an item is drawn like any
        // other.
        if(items.size()==1){
            if(!items.get(position).hasRecord()){
                views.setTextViewText(R.id.widgetItemTaskNameLabel, "No Record Found");
                views.setViewVisibility(R.id.widgetItemLayout, View.GONE);
                return views;
            }
        }

        // The item layout shows for every real item; only the placeholder hides it.
        views.setViewVisibility(R.id.widgetItemLayout, View.VISIBLE);
        // Positions past the end of the list are logged and give no row.
        if (position >= items.size()) {
            Timber.d("position : " + position + " listDataModelArrayList.size() : " + items.size());
            return null;
        }
        String taskName = items.get(position).getTitle();
        String startTime = items.get(position).getStartTime();
        String endTime = items.get(position).getEndTime();

        views.setTextViewText(R.id.widgetItemTaskNameLabel, taskName);
        // The distance prints as Java formats the double: 2.5 gives "2.5 km away" and 3 gives "3.0
        // km away".
        views.setTextViewText(R.id.widgetItemDistance,items.get(position).getDistance()+" km away");
        // Without an image string no bitmap is set, so the layout's own image shows in the fresh
        // views.
        if(items.get(position).getImage() != null) {
            views.setImageViewBitmap(R.id.iv_widget, decodeImage(items.get(position).getImage()));
        }
        // Times equal to "" or "00:00" count as unset, and both times must be non-null here. Start
        // "09:00" with end "17:30" shows "09:00 to" and "17:30"; start "09:00" with end "00:00"
        // shows "09:00" and nothing; start "" with end "17:30" shows only "17:30".
        if(startTime.equalsIgnoreCase("")||startTime.equalsIgnoreCase("00:00")){
            views.setTextViewText(R.id.start_time, "");
        } else {
            if ( endTime.equalsIgnoreCase("") || endTime.equalsIgnoreCase("00:00") ) {
                views.setTextViewText(R.id.start_time, startTime);
            } else {
                views.setTextViewText(R.id.start_time, startTime + " to");
            }
        }
        if(endTime.equalsIgnoreCase("")||endTime.equalsIgnoreCase("00:00")){
            views.setTextViewText(R.id.end_time, "");
        } else {
            views.setTextViewText(R.id.end_time, endTime);
        }
        // Keys are the button labels and values the ids sent on click; the map's insertion order
        // fixes which label lands on which button.
        LinkedHashMap<String, String> buttons = items.get(position).getButtons();
        if(!buttons.isEmpty()){
            // buttonCount, not the map size, picks the branch; each branch reads keys 0 up to
            // count-1 by index, so the map needs at least that many keys, and a count outside 1 to
            // 5 sets no button labels or clicks at all.
            int buttonsCount = items.get(position).getButtonCount();
            if(buttonsCount==1){
                views.setViewVisibility(R.id.button1, View.VISIBLE);
                views.setViewVisibility(R.id.button2, View.GONE);
                views.setViewVisibility(R.id.button3, View.GONE);
                views.setViewVisibility(R.id.button4, View.GONE);
                views.setViewVisibility(R.id.button5, View.GONE);
                // The label is the first key; its value becomes the Widget_button_click extra
                // below.
                views.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                Intent buttonsIntent = new Intent();
                buttonsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                // Unlike the other branches, which send "yes", the one-button intent puts the
                // item's title in fromWidget.
                buttonsIntent.putExtra("fromWidget", items.get(position).getTitle());
                // Distance is in kilometres, so times 1000 gives metres: 0.08 km is 80 m, within
                // 100, and sends the stored startDateTimeGeoFence value; 0.15 km is 150 m and
                // sends an empty arrival_time. Each button intent below repeats this test.
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent.putExtra("arrival_time", "");
                }
                // Fill-in extras are merged into the collection's pending-intent template when
                // button1 is tapped.
                views.setOnClickFillInIntent(R.id.button1, buttonsIntent);
            } else if(buttonsCount==2) {
                views.setViewVisibility(R.id.button1, View.VISIBLE);
                views.setViewVisibility(R.id.button2, View.VISIBLE);
                // The third button is the navigation button, with the layout's label.
                views.setViewVisibility(R.id.button3, View.VISIBLE);
                views.setViewVisibility(R.id.button4, View.GONE);
                views.setViewVisibility(R.id.button5, View.GONE);
                for (String key : buttons.keySet()) {
                    views.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                    views.setTextViewText(R.id.button2, buttons.keySet().toArray()[1].toString());
                }
                // button1 sends the first key's id, and button2 below sends the second key's id.
                Intent buttonsIntent = new Intent();
                buttonsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                buttonsIntent.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button1, buttonsIntent);

                Intent buttonsIntent2 = new Intent();
                buttonsIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[1].toString()));
                buttonsIntent2.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent2.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent2.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button2, buttonsIntent2);

                // The third button starts navigation to the item's coordinates
                Intent buttonsIntent3 = new Intent();
                buttonsIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent3.putExtra("fromWidgetNavigation", "yes");
                // Coordinates are joined as text with "~:~" between them, e.g. 12.97 and 77.59
                // give "12.97~:~77.59"; this intent has no Widget_button_click or arrival_time
                // extra.
                buttonsIntent3.putExtra("navigationLatLong", items.get(position).getLatitude()+"~:~"+items.get(position).getLongitude());
                views.setOnClickFillInIntent(R.id.button3, buttonsIntent3);
            } else if(buttonsCount==3) {
                views.setViewVisibility(R.id.button1, View.VISIBLE);
                views.setViewVisibility(R.id.button2, View.VISIBLE);
                views.setViewVisibility(R.id.button3, View.VISIBLE);
                views.setViewVisibility(R.id.button4, View.GONE);
                views.setViewVisibility(R.id.button5, View.GONE);
                views.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                views.setTextViewText(R.id.button2, buttons.keySet().toArray()[1].toString());
                views.setTextViewText(R.id.button3, buttons.keySet().toArray()[2].toString());
                // Each button gets its own Intent object, so extras set for one button do not
                // carry over to another.
                Intent buttonsIntent1 = new Intent();
                buttonsIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent1.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                buttonsIntent1.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent1.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent1.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button1, buttonsIntent1);

                Intent buttonsIntent2 = new Intent();
                buttonsIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[1].toString()));
                buttonsIntent2.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent2.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent2.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button2, buttonsIntent2);

                Intent buttonsIntent3 = new Intent();
                buttonsIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent3.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[2].toString()));
                buttonsIntent3.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent3.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent3.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button3, buttonsIntent3);
            } else if(buttonsCount==4) {
                views.setViewVisibility(R.id.button1, View.VISIBLE);
                views.setViewVisibility(R.id.button2, View.VISIBLE);
                views.setViewVisibility(R.id.button3, View.VISIBLE);
                views.setViewVisibility(R.id.button4, View.VISIBLE);
                views.setViewVisibility(R.id.button5, View.GONE);
                views.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                views.setTextViewText(R.id.button2, buttons.keySet().toArray()[1].toString());
                views.setTextViewText(R.id.button3, buttons.keySet().toArray()[2].toString());
                views.setTextViewText(R.id.button4, buttons.keySet().toArray()[3].toString());

                Intent buttonsIntent1 = new Intent();
                buttonsIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent1.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                buttonsIntent1.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent1.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent1.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button1, buttonsIntent1);

                Intent buttonsIntent2 = new Intent();
                buttonsIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[1].toString()));
                buttonsIntent2.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent2.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent2.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button2, buttonsIntent2);

                Intent buttonsIntent3 = new Intent();
                buttonsIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent3.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[2].toString()));
                buttonsIntent3.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent3.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent3.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button3, buttonsIntent3);

                Intent buttonsIntent4 = new Intent();
                buttonsIntent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent4.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[3].toString()));
                buttonsIntent4.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent4.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent4.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button4, buttonsIntent4);
            } else if(buttonsCount==5) {
                views.setViewVisibility(R.id.button1, View.VISIBLE);
                views.setViewVisibility(R.id.button2, View.VISIBLE);
                views.setViewVisibility(R.id.button3, View.VISIBLE);
                views.setViewVisibility(R.id.button4, View.VISIBLE);
                views.setViewVisibility(R.id.button5, View.VISIBLE);
                views.setTextViewText(R.id.button1, buttons.keySet().toArray()[0].toString());
                views.setTextViewText(R.id.button2, buttons.keySet().toArray()[1].toString());
                views.setTextViewText(R.id.button3, buttons.keySet().toArray()[2].toString());
                views.setTextViewText(R.id.button4, buttons.keySet().toArray()[3].toString());
                views.setTextViewText(R.id.button5, buttons.keySet().toArray()[4].toString());

                Intent buttonsIntent1 = new Intent();
                buttonsIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent1.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[0].toString()));
                buttonsIntent1.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent1.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent1.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button1, buttonsIntent1);

                Intent buttonsIntent2 = new Intent();
                buttonsIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent2.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[1].toString()));
                buttonsIntent2.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent2.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent2.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button2, buttonsIntent2);

                Intent buttonsIntent3 = new Intent();
                buttonsIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent3.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[2].toString()));
                buttonsIntent3.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent3.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent3.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button3, buttonsIntent3);

                Intent buttonsIntent4 = new Intent();
                buttonsIntent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent4.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[3].toString()));
                buttonsIntent4.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent4.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent4.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button4, buttonsIntent4);

                Intent buttonsIntent5 = new Intent();
                buttonsIntent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                buttonsIntent5.putExtra("Widget_button_click", buttons.get(buttons.keySet().toArray()[4].toString()));
                buttonsIntent5.putExtra("fromWidget", "yes");
                if( (items.get(position).getDistance()* 1000) <= 100 ) {
                    buttonsIntent5.putExtra("arrival_time", settings.getString("startDateTimeGeoFence"));
                } else {
                    buttonsIntent5.putExtra("arrival_time", "");
                }
                views.setOnClickFillInIntent(R.id.button5, buttonsIntent5);
            }
        }
        // The title's click uses the first button's value, if there is one.
        Intent fillInIntent = new Intent();
        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra's key is widget_list_clicks rather than the buttons' Widget_button_click, and
        // with no buttons its value is null.
        fillInIntent.putExtra("widget_list_clicks", buttons.isEmpty() ? null : buttons.get(buttons.keySet().toArray()[0].toString()));
        fillInIntent.putExtra("fromWidget", "yes");
        // Every real row, with or without buttons, gets this title click; the placeholder row
        // returned earlier gets none.
        views.setOnClickFillInIntent(R.id.widgetItemTaskNameLabel, fillInIntent);
        return views;
    }
    /**
     * Loads the stored list without sorting or filtering; Gson parses an empty string to null, so
     * items stays null and getCount reports zero until onDataSetChanged adds the placeholder.
     */
    @Override
    public void onCreate() {
        preferences = context.getSharedPreferences("widgetdata",Context.MODE_PRIVATE);
        gson = new Gson();
        settings = new AppPreferences(context);
        String json = preferences.getString("widgetlist","");
        items = gson.fromJson(json,new TypeToken<List<WidgetItem>>(){}.getType());
    }

    /**
     * Rereads, sorts and filters the stored list into items; the rows getViewAt draws afterwards
     * come from the list left here.
     */
    @Override
    public void onDataSetChanged() {
        // Runs the preference reads under this app's identity rather than the calling process's;
        // the token is restored at the end.
        final long identityToken = Binder.clearCallingIdentity();
        settings = new AppPreferences(context);
        preferences = context.getSharedPreferences("widgetdata",Context.MODE_PRIVATE);
        gson = new Gson();
        json = preferences.getString("widgetlist","");
        // An empty string skips parsing, so items keeps what it held: the onCreate result, the
        // previous list, or null.
        if(!"".equalsIgnoreCase(json)){
            items = gson.fromJson(json,new TypeToken<List<WidgetItem>>(){}.getType());
            // Nearest first, then by timestamp
            Collections.sort(items,new Comparator<WidgetItem>(){
                @Override
                public int compare(WidgetItem o1, WidgetItem o2) {
                    // Ascending distance, ties broken by ascending timestamp: (1.2 km, 500) and
                    // (1.2 km, 300) put the 300 item first, while a 0.8 km item comes before both
                    // whatever its timestamp.
                    Double distance1 = o1.getDistance(), distance2 = o2.getDistance();
                    Long a = o1.getTimestamp(), b = o2.getTimestamp();
                    if(distance1.compareTo(distance2) < 0){
                        return -1;
                    }else if(distance1.compareTo(distance2) > 0){
                        return 1;
                    }else {
                        if (a.compareTo(b) < 0) {
                            return -1;
                        } else if (a.compareTo(b) > 0) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            });
            List<WidgetItem> itemsList;
            itemsList = new ArrayList<>();
            // Zero keeps only items at distance 0 or less; any other value keeps items up to and
            // including it, e.g. with 5 a 5.0 item stays and a 5.1 item goes. The filtered list
            // keeps the sorted order.
            double defaultDistance = settings.getLongAsDouble("defaultDistance");
            // Keep only the items within the configured distance
            if(defaultDistance==0){
                for(int i = 0;i<items.size();i++){
                    WidgetItem item  = items.get(i);
                    // Written as !(d > 0), this also keeps a NaN distance, since every comparison
                    // with NaN is false.
                    if(!(item.getDistance()>0)){
                        itemsList.add(item);
                    }
                }
                items.clear();
                items = itemsList;
            } else {
                for(int i = 0;i<items.size();i++){
                    WidgetItem item  = items.get(i);
                    // Same test against the radius, so an item exactly at the radius is kept.
                    if(!(item.getDistance()>defaultDistance)){
                        itemsList.add(item);
                    }
                }
                items.clear();
                items = itemsList;
            }
        }
        // Only a null list gets the placeholder: when the filter removes every item, items is an
        // empty list, getCount returns zero and no message row is shown.
        if(items==null){
            items = new ArrayList<>();
            WidgetItem item = new WidgetItem();
            // A single item with hasRecord false is what getViewAt turns into the "No Record
            // Found" row.
            item.setHasRecord(false);
            items.add(item);
        }
        Binder.restoreCallingIdentity(identityToken);
    }
    /**
     * Scales by separate x and y factors to the exact target size, e.g. 300x150 to 120x120 uses
     * 0.4 and 0.8, so the aspect ratio is not kept; null input gives null. With filtering off,
     * pixels are sampled without smoothing.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        if(bitmapToScale == null)
            return null;
//get the original width and height
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();
// create a matrix for the manipulation
        Matrix matrix = new Matrix();
// resize the bit map
        matrix.postScale(((float) newWidth) / width,((float) newHeight) / height);
// recreate the new Bitmap and set it back
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight(), matrix,false);
        // The source bitmap is recycled, so callers must not use the bitmap they passed in after
        // this call. At the same size createBitmap hands back the source itself, which is kept.
        if (resizedBitmap != bitmapToScale) bitmapToScale.recycle();
        return resizedBitmap;
    }
    /**
     * Does nothing; items and the views field are left as they are.
     */
    @Override
    public void onDestroy() {

    }
}
