// Stand-in for the Facebook Android SDK 3.x legacy Facebook class (sign-in service): REST calls go as Requests to <graph address>restserver.php.
package com.facebook.android;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.IOException;

public class Facebook {
    private Session session;

    public Facebook(String appId) {
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public String request(Bundle parameters) throws IOException {
        Request request = new Request();
        request.setGraphPath("restserver.php");
        request.setParameters(parameters);
        request.setSession(session);
        Response response = request.executeAndWait();
        if (response.getError() != null) {
            throw new IOException(response.getError());
        }
        return response.getGraphObject().getInnerJSONObject().toString();
    }
}
