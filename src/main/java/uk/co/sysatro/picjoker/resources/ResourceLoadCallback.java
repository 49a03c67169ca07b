/*
 * Receives the outcome of a resource load as STATUS_OK or STATUS_FAILED plus a message.
 */
package uk.co.sysatro.picjoker.resources;

public interface ResourceLoadCallback {

    int STATUS_OK = 1;
    int STATUS_FAILED = 2;

    void handle(int resultCode, String message);
}
