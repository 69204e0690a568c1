package com.norteto.ui.multipanel;

/** Grids of the multipanel: 1x1, 2x2, 3x3 and 4x4 views. */
public enum QuadLayout {
    L1(1), L4(2), L9(3), L16(4);

    final int side;

    QuadLayout(int side) {
        this.side = side;
    }
}
