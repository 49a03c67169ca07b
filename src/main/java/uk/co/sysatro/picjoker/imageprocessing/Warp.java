/*
 * Abstract warp step in the Filter family, with no members.
 */
package uk.co.sysatro.picjoker.imageprocessing;

public abstract class Warp implements Filter {
}
