package com.lorbetix.mobilecarriers;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a contact's name and its phone entries. The list is created on the first addEntry, so
 * entries stays null for a contact with none.
 */
class CarrierData {
    public String name;
    List<CarrierEntry> entries;

    CarrierData(String name, Resources res) {
        this.name = name;
    }

    public class CarrierEntry {
        private String number;

        CarrierEntry(String number, int type, String label) {
            this.number = number;
        }

        String getNumber() {
            return number;
        }
    }

    void addEntry(int type, String number, String label) {
        if(entries == null) { entries = new ArrayList<>(); }
        CarrierEntry entry = new CarrierEntry(number, type, label);
        entries.add(entry);
    }

}
