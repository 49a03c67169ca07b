/*
 * Holds a bitmask of allowed layer actions. canDo returns true only when every bit of the queried
 * value is set, so a combined constant needs all of its bits.
 */
package uk.co.sysatro.picjoker.ui.widget;

public class ActionMask {

    public static final int ROTATE = 0x01;
    public static final int SCALE = 0x02;
    public static final int MOVE = 0x04;
    public static final int VIEW_SCALE = 0x10;
    /**
     * 0x18 is the VIEW_SCALE bit plus 0x08, and 0x28 is 0x20 plus 0x08, so neither of these two
     * implies the other.
     */
    public static final int VIEW_AUTO_SCALE = 0x18;
    public static final int VIEW_SCALE_FLIP_CENTER = 0x28;

    public static final int ALLOW_ALL_ACTIONS = 0x7F;
    public static final int DISALLOW_ALL_ACTIONS = 0x00;
    private int mask = ALLOW_ALL_ACTIONS;

    public ActionMask(int mask) {
        this.mask = mask;
    }

    public void addActionRestriction(int mask) {
        this.mask |= mask;
    }

    public void removeActionRestriction(int mask) {
        this.mask &= ~mask;
    }

    public boolean canDo(int mask) {
        return (this.mask & mask) == mask;
    }

    public int getMask() {
        return mask;
    }
}
