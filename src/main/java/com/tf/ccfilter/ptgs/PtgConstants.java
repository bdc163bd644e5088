package com.tf.ccfilter.ptgs;

/**
 * The base ids of formula tokens (ptgs). A token's id is its base id plus a class offset of
 * 0x00, 0x20 or 0x40.
 */
public interface PtgConstants {
	/** the union operator, written after the second and each later item of a ref list */
	byte PTG_UNION = 0x10;
	/** the marker that starts a ref list */
	byte PTG_REF_LIST = 0x29;
	byte PTG_REF_3D = 0x3A;
	byte PTG_AREA_3D = 0x3B;
	byte PTG_REF_ERR_3D = 0x3C;
	byte PTG_AREA_ERR_3D = 0x3D;
}
