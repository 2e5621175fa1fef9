/*
 * Callback that receives a request's response text, or null when it did not succeed.
 */
package com.valvotix.network;

public interface ResponseListener {
    void onResponse(String response);
}
