/*
 * Holds one call row for the widget list, which Gson reads back from JSON in
 * CallPlanningWidgetFactory. Most members are plain getters and setters, and a few setters fill
 * two fields at once.
 */
package ibase.android.sunpharmashine.callplanningappwidget;

import java.util.LinkedHashMap;

public class CallPlanningWidgetItem implements Comparable<CallPlanningWidgetItem>{

    private String taskName;
    private String startTime;
    /**
     * Has no getter or setter; only compareTo reads it.
     */
    private boolean active = false;
    /**
     * Insertion order sets the button order, so the first key added labels button1.
     */
    private LinkedHashMap<String, String> buttons = new LinkedHashMap<>();
    /**
     * Set apart from the map. The factory picks how many buttons to show from this value and reads
     * that many keys, so it must not exceed the map's size.
     */
    private int buttonCount;
    private String remarks;
    private double latitude;
    private double longitude;
    /**
     * Kilometres as the factory displays them; the factory also sorts by this value and compares
     * it against 100 metres.
     */
    private double distance;
    private String imageBase64;
    private String customerName;
    private long sortKey;
    /**
     * True unless changed; the factory's placeholder row sets it to false.
     */
    private boolean hasRecord = true;
    /**
     * Compared by value to keep an item from being collected twice between syncs.
     */
    private String srNo;

    public boolean getHasRecord() {
        return hasRecord;
    }

    public void setHasRecord(boolean hasRecord) {
        this.hasRecord = hasRecord;
    }


    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }


    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }


    public String getRemarks() {
        return remarks;
    }
    public String getCustomerName() {
        return customerName;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


    public String getTaskName() {
        return taskName;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getSortKey() {
        return sortKey;
    }

    public LinkedHashMap<String, String> getButtons(){
        return buttons;
    }


    public int getButtonCount() {
        return buttonCount;
    }

    public String getSrNo() {
        return srNo;
    }

    public void addButton(String key, String value){
        buttons.put(key, value);
    }

    public void setStartAndRemarks(String startTime, String remarks){
        this.startTime = startTime;
        this.remarks = remarks;
    }

    public void setButtonCount(int buttonCount) {
        this.buttonCount = buttonCount;
    }

    public void setCoordinates(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
    @Override
    public int compareTo(CallPlanningWidgetItem other) {
        // Never returns 0 and ignores every field except active, so a TreeSet treats no two items
        // as equal. The class has no equals either.
        if(active == other.active) return 1; else return -1;
    }

    public void setSortKey(long sortKey) {
        this.sortKey = sortKey;
    }

    public void setSrNo(String srNo) {
        this.srNo = srNo;
    }
}
