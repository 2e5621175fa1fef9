/*
 * Holds one row of the list widget: title, start and end times, location text, a Base64 image
 * string, distance, coordinates, a timestamp and an ordered map from button label to button id.
 * WidgetListFactory builds these from JSON with Gson, sorts and filters them by distance, and
 * turns each one into a list row.
 */
package ibase.android.sunpharmashine.AppWidget;

import java.util.LinkedHashMap;

public class WidgetItem implements Comparable<WidgetItem> {
    String title;
    String endTime;
    String startTime;
    String location;
    String image;
    /**
     * Read as kilometres by the factory, which prints it with " km away" and compares it, times
     * 1000, with 100 metres.
     */
    double distance;
    boolean pinned = false;
    /**
     * Defaults to true; the factory's placeholder row sets it false, and getViewAt shows that row
     * as "No Record Found".
     */
    boolean hasRecord = true;
    long timestamp;
    /**
     * Insertion order is the button order: the factory reads keys by index 0 to 4, so the first
     * key added fills button1.
     */
    LinkedHashMap<String, String> buttons = new LinkedHashMap<>();
    double latitude;
    double longitude;

    /**
     * Set separately from buttons; the factory uses this count, not the map's size, to decide how
     * many buttons to show.
     */
    int buttonCount;

    public void setHasRecord(boolean hasRecord) {
        this.hasRecord = hasRecord;
    }

    public int getButtonCount() {
        return buttonCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }



    public String getEndTime() {
        return endTime;
    }

    public String getLocation() {
        return location;
    }

    public String getImage() {
        return image;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasRecord() {
        return hasRecord;
    }

    public LinkedHashMap<String, String> getButtons() {
        return buttons;
    }

    public void setTimes(String startTime,String endTime){
        this.startTime = startTime;
        this.endTime = endTime;
    }
    public double getDistance() {
        return distance;
    }

    /**
     * Re-adding an existing label replaces its id but keeps the label's first position in the
     * order.
     */
    public void addButton(String title, String id){
        buttons.put(title,id);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setButtonCount(int buttonCount) {
        this.buttonCount = buttonCount;
    }

    public void setCoordinates(double latitude,double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public int compareTo(WidgetItem o) {
        if(this.pinned==o.pinned){
            return 1;
        } else {
            return -1;
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
