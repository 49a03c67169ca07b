/*
 * Sepia filter mapped to XML element sepia; its apply takes any Layer without a JLayer type check.
 */
package uk.co.sysatro.picjoker.imageprocessing.javaimpl;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import uk.co.sysatro.picjoker.imageprocessing.Layer;
import uk.co.sysatro.picjoker.imageprocessing.Sepia;

@XStreamAlias("sepia")
public class JSepia extends Sepia {
    @Override
    public void apply(Layer layer) {

    }
}
