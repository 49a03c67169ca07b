// Stand-in for the Facebook Android SDK 3.x (sign-in service): a session opens at once, with no login screen, to a stand-in user.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;
    private static Session activeSession;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {
        private Fragment fragment;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
            this.fragment = fragment;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /** Every permission is granted to the stand-in user. */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Nothing saves a session into the bundle, so a new one is made. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        return new Session(context);
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    /**
     * Opens for the stand-in user at once. A requesting fragment then gets, on the main thread,
     * the RESULT_OK that the SDK's login screen would send it.
     */
    private void open(OpenRequest request) {
        state = SessionState.OPENED;
        accessToken = "stand-in-user";
        if (request.callback != null) {
            request.callback.call(this, state, null);
        }
        final Fragment fragment = request.fragment;
        if (fragment != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (fragment.isAdded()) {
                        fragment.onActivityResult(DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, new Intent());
                    }
                }
            });
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return requestCode == DEFAULT_AUTHORIZE_ACTIVITY_CODE && isOpened();
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
    }
}
