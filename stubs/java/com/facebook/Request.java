// Stands in for com.facebook.Request of the Facebook SDK 3.x; without sign-in a "me" request yields no user.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        if (callback != null) {
            callback.onCompleted(null, new Response());
        }
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
