/*
 * Holder pairing a label string with a JSONArray of items; the three-argument constructor stores
 * id as the label and ids as the items, and the signature value is kept neither there nor by
 * setSignature.
 */
package com.renvovia.plugins.pdfViewer;

import org.json.JSONArray;

public class DataHolder {
  private String label;
  private JSONArray items;

  public DataHolder(){

  }
  public String getLabel(){
    return this.label;
  }

  public JSONArray getItems(){
    return items;
  }
	public DataHolder(String id, JSONArray ids, String signature){
		this.label = id;
		this.items = ids;
	}
  public void setLabel(String label) {
    this.label = label;
  }
  public void setItems(JSONArray items) {
    this.items = items;
  }
  public void setSignature(String signature) {
  }
}
