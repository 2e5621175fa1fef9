/*
 * Reverse-geocodes a Location on the background thread with a Geocoder for the default locale and
 * produces one string. That string is either the first address's lines joined by newlines or a
 * localized error message taken from StringIds. onPostExecute hands it to the AddressCallback on
 * the main thread, so the callback receives a result and an error through the same parameter.
 */
package com.valvotix.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeTask extends AsyncTask<Location, Void, String> {

    public final String TAG = GeocodeTask.class.getSimpleName();

    public interface AddressCallback{
        void onAddressResolved(String address);
    }

    private Context context;
    private AddressCallback callback;
    public  GeocodeTask(Context context, AddressCallback callback){
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Location... params) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        // Only the first Location passed to execute is used, and at least one must be given.
        Location location = params[0];
        List<Address> addresses = null;
        String errorMessage = "";

        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = context.getString(StringIds.service_not_available);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = context.getString(StringIds.invalid_lat_long_used);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // Both exception branches have already set a message, so no_address_found is used only
            // when the lookup returned null or an empty list without throwing.
            if (errorMessage.isEmpty()) {
                errorMessage = context.getString(StringIds.no_address_found);
            }
        } else {
            // Fetch the address lines using getAddressLine
            // and join them.
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();

            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            // The same variable carries the address on success, so the return below covers both
            // outcomes.
            errorMessage = TextUtils.join("\n", addressFragments);
        }
        return errorMessage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String address) {
        // Pass the address string or an error message to the callback.
        callback.onAddressResolved(address);
        super.onPostExecute(address);
    }
}
