// Stand-in for AndroidJhLabs' Curve (image filters): the knots and spline of com.jhlabs.image.Curve.
package com.jabistudio.androidjhlabs.filter;

public class Curve extends com.jhlabs.image.Curve {

    /** Declared again in this package so that CurvesFilter may read the 256-entry table. */
    @Override
    protected int[] makeTable() {
        return super.makeTable();
    }
}
