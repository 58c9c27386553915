// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.animation.Easing), not served:
// only the easing options the app names.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        Linear,
        EaseInQuad,
        EaseOutQuad,
        EaseInOutQuad
    }
}
