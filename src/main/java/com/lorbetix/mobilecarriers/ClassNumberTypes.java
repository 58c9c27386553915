/*
 * Turns a phone type and custom label into display text. Type 0 (Phone.TYPE_CUSTOM) returns the
 * stored label, and any other type gets the localised system label from the given Resources.
 */
package com.lorbetix.mobilecarriers;

import android.content.res.Resources;
import android.provider.ContactsContract;

public class ClassNumberTypes {
    private int type;
    private String label;
    private Resources res;

    ClassNumberTypes(int type, String label, Resources res) {
        this.type = type;
        this.label = label;
        this.res = res;
    }

    String getLabel() {
        if (type == 0) {
            return label;
        } else {
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, "").toString();
        }
    }

}
