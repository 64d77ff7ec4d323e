/*
 * Mutable pair of float coordinates that Java serialization can write.
 */
package com.obrilor.ocrlibrary;

import java.io.Serializable;

public class FloatPoint implements Serializable {
    public float x;
    public float y;

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
