package com.tf.calcview.util;

public class NumberUtil {

    /**
     * @return 0.0 for -0.0, and every other value as it is.
     */
    public static double normalize(double d) {
        return d == 0 ? 0.0 : d;
    }
}
