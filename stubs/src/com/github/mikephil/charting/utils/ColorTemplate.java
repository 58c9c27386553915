// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.utils.ColorTemplate), not served:
// one palette for slices.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static final int[] MATERIAL_COLORS = {
            Color.rgb(0x42, 0xA5, 0xF5), Color.rgb(0xEF, 0x53, 0x50), Color.rgb(0x66, 0xBB, 0x6A),
            Color.rgb(0xFF, 0xCA, 0x28), Color.rgb(0xAB, 0x47, 0xBC), Color.rgb(0x26, 0xA6, 0x9A),
            Color.rgb(0xFF, 0x70, 0x43), Color.rgb(0x8D, 0x6E, 0x63)
    };
}
