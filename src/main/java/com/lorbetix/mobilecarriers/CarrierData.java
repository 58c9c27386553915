package com.lorbetix.mobilecarriers;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a carrier name and its entries. The list is created on the first addEntry, so entries
 * stays null for a carrier with none.
 */
class CarrierData {
    public String name;
    List<CarrierEntry> entries;

    CarrierData(String name, Resources res) {
        this.name = name;
    }

    public class CarrierEntry {
        private String code;

        CarrierEntry(String number, int type, String name) {
            this.code = number;
        }

        String getCode() {
            return code;
        }
    }

    void addEntry(int type, String name, String code) {
        if(entries == null) { entries = new ArrayList<>(); }
        CarrierEntry entry = new CarrierEntry(name, type, code);
        entries.add(entry);
    }

}
