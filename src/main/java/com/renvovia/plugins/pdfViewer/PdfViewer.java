/*
 * Cordova plugin that opens a local PDF in PdfViewerActivity. execute maps the "showPdf" arguments
 * onto openPdf, which checks the file exists, fills the intent extras and starts the activity,
 * returning an empty string on success or an error text otherwise. execute turns any non-empty
 * text into an ERROR result and an empty one into OK.
 */
package com.renvovia.plugins.pdfViewer;

import android.content.Intent;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class PdfViewer extends CordovaPlugin {

	@Override
	public void onDestroy() {
	}

	/**
	 * A non-empty arrObj needs at least five strings: index 0 goes out as docId, 1 as username, 2
	 * as password and 4 as the server value.
	 */
	public String openPdf(String filename, String label, String content_id, String funcname, String pageIndex, JSONArray arrObj) {
		Timber.d("fileName: "+ filename+" contentType: " +label+" content_id: "+content_id+" functionname: "+funcname+" pageIndex: "+pageIndex+" loginDetails: "+(arrObj != null ? arrObj.length() : 0));
		File file = new File(filename);
		Timber.d("file: "+file);
		Timber.d("fileName: "+filename);
		if(file.exists()) {
			Timber.d("inside file.exists()");
			try {
				Intent pdfIntent = new Intent(cordova.getActivity(), PdfViewerActivity.class);
				pdfIntent.putExtra("pdfpath", filename);
				pdfIntent.putExtra("content_id", content_id);
				pdfIntent.putExtra("functionname", funcname);
				pdfIntent.putExtra("pageIndex",pageIndex);
				if (arrObj != null && arrObj.length()>0){
					Timber.d("login details getting from jsonarray");
					Timber.d("showPdf: " + arrObj.getString(0) );
					Timber.d("UserName: " +arrObj.getString(1));
					Timber.d("Password: ****");
					pdfIntent.putExtra("password",arrObj.getString(2));
					pdfIntent.putExtra("username",arrObj.getString(1));
					String ipValue = arrObj.getString(4);
					// Keeps the text before the last "/ibase", so "abc/ibase/x" gives "abc";
					// without "/ibase" lastIndexOf is -1, substring throws, and the catch returns
					// the exception text as an error.
					ipValue = ipValue.substring(0, ipValue.lastIndexOf("/ibase"));
					pdfIntent.putExtra("serverIp",ipValue);
					pdfIntent.putExtra("docId",arrObj.getString(0));
				}
				this.cordova.getActivity().startActivity(pdfIntent);
			} catch (Exception e) {
				System.out.println("PdfViewer: Error loading url "+filename+":"+ e.toString());
				return e.toString();
			}
		} else {
			return "file not found";
		}
		return "";
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		Timber.d("action: "+action+" args: "+(args != null ? args.length() : 0));
		String result = "";
		PluginResult.Status status = PluginResult.Status.OK;
		try {
			if (action.equals("showPdf")) {

				// With more than one argument the layout is file, label, content_id, funcname, an
				// array at 4 and pageIndex at 5, so two to five arguments throw JSONException;
				// with one argument only the path is used.
				if(args.length() > 1) {
					result = this.openPdf(args.getString(0),args.getString(1),args.getString(2),args.getString(3),args.getString(5),args.getJSONArray(4));
				} else {
					result = this.openPdf(args.getString(0),"","","","",new JSONArray());
				}
			} else {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
				return false;
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			return false;
		}
		// "file not found" or an exception text becomes ERROR; an empty string means the activity
		// was started.
		if(result.length() > 0) {
			status = PluginResult.Status.ERROR;
		}
		callbackContext.sendPluginResult(new PluginResult(status, result));

		return true;
	}

}
