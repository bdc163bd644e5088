/*
 * Holds whether a book calculates automatically; it stays true until setAutoCalc(false) is called.
 */
package com.tf.ccdoc;

/**
 * A book's calculation settings.
 */
public class CalcSettings {
    private boolean autoCalc = true;

    public boolean isAutoCalc() {
        return autoCalc;
    }

    public void setAutoCalc(boolean autoCalc) {
        this.autoCalc = autoCalc;
    }
}
