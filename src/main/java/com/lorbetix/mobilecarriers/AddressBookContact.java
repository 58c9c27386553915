/*
 * Holds a contact's name and its phone numbers, each stored through addPhone as a typeNum with
 * number, type and custom label. The Resources given to the constructor turn a standard phone type
 * into its system label, while type 0 returns the stored custom label.
 */
package com.lorbetix.mobilecarriers;

import android.content.res.Resources;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

class AddressBookContact {
    public String name;
    List<typeNum> phones_data;
    private Resources res;

    AddressBookContact(String name, Resources res) {
        this.name = name;
        this.res = res;
    }

    void addPhone(int type, String number, String label) {
        // The list is created on first use, so phones_data stays null for a contact with no
        // numbers.
        if (phones_data == null) phones_data = new ArrayList<>();
        typeNum phone = new typeNum(number, type, label);
        phones_data.add(phone);
    }

    public class typeNum {
        private String number, label;
        private int type;

        typeNum(String number, int type, String label) {
            this.number = number;
            this.type = type;
            this.label = label;
        }

        String getNumber() {
            return number;
        }

        String getLabel(){
            return type==0?label:ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, "").toString();
        }
    }
}
