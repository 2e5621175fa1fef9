/*
 * Cordova plugin that hands JavaScript a URL stored for the current notification and then consumes
 * it. On "appResumeRedirect" it reads the private "url" preferences, keyed by
 * BaseE12.notificationId turned into text, and answers success with the stored value or an empty
 * string.
 */
package com.renvovia.plugins.loginredirect;

import android.content.Context;
import android.content.SharedPreferences;

import ibase.android.sunpharmashine.BaseE12;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class LoginRedirect extends CordovaPlugin {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    @Override
    public boolean execute(String action, JSONArray data,   CallbackContext callbackContext) {
        if(action.equalsIgnoreCase("appResumeRedirect")){
            preferences = cordova.getActivity().getSharedPreferences("url", Context.MODE_PRIVATE);
            String url = preferences.getString(""+ BaseE12.notificationId, "");
            // A non-empty value is sent once and then overwritten with "", so a second call for
            // the same id returns ""; commit writes it synchronously before execute returns.
            if(!url.equalsIgnoreCase("")){
                callbackContext.success(url);
                editor = preferences.edit();
                editor.putString(""+ BaseE12.notificationId, "");
                editor.commit();
            }else{
                callbackContext.success(url);
            }
        }
        return true;
    }
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
}
