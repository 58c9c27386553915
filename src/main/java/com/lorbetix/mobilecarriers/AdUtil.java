/*
 * Static, stateless ad helpers; the SMS adapter's ad branch asks getNativeExpressAdView for a view
 * built from a list item.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import java.util.List;

class AdUtil {


    static void addNativeExpressAds(Context context, int START_AD_POSITION, int ITEMS_PER_AD, List<Object> mRecyclerViewItems, RecyclerView recyclerView) {}

    static View getAdView(Context context, boolean fullScreen) {
        return null;
    }

    static View getNativeExpressAdView(Object obj) {
        return null;
    }

}
