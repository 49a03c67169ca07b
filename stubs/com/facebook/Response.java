// Stand-in for the Facebook Android SDK 3.x (sign-in service): the answer to a Request.
package com.facebook;

public class Response {
    private final GraphObject graphObject;
    private final Exception error;

    Response(GraphObject graphObject, Exception error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** Non-null when the HTTP call failed or its answer was no JSON object. */
    public Exception getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }
}
