/*
 * Lets the web page ask the user to pick a phone number or e-mail address through the Google Play
 * services hint picker. execute stores the callback and opens the picker; Cordova routes the
 * picker's result back to onActivityResult, which answers that stored callback with the chosen
 * credential's ID or an error. Only one request can be pending, since each call replaces the
 * stored callback.
 */
package com.renvovia.plugins.userdetails;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import timber.log.Timber;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Cordova Plugin: lets the user pick the mobile number or e-mail address known to the device.
 */
public class UserDetails extends CordovaPlugin {
    /**
     * Set on every execute call and read in onActivityResult, which may run much later on the UI
     * thread.
     */
    CallbackContext callbackContext;
    /**
     * Opens the hint picker for a phone number ("number") or an e-mail address (anything else);
     * the choice is delivered to onActivityResult with request code 11.
     */
    private void startHintRequest(final String data) {
        // The client is built but not connected here; it only supplies the Credentials API to
        // getHintPickerIntent.
        GoogleApiClient mCredentialsApiClient = new GoogleApiClient.Builder(cordova.getActivity())
                .addApi(Auth.CREDENTIALS_API)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                    }
                })
                .build();
        HintRequest hintRequest;
        PendingIntent intent = null;
        // Only the word "number" (in any case) selects phone numbers; execute also passes "email",
        // which falls to the e-mail branch.
        if (data.equalsIgnoreCase("number")) {
            hintRequest= new HintRequest.Builder()
                    .setPhoneNumberIdentifierSupported(true)
                    .build();
            intent = Auth.CredentialsApi.getHintPickerIntent(
                    mCredentialsApiClient, hintRequest);
        }else {
            hintRequest= new HintRequest.Builder()
                    .setEmailAddressIdentifierSupported(true)
                    .build();
            intent = Auth.CredentialsApi.getHintPickerIntent(
                    mCredentialsApiClient, hintRequest);

        }
        try {
            // Registering this plug-in makes Cordova send the activity result to its
            // onActivityResult, where request code 11 identifies this picker.
            cordova.setActivityResultCallback(this);
            cordova.getActivity().startIntentSenderForResult(intent.getIntentSender(),
                    11, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Timber.e(e);
        }


    }

    @Override
    public boolean execute(String action, JSONArray inputs, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (action.equals("number"))
        {
         startHintRequest(action);
        }else if (action.equals("email")) {
            startHintRequest(action);
        }else {
            // Actions other than "number" and "email" get an error right away, yet true is still
            // returned, so Cordova adds no invalid-action reply of its own.
            callbackContext.error("Invalid action");
        }
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
              // A null intent (for example when the picker is dismissed) is answered as no data.
              if (data!=null) {
                  Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                  if (credential!=null) {
                      // The ID holds the chosen phone number or e-mail address, depending on which
                      // hint request opened the picker.
                      String num = credential.getId();
                      callbackContext.success(num);
                  }else {
                      callbackContext.error("nulldata");
                  }

              } else {
                  callbackContext.error("nulldata");
              }

        }
    }


}
