/*
 * Bridges JavaScript calls to the native slide player. A play call unpacks its first argument and
 * starts ScreenSlideActivity with that data as Intent extras. A getIndexData call forwards all its
 * arguments to that activity as a broadcast. Any other action gets INVALID_ACTION.
 */
package com.renvovia.plugins.presentation;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import timber.log.Timber;

import ibase.android.sunpharmashine.presentationController.ScreenSlideActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class PresentationPlayer extends CordovaPlugin {
	
	@SuppressLint("NewApi")
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		Timber.d("action:  "+action);
		Timber.d("args: "+args);
		Timber.d("callbackContext: "+callbackContext);
		if (action.equals("play")) {
			try {
				// The cast throws if args[0] is not a JSON array, and the catch reports that as
				// IO_EXCEPTION. Gson parses and re-serializes the text before org.json reads the
				// elements.
				JsonElement dataPlay = (JsonArray) new JsonParser().parse(args.get(0).toString());
				JSONArray _dataPlay  = new JSONArray(dataPlay.toString());
				
				Timber.d("Json Dataplay:"+dataPlay.toString());
				Timber.d("PARSED _DATAPLAY:"+_dataPlay.get(0));
				Timber.d("playerData: "+_dataPlay.get(0).toString());
				Intent playPresentation = new Intent(cordova.getActivity(), ScreenSlideActivity.class);
				playPresentation.putExtra("playerData", _dataPlay.get(0).toString());
				// With args [["deck","inst-1","onDone"]] the extras are playerData deck,
				// instanceID inst-1 and functionForDoneClick onDone. An array of exactly two
				// elements makes get(2) throw before the activity starts.
				if(_dataPlay.length() > 1) {
					playPresentation.putExtra("instanceID", _dataPlay.get(1).toString());
				    playPresentation.putExtra("functionForDoneClick", _dataPlay.get(2).toString());
				}
				cordova.getActivity().startActivity(playPresentation);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} catch (Exception e) {
				Timber.e(e);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
			}
			return true;
		} else if (action.equals("getIndexData")) {
					try {
						Intent intent = new Intent(ScreenSlideActivity.NAV_INDEX_DATA_ACTION);
						intent.putExtra("navigationPlayerData", args.toString());
						cordova.getActivity().sendBroadcast(intent);	
						
					   } catch (Exception e) {
						 Timber.e(e);
					   }
			   // OK is sent even when the broadcast throws, since the catch only logs.
			   callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

			
		} else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		return false;
	}
}
