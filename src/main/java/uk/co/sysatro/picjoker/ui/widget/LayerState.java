/*
 * A parcelable snapshot of one layer holds its action mask bits, drawer, focusable flag and
 * wrapper flag. writeToParcel packs all four into one Bundle under fixed keys, and the private
 * Parcel constructor reads that Bundle back. Values are therefore matched by key rather than by
 * write order.
 */
package uk.co.sysatro.picjoker.ui.widget;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import uk.co.sysatro.picjoker.ui.drawing.Drawable;

public class LayerState implements Parcelable {

    private static final String drawerKey = "drawer"
            , actionMaskKey = "actionMask"
            , focusableKey = "focusable"
            , wrapperKey = "wrapper";


    public boolean isWrapper() {
        return wrapper;
    }

    public void setWrapper(boolean wrapper) {
        this.wrapper = wrapper;
    }

    private int actionMask;
    private Drawable drawer;
    private boolean focusable, wrapper;

    public LayerState(int actionMask, Drawable drawer, boolean focusable, boolean wrapper) {
        this.actionMask = actionMask;
        this.drawer = drawer;
        this.focusable = focusable;
        this.wrapper = wrapper;
    }

    public int getActionMask() {
        return actionMask;
    }

    /**
     * Only the mask's int value is kept, not the ActionMask object.
     */
    public void setActionMask(ActionMask actionMask) {
        this.actionMask = actionMask.getMask();
    }

    public Drawable getDrawer() {
        return drawer;
    }


    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public int describeContents() {
        // 0 means no special contents, such as file descriptors, are flagged.
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        Bundle b = new Bundle();
        b.putParcelable(drawerKey, drawer);

        b.putInt(actionMaskKey, actionMask);
        b.putBoolean(focusableKey, focusable);
        b.putBoolean(wrapperKey, wrapper);
        parcel.writeBundle(b);
    }

    /**
     * The platform uses this to rebuild a LayerState, and arrays of them, from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public LayerState createFromParcel(Parcel parcel) {
            return new LayerState(parcel);
        }

        public LayerState[] newArray(int i) {
            return new LayerState[i];
        }
    };

    private LayerState(Parcel in) {
        // This class's own loader is passed so the Parcelable drawer's class can be found while
        // unbundling.
        Bundle params = in.readBundle((LayerState.class).getClassLoader());
        drawer = params.getParcelable(drawerKey);
        actionMask = params.getInt(actionMaskKey);
        focusable = params.getBoolean(focusableKey);
        wrapper = params.getBoolean(wrapperKey);
        Log.d(this.getClass().toString(), "Layer State Restored");
    }
}
