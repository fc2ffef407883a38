/*
 * Two fully opaque brand colors stored as packed ARGB integers.
 */
package com.valnotro.util;

import android.graphics.Color;

public class YogiColor
{
    public final static int YogiOrange = Color.argb(255,  242,92,20 );
    public final static int YogiTurquoise = Color.argb(255,  21,205,205 );
}
