/*
 * Warp filter mapped to XML element warp. apply checks that the layer is a JLayer and raises
 * IllegalArgumentException with the layer's class name for any other type.
 */
package uk.co.sysatro.picjoker.imageprocessing.javaimpl;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import uk.co.sysatro.picjoker.imageprocessing.Layer;
import uk.co.sysatro.picjoker.imageprocessing.Warp;

@XStreamAlias("warp")
public class JWarp extends Warp {
    @Override
    public void apply(Layer layer) {
        if (!(layer instanceof JLayer)) {
            throw new IllegalArgumentException(
                    String.format("This filter does not support such layer: %s", layer.getClass().getName()));
        }
        JLayer jLayer = (JLayer) layer;
    }
}
