package com.valvotix.visioncomponent.Widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valvotix.location.ArrayIds;
import com.valvotix.location.LayoutIds;
import com.valvotix.location.ViewIds;
import timber.log.Timber;

/**
 * Builds one widget row per expense category read from the user's CATEGORY_CODE.json.
 */
class ExpenseRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private SharedPreferences preferences;
    List<ExpenseCategory> categories;
    private Context context;
    private List<ExpenseType> expenseTypes;

    public ExpenseRemoteViewsFactory(Context context, Intent intent) {
        expenseTypes = new ArrayList<>();
        categories = new ArrayList<>();
        this.context = context;
    }

    /**
     * Appends parsed categories to the list and returns the raw file text, or "" if reading fails;
     * any failure leaves the list as it was.
     */
    public String readCategoriesFromFile(String url) {
        String ret = "";
        // Rewrites ".../files/base/..." to ".../base/...", so the file is read outside the files
        // directory.
        url = url.replace("files/base", "base");
        try {
            InputStream inputStream = new FileInputStream(new File(url));

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined with nothing between them
                // before JSON parsing.
                stringBuilder.append(receiveString);
            }

            // Not reached on a read error, so the stream stays open on that path.
            inputStream.close();
            ret = stringBuilder.toString();

            JSONObject jsonObject = new JSONObject(ret);
            JSONArray details = jsonObject.getJSONArray("DETAILS");

            // The first two entries are skipped.
            if (details.length() > 2) {
                // Rows 0 and 1 of DETAILS are never shown; a missing Category_Code or Descr throws
                // JSONException and stops parsing, keeping the rows already added.
                for (int i = 2; i < details.length(); i++) {
                    JSONObject object = details.getJSONObject(i);
                    ExpenseCategory expenseCategory = new ExpenseCategory();
                    expenseCategory.setCategoryCode(object.getString("Category_Code"));
                    expenseCategory.setDescription(object.getString("Descr"));
                    categories.add(expenseCategory);
                }
            }


        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public int getCount() {
        Timber.d(String.valueOf(categories.size()), "getCount: ");
        return categories.size();
    }

    public RemoteViews getViewAt(int position) {
        // position will always range from 0 to getCount() - 1.
        // Construct a RemoteViews item based on the app widget item XML file, and set the
        // text based on the position.
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                LayoutIds.widget_item);

        rv.setTextViewText(ViewIds.tv_widget_item, categories.get(position).getDescription());

        String initials = "";
        // Initials are the first letter of each word, skipping empty pieces from repeated spaces;
        // "Office  Travel Meal" gives "OTM".
        String[] params = categories.get(position).getDescription().split(" ");
        for (String param : params) {
            if (!param.isEmpty()) {
                initials += param.charAt(0);
            }
        }
        rv.setTextViewText(ViewIds.initials, initials);

        // Next, set a fill-intent, which will be used to fill in the pending intent template
        // that is set on the collection view.

        Bundle extras = new Bundle();
        // These keys must match whatever reads the fill-in intent the template launches.
        extras.putInt("com.example.android.stackwidget.EXTRA_ITEM", position);
        extras.putString("com.example.android.stackwidget.EXTRA_ITEM_NAME", categories.get(position).getCategoryCode());
        extras.putString("com.example.android.stackwidget.EXTRA_ITEM_DESC", categories.get(position).getDescription());

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // Make it possible to distinguish the individual on-click
        // action of a given item
        rv.setOnClickFillInIntent(ViewIds.tv_widget_item, fillInIntent);
        // Both the text and the row container get the same fill-in, so a tap anywhere on the row
        // carries that row's extras.
        rv.setOnClickFillInIntent(ViewIds.rl, fillInIntent);

        // Return the RemoteViews object.
        return rv;
    }

    /**
     * Loads data once per factory; onDataSetChanged does nothing, so new categories show up only
     * when a new factory is made.
     */
    public void onCreate() {
        String[] titles = context.getResources().getStringArray(ArrayIds.expense);
        for (int i = 0; i < titles.length; i++) {
            expenseTypes.add(new ExpenseType(titles[i]));
        }

        preferences = context.getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE);
        // An empty userId gives the path ".../scopeData//CATEGORY_CODE.json".
        String userId = preferences.getString("userId", "");
        Timber.d("UserID " + userId);
        readCategoriesFromFile(context.getFilesDir().getAbsolutePath() + "/base/scopeData/" + userId + "/CATEGORY_CODE.json");
    }

    public void onDataSetChanged() {
    }

    public void onDestroy() {
        // categories is not cleared here.
        expenseTypes.clear();
    }

    public int getViewTypeCount() {
        // Treat all items in the ListView the same
        return 1;
    }

    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null;
    }

    /**
     * The position serves as the id; this is stable only because the list never changes after
     * onCreate.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

}
