/*
 * Provides toView, which ignores its argument and always returns null.
 */
package com.lorbetix.mobilecarriers;

import android.view.View;

class ViewHelper {
    static View toView(Object object) {
        return null;
    }
}
