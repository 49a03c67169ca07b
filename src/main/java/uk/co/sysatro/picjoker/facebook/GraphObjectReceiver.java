/*
 * Callback through which FacebookAdapter hands a finished Graph response back.
 */
package uk.co.sysatro.picjoker.facebook;

import com.facebook.GraphObject;

public interface GraphObjectReceiver {
    public void singleHandle(GraphObject response);
}
