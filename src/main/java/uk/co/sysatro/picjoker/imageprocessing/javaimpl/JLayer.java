/*
 * Layer implementation for the javaimpl filters, stored as XML element layer; those filters check
 * for this type. blendNormal casts both arguments to JLayer, so any other Layer raises
 * ClassCastException.
 */
package uk.co.sysatro.picjoker.imageprocessing.javaimpl;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import uk.co.sysatro.picjoker.imageprocessing.Layer;

@XStreamAlias("layer")
public class JLayer extends Layer {

    @Override
    public void save(String dst) {

    }

    @Override
    protected void blendNormal(Layer baseLayer, Layer overlayLayer) {
        JLayer overlay = (JLayer) overlayLayer;
        JLayer base = (JLayer) baseLayer;

    }

    @Deprecated
    protected void blendNormal1(Layer baseLayer, Layer overlayLayer) {
    }

    @Override
    @Deprecated
    protected void blendMultiply(Layer baseLayer, Layer overlayLayer) {
    }

}
