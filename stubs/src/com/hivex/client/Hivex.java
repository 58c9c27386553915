// Stand-in for the Hivex location SDK (com.hivex.client.Hivex), not served: the address of the KPI
// map page. The real page can't be had; it points at the stub server on this machine.
package com.hivex.client;

import android.content.Context;

public final class Hivex {
    private static final String KPI_MAPS_URL = "http://127.0.0.1:8642/kpimaps";

    private Hivex() {
    }

    public static String urlKPIMaps(Context context) {
        return KPI_MAPS_URL;
    }
}
