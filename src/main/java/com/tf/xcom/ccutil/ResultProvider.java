package com.tf.xcom.ccutil;

/**
 * Gives the texts and numbers that a reference formula token points at.
 */
public interface ResultProvider {

    Double[] getNumbers(byte[] token);

    String[] getStrings(byte[] token, boolean fullEvalue);

    short getShortValue(byte[] token, int pos);

    boolean isCalculationEnabled();
}
