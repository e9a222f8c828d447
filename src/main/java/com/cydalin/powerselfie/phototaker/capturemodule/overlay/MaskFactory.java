/*
 * Maps a mask type number to a new mask, 0 for none and 1 to 10 for the shapes listed; any other
 * number returns null, and MaskView then draws no mask.
 */
package com.cydalin.powerselfie.phototaker.capturemodule.overlay;

public class MaskFactory {
    public static int currentType = 1; // default is circle

    public static BaseMask createMask(int maskType) {
        BaseMask mask = null;
        // currentType is static and records the last requested type for every caller, even one
        // that gets null. The byte cast wraps values outside −128 to 127, so 300 is stored as 44.
        currentType = (byte)maskType;
        switch (maskType) {
            case 0:
                mask = new NoMask();
                break;
            case 1:
                mask = new CircleMask();
                break;
            case 2:
                mask = new VerticalEllipse();
                break;
            case 3:
                mask = new HorizontalEllipse();
                break;
            case 4:
                mask = new TriangleUp();
                break;
            case 5:
                mask = new TriangleDown();
                break;
            case 6:
                mask = new Diamond();
                break;
            case 7:
                mask = new FourPointStar();
                break;
            case 8:
                mask = new Trapezoid();
                break;
            case 9:
                mask = new HeartMask();
                break;
            case 10:
                mask = new FivePointStar();
                break;
            default:
                break;
        }

        return mask;
    }
}
