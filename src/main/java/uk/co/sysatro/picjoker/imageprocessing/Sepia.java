/*
 * Abstract filter with no settings; subclasses implement apply(Layer).
 */
package uk.co.sysatro.picjoker.imageprocessing;

public abstract class Sepia implements Filter {
}
