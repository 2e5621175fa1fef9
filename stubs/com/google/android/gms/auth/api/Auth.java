// Stand-in for Google's sign-in and credentials service (a sign-in service, not rebuilt here); it
// replaces the play-services-auth class of this name. The hint picker is the device's: its
// PendingIntent opens Google's picker, and the picked Credential comes back in the result.
package com.google.android.gms.auth.api;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Api<Api.ApiOptions.NoOptions> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<Api.Client>());

    public static final Credentials CredentialsApi = new Credentials();

    private Auth() {
    }

    public static final class Credentials {
        public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
            Intent picker = new Intent("com.google.android.gms.auth.api.credentials.PICKER")
                    .setPackage("com.google.android.gms").putExtra("com.google.android.gms.credentials.HintRequest", request);
            return PendingIntent.getActivity(client.getContext(), 2000, picker, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
