/*
 * Adds nothing to PicJokerApplication and only gives the free package its own application class.
 */
package uk.co.sysatro.picjokerfree;

import uk.co.sysatro.picjoker.PicJokerApplication;

public class PicJokerApplicationFree extends PicJokerApplication {
}
