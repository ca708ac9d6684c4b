// Stand-in for the Facebook Android SDK (login), written for running PayKwik here; it is not the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the me-request: it answers, on the main thread, with the account the access token was issued for.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        // The answer always holds id, name, email and gender, whatever fields are asked for.
    }

    public void executeAsync() {
        final JSONObject object = new JSONObject();
        try {
            object.put("id", accessToken.userId);
            object.put("name", accessToken.name);
            object.put("email", accessToken.email);
            object.put("gender", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(object, new GraphResponse());
            }
        });
    }
}
