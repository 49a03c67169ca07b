/*
 * Edge filter mapped to XML element edges. apply requires a JLayer and raises
 * IllegalArgumentException, naming the layer's class, for any other Layer type it is given.
 */
package uk.co.sysatro.picjoker.imageprocessing.javaimpl;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import uk.co.sysatro.picjoker.imageprocessing.Edges;
import uk.co.sysatro.picjoker.imageprocessing.Layer;

@XStreamAlias("edges")
public class JEdges extends Edges {
    @Override
    public void apply(Layer layer) {
        if (!(layer instanceof JLayer)) {
            throw new IllegalArgumentException(
                    String.format("This filter does not support such layer: %s", layer.getClass().getName()));
        }
        JLayer jLayer = (JLayer) layer;
    }
}
