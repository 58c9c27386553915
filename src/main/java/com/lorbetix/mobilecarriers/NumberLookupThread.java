/*
 * Resolves a number's carrier and region on a background thread, first from the local content
 * provider table at MNP_URI and otherwise through CarrierUtils.lookupNumberInfo. The constructor
 * takes a map holding NUMBER and CONTEXT. Callers read getResult once the thread has ended; until
 * run replaces it, the result is an empty map.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

class NumberLookupThread extends Thread {
    private String number;
    private Context context;
    Map<String, Object> result = new HashMap();

    NumberLookupThread(Object params) {
        HashMap<String, Object> parameters = (HashMap) params;
        number = (String) parameters.get("NUMBER");
        this.context = (Context) parameters.get("CONTEXT");
    }

    public Map<String, Object> getResult() {
        return this.result;
    }

    @Override
    public void run() {
        boolean lookupComplete = false;
        if (number.startsWith("+79")) {
            // Only +79 numbers use the table, looked up without the plus: "+79161234567" searches
            // for "79161234567". The first matching row gives the carrier and region, joined by
            // CRLF, and MNP_DB is set to 1.
            String searchNumber = number.substring(1);
            Cursor c = null;
            try {
                c = this.context.getContentResolver().query(CarriersContract.PathUris.MNP_URI, new String[]{"carrier", "region"}, "[number] = (?)", new String[]{searchNumber}, null);
                if (c != null && c.moveToFirst()) {
                    this.result = new HashMap();
                    String info = c.getString(c.getColumnIndex("carrier")) + "\r\n" + c.getString(c.getColumnIndex("region"));
                    this.result.put("NumberInfo", info);
                    this.result.put("MNP_DB", 1);
                    lookupComplete = true;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        if (!lookupComplete) {
            this.result = CarrierUtils.lookupNumberInfo(this.context, number);
        }
    }
}
