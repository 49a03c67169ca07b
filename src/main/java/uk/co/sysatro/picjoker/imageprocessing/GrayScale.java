/*
 * Abstract filter with no settings; subclasses implement apply(Layer).
 */
package uk.co.sysatro.picjoker.imageprocessing;

public abstract class GrayScale implements Filter {
}
