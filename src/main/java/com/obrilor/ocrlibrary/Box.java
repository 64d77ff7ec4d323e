/*
 * Mutable holder of two corner points; the constructor stores the values as given, without
 * ordering them.
 */
package com.obrilor.ocrlibrary;

/**
 * A detected rectangle from (x1, y1), its top left, to (x2, y2), its bottom right.
 */
public class Box {
    public int x1;
    public int y1;
    public int x2;
    public int y2;

    public Box(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
