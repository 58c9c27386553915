/*
 * Collects one contact's name and its phone entries. Each typeNum entry reads its display label
 * through the outer object's Resources, so an entry belongs to the ClassContactNumbersInfo that
 * created it.
 */
package com.lorbetix.mobilecarriers;

import android.content.res.Resources;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

class ClassContactNumbersInfo {
    public String name;
    List<typeNum> phones_data;
    private Resources res;

    ClassContactNumbersInfo(String name, Resources res) {
        this.name = name;
        this.res = res;
    }

    void addPhone(int type, String number, String label) {
        // phones_data stays null until the first addPhone, so a contact with no phones has a null
        // list, not an empty one.
        if (phones_data == null) {
            phones_data = new ArrayList<>();
        }
        typeNum phone = new typeNum(number, type, label);
        phones_data.add(phone);
    }


    public class typeNum {
        private String number;
        private int type;
        private String label;

        typeNum(String number, int type, String label) {
            this.number = number;
            this.type = type;
            this.label = label;
        }

        String getNumber() {
            return number;
        }

        String getLabel() {
            // Type 0 is Phone.TYPE_CUSTOM, so the stored label is shown. Any other type gets the
            // localised system label.
            if (type == 0) {
                return label;
            } else {
                return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, "").toString();
            }
        }

    }
}
