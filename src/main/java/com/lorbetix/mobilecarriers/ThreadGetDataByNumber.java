package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up carrier and region for a number off the calling thread. Read getData only after run has
 * finished, because run replaces data instead of filling it.
 */
public class ThreadGetDataByNumber extends Thread {
    private String number;
    Map<String, Object> data = new HashMap<>();
    private Context context;

    /**
     * params must be a HashMap holding "NUMBER" (String) and "CONTEXT" (Context). Any other type
     * throws ClassCastException, and a missing NUMBER fails in run.
     */
    public ThreadGetDataByNumber(Object params) {
        @SuppressWarnings("unchecked") Map<String, Object> input_data = (HashMap<String, Object>) params;
        number = (String) input_data.get("NUMBER");
        context = (Context) input_data.get("CONTEXT");


    }

    public Map<String, Object> getData() {
        return data;
    }

    public void run() {
        boolean inMnp = false;
        // Only +79 numbers are looked up in the MNP table, without the '+', e.g. "+79001234567"
        // becomes "79001234567".
        if (number.startsWith("+79")) {
            String num = number.substring(1);
            Cursor cursor = null;
            try {
                String[] projection = {CarriersDescriptor.def.ColsMNP.CARRIER,
                        CarriersDescriptor.def.ColsMNP.REGION};
                cursor = this.context.getContentResolver().query(
                        CarriersDescriptor.def.CONTENT_URI_MNP,
                        projection,
                        "[" + CarriersDescriptor.def.ColsMNP.NUMBER + "] = (?)",
                        new String[]{num},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    data = new HashMap<>();
                    // Carrier and region are joined by CRLF into one display string.
                    String numberInfo = cursor.getString(cursor.getColumnIndex(CarriersDescriptor.def.ColsMNP.CARRIER)) +
                            "\r\n" +
                            cursor.getString(cursor.getColumnIndex(CarriersDescriptor.def.ColsMNP.REGION));
                    data.put("NumberInfo", numberInfo);
                    // Marks that the result came from the MNP table.
                    data.put("MNP_DB", 1);
                    inMnp = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Falls back to the main database when the number is not +79 or no MNP row matched.
        if (!inMnp) {
            data = Functions.queryFromMainDB(this.context, number);
        }
    }
}
