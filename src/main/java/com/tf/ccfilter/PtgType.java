package com.tf.ccfilter;

import com.tf.ccfilter.ptgs.PtgConstants;

/**
 * Tells the kind of a formula token from its id, in any of the three classes.
 */
public class PtgType implements PtgConstants {

    public static boolean isRef3d(byte id) {
        return isOf(id, PTG_REF_3D);
    }

    public static boolean isArea3d(byte id) {
        return isOf(id, PTG_AREA_3D);
    }

    public static boolean isRefErr3d(byte id) {
        return isOf(id, PTG_REF_ERR_3D);
    }

    public static boolean isAreaErr3d(byte id) {
        return isOf(id, PTG_AREA_ERR_3D);
    }

    public static boolean isRefList(byte id) {
        return isOf(id, PTG_REF_LIST);
    }

    private static boolean isOf(byte id, byte baseId) {
        return id == baseId || id == baseId + 0x20 || id == baseId + 0x40;
    }
}
