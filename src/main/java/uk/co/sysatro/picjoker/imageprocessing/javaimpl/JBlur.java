/*
 * Blur filter read from and written to XML as element blur; apply accepts only a JLayer and raises
 * IllegalArgumentException naming any other layer's class.
 */
package uk.co.sysatro.picjoker.imageprocessing.javaimpl;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import uk.co.sysatro.picjoker.imageprocessing.Blur;
import uk.co.sysatro.picjoker.imageprocessing.Layer;

@XStreamAlias("blur")
public class JBlur extends Blur {
    @Override
    public void apply(Layer layer) {
        if (!(layer instanceof JLayer)) {
            throw new IllegalArgumentException(
                    String.format("This filter does not support such layer: %s", layer.getClass().getName()));
        }
    }
}
