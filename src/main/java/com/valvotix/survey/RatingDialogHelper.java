/*
 * Shows a top-anchored rating dialog whose buttons close it, finish the activity, open the app's
 * store listing, or open a survey dialog over it. The survey's submit button hands three star
 * ratings and free text to SurveySubmitListener, which posts them with PostRequestTask to baseUrl
 * plus a fixed path. The nested SurveyResponseCallback parses the JSON reply and shows a success
 * or failure alert through AlertDialogHelper; on success SurveyDismissCallback closes the survey
 * dialog with the alert. Each nested listener holds the one that created it, which is how the
 * reply reaches the activity and survey dialog.
 */
package com.valvotix.survey;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.valvotix.dialog.AlertDialogHelper;
import com.valvotix.dialog.DialogChoiceListener;
import com.valvotix.location.LayoutIds;
import com.valvotix.location.StyleIds;
import com.valvotix.location.ViewIds;
import com.valvotix.network.PostRequestTask;
import com.valvotix.network.ResponseListener;

import org.json.JSONObject;

import java.util.HashMap;

public class RatingDialogHelper {

    private static RatingDialogHelper instance;


    /**
     * Each call inflates a new survey dialog; the ratings and text are read only when submit is
     * pressed.
     */
    public void showSurveyDialog(final Activity activity, final String appId, final String userId,final String baseUrl) {

        final Dialog dialog = new Dialog(activity, StyleIds.MyDialog);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(LayoutIds.servey_dialog, null);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        // Full width and content height are set on the window's attribute object, and Gravity.TOP
        // pins the dialog to the top edge.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.TOP);


        dialog.show();

        RelativeLayout rootLayout = (RelativeLayout)dialog.findViewById(ViewIds.rootLayout);
        // Requesting focus on the root layout keeps the feedback field from taking initial focus,
        // provided the layout is focusable.
        rootLayout.requestFocus();
        Button submit = dialog.findViewById(ViewIds.submitServey);
        Button cancel = dialog.findViewById(ViewIds.cancelServey);

        final RatingBar userEase = dialog.findViewById(ViewIds.easeRating);
        final RatingBar funcRating = dialog.findViewById(ViewIds.funtionalityRating);
        final RatingBar perfRating = dialog.findViewById(ViewIds.performanceRating);

        final EditText feedback = dialog.findViewById(ViewIds.feedbackText);

        // Submit never dismisses the dialog itself; it closes only after the server reports
        // success, so a failed post leaves the entered values in place.
        submit.setOnClickListener(new SurveySubmitListener(userId, appId, userEase, funcRating, perfRating,feedback,baseUrl,activity,dialog));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });


    }

    public static RatingDialogHelper getInstance() {
        if(instance == null)
        {
            instance = new RatingDialogHelper();
        }

        return instance;
    }

    private RatingDialogHelper(){

    }

    public void showRatingDialog(final Activity activity, final String appId, final String userId,final String baseUrl) {

        final Dialog dialog = new Dialog(activity, StyleIds.MyDialog);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(LayoutIds.layout_dialog, null);

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.TOP);


        dialog.show();
        Button rate = dialog.findViewById(ViewIds.rateApp);
        Button cancel = dialog.findViewById(ViewIds.cancel);
        Button survey = dialog.findViewById(ViewIds.servey);
        final Button yes = dialog.findViewById(ViewIds.yes);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        // The dialog is dismissed before finish so it is not left attached to a finishing
        // activity.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.finish();
            }
        });


        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openPlayStore(activity);
            }
        });

        // The survey dialog opens on top; this rating dialog stays open underneath.
        survey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showSurveyDialog(activity,appId,userId,baseUrl);
            }
        });

    }

    private void openPlayStore(Activity activity) {

        // The market: scheme is handled by an installed store app, and the package name points it
        // at the host app's own listing.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());

        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY drops the store screen from the back stack once left, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate task.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // With no app for market: links, the same listing opens as the Play Store web page;
            // this fallback intent carries none of the flags above.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + activity.getPackageName())));
        }
    }

    /**
     * Keeps the views rather than their values, so the ratings and text are read at the moment of
     * the click.
     */
    class SurveySubmitListener implements View.OnClickListener {

        final String userId;
        final String appId;
        final RatingBar easeRating;
        final RatingBar functionalityRating;
        final RatingBar performanceRating;
        final EditText feedbackText;
        final String baseUrl;
        final Activity activity;
        final Dialog dialog;

        SurveySubmitListener(String userId, String appId, RatingBar easeRating, RatingBar functionalityRating, RatingBar performanceRating, EditText feedbackText, String baseUrl, Activity activity, Dialog dialog) {
            this.userId = userId;
            this.appId = appId;
            this.easeRating = easeRating;
            this.functionalityRating = functionalityRating;
            this.performanceRating = performanceRating;
            this.feedbackText = feedbackText;
            this.baseUrl = baseUrl;
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // getRating returns a float, so four stars are sent as "4.0" and three and a half as
            // "3.5".
            HashMap<String, String> params = new HashMap<>();

            params.put("USER_ID", userId);
            params.put("APP_ID", appId);
            params.put("EASE_USE", String.valueOf(easeRating.getRating()));
            params.put("FUNC_COVERED", String.valueOf(functionalityRating.getRating()));
            params.put("PERFORMANCE", String.valueOf(performanceRating.getRating()));
            params.put("FEEDBACK", feedbackText.getText().toString());


            // The suffix starts with a slash, so baseUrl is expected without a trailing one.
            String urlSuffix = "/ibase/rest/E12ExtService/getAppSurvey";
            String url = baseUrl + urlSuffix;


            // The callback receives this listener so it can later reach the activity and the
            // survey dialog.
            AsyncTask<Void, Void, String> postRequestTask = new PostRequestTask(activity, true,
                    "Please Wait", true, url, params,
                    new SurveyResponseCallback(this));



            // AsyncTask.execute returns immediately, so this click handler finishes before any
            // reply.
            postRequestTask.execute();
        }

        class SurveyResponseCallback implements ResponseListener {


            final SurveySubmitListener submitListener;

            SurveyResponseCallback(SurveySubmitListener submitListener) {
                this.submitListener = submitListener;
            }

            @Override
            public void onResponse(String response) {


                // Any exception, such as malformed JSON or a missing "result" or "message" key,
                // ends in the empty catch: no alert appears and the survey dialog stays open.
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // The comparison ignores case, so "SUCCESS" also counts; any other value takes
                    // the failure branch.
                    if (jsonObject.getString("result").equalsIgnoreCase("success")) {

                        // Not cancelable, so the only way out is OK, which runs
                        // SurveyDismissCallback.
                        AlertDialogHelper.getInstance().showChoiceDialog(new SurveyDismissCallback(this), submitListener.activity, "Success",
                                "Thanks for your feedback", false, "Ok");


                    } else {
                        // OK here cancels only the alert, leaving the survey open to resubmit; the
                        // message is read before the alert is built, so a missing key shows
                        // nothing.
                        AlertDialogHelper.getInstance().showChoiceDialog(new DialogChoiceListener() {
                            @Override
                            public void onChoice(boolean isPositiveChoice, DialogInterface dialogInterface) {

                                dialogInterface.cancel();
                            }
                        }, submitListener.activity, "Failed", jsonObject.getString("message"), false, "Ok");


                    }
                } catch (Exception e) {

                }
            }

            /**
             * Closes both dialogs when the success alert is acknowledged.
             */
            class SurveyDismissCallback implements DialogChoiceListener {

                final SurveyResponseCallback responseCallback;

                SurveyDismissCallback(SurveyResponseCallback responseCallback) {
                    this.responseCallback = responseCallback;
                }

                @Override
                public void onChoice(boolean isPositiveChoice, DialogInterface dialogInterface) {
                    // The survey dialog is reached through the chain of captured listeners back to
                    // the one that owned it.
                    responseCallback.submitListener.dialog.dismiss();
                    dialogInterface.cancel();
                }
            }
        }
    }

}
