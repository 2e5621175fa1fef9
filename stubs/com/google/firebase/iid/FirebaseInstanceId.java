// Stand-in for Firebase's instance id service (it needs Google's servers and Play services, which
// these machines lack); it replaces the firebase-iid class of the same name. Each installation of
// the process gets one token, which stays until the process ends.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
