/*
 * Contract for overlay widgets that callers can show and hide.
 */
package uk.co.sysatro.picjoker.widget;

public interface DialogWidget {
    void show();
    void hide();
}
