// Stand-in for AndroidJhLabs' CurvesFilter (image filters): maps each colour channel of ARGB pixels through a curve's table.
package com.jabistudio.androidjhlabs.filter;

public class CurvesFilter {
    private int[] rTable, gTable, bTable;

    /** One curve for all channels, or three: R, G, B. */
    public void setCurves(Curve[] curves) {
        rTable = curves[0].makeTable();
        gTable = curves.length == 1 ? rTable : curves[1].makeTable();
        bTable = curves.length == 1 ? rTable : curves[2].makeTable();
    }

    /** Changes the pixels in place and returns them; alpha is kept. */
    public int[] filter(int[] argb, int w, int h) {
        for (int i = 0; i < w * h; i++) {
            int p = argb[i];
            argb[i] = (p & 0xff000000) | (rTable[(p >> 16) & 0xff] << 16) | (gTable[(p >> 8) & 0xff] << 8) | bTable[p & 0xff];
        }
        return argb;
    }
}
