/*
 * Looks up what is known about phone numbers and about the device's contacts. Raw numbers are
 * cleaned by ret, expanded by retUsingIso or CheckShortNumber, and sent by returnUri to one of
 * several carrier range tables; queryFromMainDB reads a carrier and region from that table, or
 * falls back to libphonenumber through getCountry. Contact readers build LongSparseArray maps
 * keyed by digits or by contact id, and show_menu adds numbers to or removes them from the black
 * and white lists in CONTENT_URI_CHECK. The shared state is limited to the static constants and
 * date formats below and the "theme" flag in the "PREFERENCE" shared preferences, which getMyTheme
 * and getThemeColor both read.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.collection.LongSparseArray;

import com.lorbetix.mobilecarrierspro.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.lorbetix.mobilecarriers.CarriersDescriptor.def.CONTENT_URI_3;
import static com.lorbetix.mobilecarriers.CarriersDescriptor.def.CONTENT_URI_4;
import static com.lorbetix.mobilecarriers.CarriersDescriptor.def.CONTENT_URI_8;
import static com.lorbetix.mobilecarriers.CarriersDescriptor.def.CONTENT_URI_9;
import static com.lorbetix.mobilecarriers.CarriersDescriptor.def.CONTENT_URI_CHECK;
import static com.lorbetix.mobilecarriers.CarriersDescriptor.def.CONTENT_URI_INO;
import static com.lorbetix.mobilecarriers.CarriersDescriptor.def.CONTENT_URI_MNP;
import static com.lorbetix.mobilecarriers.CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS;

/**
 * Holds only static helpers and small value types, so callers never create an instance; any needed
 * Context is passed into each method.
 */
public class Functions {

    /**
     * Key under which contactInfo stores the looked-up contact id. Later queries in that method
     * read it back from the map, so it must be put before them.
     */
    private final static String CONTACT_ID = "CONTACT_ID";
    /**
     * Map keys that contactInfo fills and callers read. A key is left out of the map when the
     * contact has no such data.
     */
    final static String NUMBER = "NUMBER";
    final static String NAME = "NAME";
    final static String TYPE = "TYPE";
    final static String ORGANIZATION = "ORGANIZATION";
    final static String POSITION = "POSITION";
    final static String PHOTO = "PHOTO";
    final static String NOTE = "NOTE";
    final static String NICKNAME = "NICKNAME";
    /**
     * Sentinel returned by contactExists and stored under NAME by contactInfo when READ_CONTACTS
     * is missing or no contact matches. show_menu compares against the same text written as a
     * literal, so the two must stay equal.
     */
    final static String NO_CONTACT_INFORMATION = "NO_CONTACT_INFORMATION";
    static int DP_IN_ACTION_BAR = 18;
    static int DP_DELETE = 24;
    static int DP_PHONE = 24;
    static int DP_SIM_AND_TYPE_CALL = 10;
    static int TYPE_CALL_IN_CALL_LOG = 10;
    static int DP_SPY_SIZE = 12;
    /**
     * The one threshold behind two rules: ret rewrites a leading 8 only when the stripped number
     * has at least 8 characters, and CheckShortNumber adds a region prefix only when the number
     * has fewer than 8.
     */
    static int ShortLength = 8; //номер короче 8 символов считаем коротким
    static String FAILED = "FAILED";
    /**
     * The date formats capture Locale.getDefault() once, when the class is first loaded, so a
     * later change of the default locale does not reach them.
     */
    static DateFormat FulldateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    static DateFormat onlyDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
    static DateFormat onlyTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * The "EEEE" pattern gives the full, locale-dependent day name.
     */
    static DateFormat onlyNameOfDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault()); //for example Monday

    /**
     * One entry of a comma-separated country list. Besides the parsed fields it stores the
     * resource id of a flag drawable derived from the entry's position.
     */
    public static class Country {

        private int mNum;
        private String mName;
        private String mCountryISO;
        private int mCountryCode;
        private String mCountryCodeStr;
        private int mPriority;
        private int mResId;

        public Country(Context context, String line, int num) {
            // The line is expected as name,iso,code with an optional priority, e.g. "Name,XX,44,2"
            // gives mName "Name", mCountryISO "XX", mCountryCode 44, mCountryCodeStr "+44",
            // mPriority 2. Fewer than three fields, or a code or priority that is not an integer,
            // throws, so the caller must supply well-formed lines.
            String[] data = line.split(",");
            mNum = num;
            mName = data[0];
            mCountryISO = data[1];
            mCountryCode = Integer.parseInt(data[2]);
            mCountryCodeStr = "+" + data[2];
            // When the fourth field is absent, mPriority keeps its default of 0.
            if (data.length > 3)
                mPriority = Integer.parseInt(data[3]);

            // The drawable is named from the position with three zero-padded digits, e.g. num 5
            // gives "f005" and num 123 gives "f123". getIdentifier returns 0 when no drawable has
            // that name, so getResId can be 0.
            String filename = String.format("f%03d", num);
            mResId = context.getApplicationContext().getResources().getIdentifier(filename, "drawable", context.getApplicationContext().getPackageName());
        }

        public String getName() { return mName; }
        public String getCountryISO() { return mCountryISO; }
        public int getCountryCode() { return mCountryCode; }
        public String getCountryCodeStr() { return  mCountryCodeStr; }
        public int getPriority() { return mPriority; }
        public int getResId() { return mResId; }
        public int getNum() { return mNum; }
    }


    /**
     * Mutable record for one result row. Every string starts as "" and the migration flag starts
     * as false, so the getters return null only if a setter was given null.
     */
    static class ListModel {

        private String range = "";
        private String carrier = "";
        private String region = "";
        private String serverName = "";
        private boolean isMigrated = false;

        public void setRange(String _range) {
            range = _range;
        }

        public void setCarrier(String _carrier) {
            carrier = _carrier;
        }

        public void setRegion(String _region) {
            region = _region;
        }

        void setServerName(String _serverName) {
            serverName = _serverName;
        }

        void setMigrated(boolean _migrated) {
            isMigrated = _migrated;
        }


        public String getRange()          { return range; }

        public String getCarrier()          { return carrier; }

        public String getRegion()           { return region;  }

        String getServerName()              { return serverName;  }

        boolean checkIsMigrated()           { return isMigrated;  }
    }

    /**
     * Parcelable carrier name and count pair. The Parcel constructor must read the fields in the
     * same order writeToParcel writes them: the string first, then the int.
     */
    static class statistic implements  Parcelable {

        private String carrier_name;
        private int count;

        statistic(String name, int total) {
            carrier_name = name;
            count = total;
        }

        public String getCarrier() { return carrier_name; }

        int getCount() { return count; }

        private statistic(Parcel in) {
            carrier_name = in.readString();
            count = in.readInt();
        }

        /**
         * No file descriptors are written, so the content flags are 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(carrier_name);
            out.writeInt(count);
        }

        /**
         * Parcelable requires this public static field named CREATOR. The system uses it to
         * rebuild instances and typed arrays from a Parcel.
         */
        public static final Creator<statistic> CREATOR = new Creator<statistic>() {
            @Override
            public statistic createFromParcel(Parcel in) {
                return new statistic(in);
            }

            @Override
            public statistic[] newArray(int size) {
                return new statistic[size];
            }
        };
    }

    /**
     * Parcelable row under a GroupItem. The four strings, the int and the flag are written and
     * read in one fixed order, and changing that order on only one side corrupts every field read
     * after it.
     */
    static class ChildItem implements  Parcelable {

        String number;
        String carrier;
        String region;
        String number_type;
        int icon;
        boolean spy;

        ChildItem() {}

        /**
         * Reads in exactly the order used by writeToParcel. The flag comes back as true for any
         * non-zero byte.
         */
        private ChildItem(Parcel in) {
            number = in.readString();
            carrier = in.readString();
            region = in.readString();
            number_type = in.readString();
            icon = in.readInt();
            spy = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(number);
            out.writeString(carrier);
            out.writeString(region);
            out.writeString(number_type);
            out.writeInt(icon);
            // Parcel has no boolean writer used here, so the flag travels as the byte 1 or 0.
            out.writeByte((byte) (spy ? 1 : 0));
        }

        public static final Creator<ChildItem> CREATOR = new Creator<ChildItem>() {
            @Override
            public ChildItem createFromParcel(Parcel in) {
                return new ChildItem(in);
            }

            @Override
            public ChildItem[] newArray(int size) {
                return new ChildItem[size];
            }
        };
    }

    /**
     * Groups the ChildItem rows that belong to one contact. items starts as an empty list, so
     * callers can add to it without a null check.
     */
    static class GroupItem {

        Long contact_id;
        String name;
        List<ChildItem> items = new ArrayList<>();
    }

    /**
     * Pairs a contact id with a display name so the two can be returned together.
     */
    static class ContactNameWithId { //Object to return for meaningful spy list

        int contactId;
        String name;

        ContactNameWithId(int _contactId, String _name) {
            contactId = _contactId;
            name = _name;
        }
    }

    /**
     * getSimSlotNumber matches a subscription id against iccId to find slot_number.
     */
    static class SimInfo { //Object to return for meaningful sim info

        int slot_number; //number of sim card slot 0/1
        String iccId; //Integrated Circuit Card ID identifier = iccid

        SimInfo(int _slot_number, String _iccId) {
            slot_number = _slot_number;
            iccId = _iccId;
        }
    }

    /**
     * Turns a number prefix into a pair of bounds for a range search by padding it to a target
     * length p: zeros for the lower bound, nines for the upper one. For example, "7912" has length
     * 4 and p 11, so seven digits are added, giving "79120000000" and "79129999999". A prefix
     * already p long or longer is returned unchanged in both slots.
     */
    static String[] GetValues(String number) { //преобразуем номер для поиска

        int length = number.length();
        String[] values = new String[]{number, number};
        // p is 11 by default and 12 for the listed prefixes. The checks run in order and a later
        // match overwrites an earlier one, so "993" first sets 12 because it begins with 9, then
        // ends at 11. "380" ends at 12.
        int p = 11;

        // The number must be non-empty: this first check takes substring(0,1) before any length
        // test.
        if (number.substring(0,1).equals("9")) p = 12;
        if (number.length() >= 2) //проверка длины, чтобы substring не бросил исключение
            if (number.substring(0,2).equals("38")) p = 12;
        if (number.length() >= 3) { //проверка длины, чтобы substring не бросил исключение
            if (number.substring(0,3).equals("375")) p = 12;
            if (number.substring(0,3).equals("993")) p = 11;
        }

        // The loop runs p - length times. When length is greater than or equal to p the count is
        // zero or negative, so nothing is appended.
        for (int i = 0; i < p - length; i++) {
            values[0] = values[0] + "0";
            values[1] = values[1] + "9";
        }
        return values;
    }

    /**
     * Maps every phone number in the device contacts, reduced to digits and held as a Long, to its
     * phone type and label. Returns null, not an empty map, when READ_CONTACTS is missing on API
     * 23 or later, so callers must check for null.
     */
    static LongSparseArray<ClassNumberTypes> getNumbersType(Context context) { //used ClassNumberTypes class objects

        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LongSparseArray<ClassNumberTypes> NUMBERS_TYPE_LIST = new LongSparseArray<>();

        Cursor phones = null;
        try {

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = {ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL};

            // The MIME type is passed as a bound argument, so only phone rows of the Data table
            // are returned.
            String selection = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " in (?)";
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            String sortOrder = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;

            phones = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            // A null cursor skips the loop, and the method then returns an empty map.
            while (phones != null && phones.moveToNext()) { //scan contacts  at phone

                String NUMBER = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String customLabel = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                ClassNumberTypes currentNumberTypeObject = new ClassNumberTypes(type, customLabel, context.getResources());
                // ret runs before the digit filter, so "8 (912) 345-67-89" becomes "+79123456789"
                // and then "79123456789". A leading 8 is therefore stored as 7.
                NUMBER = ret(NUMBER).replaceAll("[^0-9]", ""); //clearn phone

                // isLong drops empty results and digit strings too long for a long. Because the
                // key is numeric, leading zeros vanish, e.g. "0123" is stored as 123. When two
                // contacts share a number, the row read later replaces the earlier one.
                if (isLong(NUMBER)) {
                    NUMBERS_TYPE_LIST.put(Long.valueOf(NUMBER), currentNumberTypeObject);
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            if (phones != null) {
                phones.close();
            }
        }
        return NUMBERS_TYPE_LIST;
    }

    /**
     * Builds a map from contact id to ClassContactNumbersInfo holding all of that contact's phone
     * numbers. Rows can be narrowed by a display-name substring and by a set of allowed account
     * types. The result keeps the order in which contacts first appear under the sort order.
     */
    static LongSparseArray<ClassContactNumbersInfo> getNumbers(Context context, String filter, Set<String> allowed_accounts) { //used ClassContactNumbersInfo class objects

        LongSparseArray<ClassContactNumbersInfo> CONTACTS_REZULT = new LongSparseArray<>();
        LongSparseArray<String> ID_ACCOUNT_LIST = new LongSparseArray<>();

        final String  ALL_SETTINGS_NOT_ACTIVE = context.getString(R.string.all_account_tag);
        // Account filtering is switched off only when the set holds exactly one entry and that
        // entry is the all-accounts tag string. A set holding the tag and other entries still
        // filters.
        boolean ALL_SETTINGS_NOT_ACTIVE_TRUE_FALSE = allowed_accounts.size() == 1 && allowed_accounts.contains(ALL_SETTINGS_NOT_ACTIVE);

        String[] projection;
        Uri uri = ContactsContract.Data.CONTENT_URI;

        if (ALL_SETTINGS_NOT_ACTIVE_TRUE_FALSE)  { //no account filter: all accounts allowed
            projection = new String[]{ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL};

        } else {

            // RAW_CONTACT_ID is requested only in this branch because only the filtering loop
            // reads it. In the other branch, getColumnIndex would not find that column.
            projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL};

            Cursor type = null;
            try {
                // With no selection this reads every raw contact, building a full raw-id to
                // account-type table before the phone rows are scanned.
                type = context.getContentResolver().query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        new String[] { ContactsContract.RawContacts._ID,
                                ContactsContract.RawContacts.ACCOUNT_TYPE },
                        null,
                        null,
                        null);

                while (type != null && type.moveToNext()) {

                    Long id = type.getLong(
                            type.getColumnIndex(ContactsContract.RawContacts._ID));
                    String account_type = type.getString(
                            type.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    ID_ACCOUNT_LIST.put(id, account_type);
                }
            } finally {
                if (type != null) {
                    type.close();
                }
            }
        }

        String selection;
        String[] selectionArgs;
        
        // An empty filter matches all phone rows. Otherwise display_name must contain the filter
        // as a LIKE pattern, so any '%' or '_' inside the filter also acts as a wildcard.
        if (filter.equals("")) {
            selection = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " in (?)";
            selectionArgs = new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        } else {
            selection = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " in (?) and display_name LIKE (?)";
            selectionArgs = new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "%" + filter + "%"};
        }

        String sortOrder = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;
        Cursor phones = null;

        try {
            phones = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (phones != null && phones.moveToNext()) {

                if(!ALL_SETTINGS_NOT_ACTIVE_TRUE_FALSE) {

                    // Each phone row is traced through its raw contact to an account type. Rows
                    // whose account type is not in allowed_accounts are skipped before any contact
                    // entry is created.
                    Long rawId = phones.getLong(phones.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)); //for account id
                    String current_account = ID_ACCOUNT_LIST.get(rawId); //for account id

                    if (!allowed_accounts.contains(current_account)) continue;
                }

                long CONTACT_ID = phones.getLong(phones.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                // The first row seen for a contact creates its entry with the display name. Later
                // rows for the same contact only add phones to that entry.
                ClassContactNumbersInfo Instance = CONTACTS_REZULT.get(CONTACT_ID);

                if (Instance == null) {

                    String displayName = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Instance = new ClassContactNumbersInfo(displayName, context.getResources());
                    CONTACTS_REZULT.put(CONTACT_ID, Instance);
                }

                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int PhoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String customLabel = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                // Type and custom label are passed through unchanged, and ClassContactNumbersInfo
                // decides how to present them.
                Instance.addPhone(PhoneType, phoneNumber, customLabel);
            }
        } finally {
            if (phones != null) {
                phones.close();
            }
        }

        return CONTACTS_REZULT;
    }

    /**
     * True only when Long.parseLong accepts the text. For example, "79123456789" and "-5" pass,
     * while "", "12a" and a 20-digit string fail.
     */
    static boolean isLong(String number) {
        boolean numberIsLong = false;
        try {
            Long.parseLong(number);
            numberIsLong = true;
        } catch (NumberFormatException e) {

        }
        return numberIsLong;
    }

    /**
     * Same test with the int range, so "3000000000" is false even though isLong accepts it.
     */
    static boolean isInteger(String number) {
        boolean numberIsInteger = false;
        try {
            Integer.parseInt(number);
            numberIsInteger = true;
        } catch (NumberFormatException e) {

        }
        return numberIsInteger;
    }

    /**
     * Returns the SIM slot for the call-log row under cur. The codes are -1 when IDS is empty,
     * when the API level is below 21, or when no SIM matches; -2 when the row has no
     * subscription_id or it is a single non-digit. Otherwise the result is a slot number. The
     * caller must have moved cur to the row.
     */
    static int getSimSlotNumber(List<SimInfo> SimList, Cursor cur, List<String> IDS) { //получаем номер слота (sim 0, sim 1)

        int rezult = -1; //no sim info

        if(IDS.size() > 0) {
            if(Build.VERSION.SDK_INT >= 21) {

                String PHONE_ACCOUNT_ID = cur.getString(cur.getColumnIndex("subscription_id"));

                if (PHONE_ACCOUNT_ID == null) {

                    rezult = -2;

                } else {

                    // A one-character id is read as a slot code that is relative to the smallest
                    // numeric entry in IDS. A longer id is compared with the ICC ids in SimList.
                    switch (PHONE_ACCOUNT_ID.length()) {

                        case 1: //code slot (0, 1 2)

                            // On one character this pattern means a single digit.
                            if (PHONE_ACCOUNT_ID.matches("[0-9]+")) {

                                int intID = Integer.valueOf(PHONE_ACCOUNT_ID);
                                int min = 0;
                                boolean isMin = false;
                                for (int i = 0; i < IDS.size(); i++) {
                                    if (isInteger(IDS.get(i))) {
                                        int current = Integer.valueOf(IDS.get(i));
                                        // The first numeric entry seeds min, and smaller ones
                                        // replace it. For example, IDS ["3","4"] with id "4" gives
                                        // 4 - 3 = 1. If IDS has no numeric entry, min stays 0 and
                                        // the result is the id itself.
                                        if (!isMin) {
                                            min = current;
                                            isMin = true;
                                        }
                                        if (current < min) {
                                            min = current;
                                        }
                                    }
                                }
                                rezult = intID - min;

                            } else rezult = -2;

                            break;

                        default: //real sim id

                            // The first SIM whose iccId equals the id, or ends it, decides the
                            // slot. An exact match is checked before the suffix match for each
                            // SIM, and the list order decides between SIMs.
                            for (SimInfo sim : SimList) {  //парсим
                                if (sim.iccId.equals(PHONE_ACCOUNT_ID)) {
                                    rezult = sim.slot_number;
                                    break;
                                }
                                // account id may end with the iccId
                                if (PHONE_ACCOUNT_ID.endsWith(sim.iccId)) {
                                    rezult = sim.slot_number;
                                    break;
                                }
                            }
                    }
                }
            }
        }
        return rezult;
    }

    /**
     * Expands a number that has no '+' to E.164 using the given ISO region code. If the number is
     * not valid for that region or cannot be parsed, it is returned as given. A number that
     * already starts with '+' is never touched.
     */
    static String retUsingIso(String number, String COUNTRY_ISO) {

        if(!number.startsWith("+")) {

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = null;

            try {
                // The region code is upper-cased for libphonenumber. An unknown or empty region
                // makes parse throw for numbers without '+', and that exception leads to the
                // original text being returned.
                phoneNumber = phoneUtil.parse(number, COUNTRY_ISO.toUpperCase(Locale.getDefault()));
                boolean isValid = phoneUtil.isValidNumber(phoneNumber);
                if (isValid) {
                    // E.164 output is '+', the country code and the national number with no
                    // separators, which matches the form that ret produces for leading-8 numbers.
                    String formatedPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    number = formatedPhoneNumber;
                }
            }
            catch (NumberParseException e) {
                String ex = e.toString();
                Log.d("TAG", "Unable to parse phoneNumber " + ex);
            }
        }
        return number;
    }

    /**
     * The context must be an Activity, because it is cast without a check. Returns true when the
     * activity is finishing or, on API 17 and later, already destroyed.
     */
    static boolean isActivityFinishedOrDestroyed(Context context) {
        boolean rezult = false;
        Activity curActivity = (Activity) context;

        // isDestroyed exists only from API 17, so older versions can report only isFinishing.
        if (Build.VERSION.SDK_INT > 16) {
            if (curActivity.isDestroyed() || curActivity.isFinishing())
                rezult = true;
        } else { if (curActivity.isFinishing()) rezult = true; }
        return rezult;
    }

    /**
     * Returns "" for null. Otherwise it removes '-', '(', ')', '.' and all whitespace; '+' and any
     * other characters are kept.
     */
    public static String ret(String ish) { //strip separators from a phone number

        String clear_number = "";

        if (ish != null) {

            clear_number = ish.replace("-", "").replace("(", "").replace(")", "").replace(".", "").replaceAll("\\s+","");

            // The rule applies after stripping. For example, "8 (912) 345-67-89" becomes
            // "89123456789", which has 11 characters, so the result is "+79123456789". A short
            // number such as "8800" stays unchanged.
            if(clear_number.startsWith("8") && clear_number.length() >= ShortLength) //leading 8 is replaced with +7
                clear_number = "+7" + clear_number.substring(1);
        }
        return clear_number;
    }

    /**
     * Only prefixes when all three conditions hold. For example, "1234" with flag true and
     * region_code "7" gives "+71234". A number of 8 or more characters, a false flag or an empty
     * region code leaves it as is.
     */
    static String CheckShortNumber(String number, Boolean flag, String region_code) { //prefix short numbers with the region code

        if (number.length() < ShortLength && flag && !region_code.equals("")) number = "+" + region_code + number;

        return number;
    }

    /**
     * Chooses which carrier range table to search from the leading digits. Country code 7 is split
     * by its second digit, every other first digit goes to CONTENT_URI_INO, and an empty input
     * keeps the CONTENT_URI_9 default.
     */
    static Uri returnUri(String number) {

        Uri retUri = CONTENT_URI_9;
        // The '+' is dropped so that "+79..." and "79..." choose the same table.
        if (number.startsWith("+")) number = number.substring(1);

        if (number.length() > 0) {

            if (number.substring(0, 1).equals("7")) { //russian code

                // A lone "7" skips the split and keeps the default.
                if (number.length() > 1) {

                    String case_pattern = number.substring(1, 2);
                    int selector;
                    // The second digit is first mapped to a selector so the next switch can group
                    // cases. The digits 0, 1, 2 and 5 give -1.
                    switch (case_pattern) {
                        case "9":
                            selector = 0;
                            break;
                        case "4":
                            selector = 1;
                            break;
                        case "8":
                            selector = 2;
                            break;
                        case "3":
                            selector = 3;
                            break;
                        case "7":
                            selector = 4;
                            break;
                        case "6":
                            selector = 5;
                            break;
                        default:
                            selector = -1;
                    }
                    // A selector of -1 matches no case, so those numbers keep the CONTENT_URI_9
                    // default.
                    switch (selector) {
                        case 0:

                            // The third and fourth digits "40" send the number to CONTENT_URI_INO.
                            // For example, "79401234567" goes to INO, while "79123456789" stays on
                            // CONTENT_URI_9. Numbers shorter than four digits cannot be tested and
                            // stay on CONTENT_URI_9.
                            if (number.length() >= 4) {
                                if (number.substring(2, 4).equals("40")) retUri = CONTENT_URI_INO; //check in DB for other carrier
                                else retUri = CONTENT_URI_9;
                            } else {
                                retUri = CONTENT_URI_9;
                            }
                            break;

                        case 1:
                            retUri = CONTENT_URI_4;
                            break;
                        case 2:
                            // The same "40" test as for a second digit of 9, but with
                            // CONTENT_URI_8 as the table when the test fails.
                            if (number.length() >= 4) { //другие коды
                                if (number.substring(2, 4).equals("40"))
                                    retUri = CONTENT_URI_INO; //check in DB for other carrier
                                else retUri = CONTENT_URI_8;
                            } else {
                                retUri = CONTENT_URI_8;
                            }
                            break;
                        case 3:
                            retUri = CONTENT_URI_3;
                            break;
                        case 4:
                            retUri = CONTENT_URI_INO;
                            break;
                        case 5:
                            retUri = CONTENT_URI_INO;
                            break;
                    }
                }

            } else { //other countries
                retUri = CONTENT_URI_INO;
            }
        }
        return retUri;

    }

    /**
     * Describes a number from libphonenumber's offline data when no table row matched. The result
     * is the carrier name, a "\r\n" and the geographic description, or whichever of the two is
     * non-empty, in the default locale. It returns "" when both are empty, when the number is
     * invalid or when parsing fails.
     */
    private static String getCountry(String number) {

        String returnValue = "";
        Locale myLocale = Locale.getDefault();
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // A '+' is added so parsing with an empty region works: the country code then comes
            // from the number itself.
            Phonenumber.PhoneNumber user_number = phoneUtil.parse(number.startsWith("+") ? number : "+"+number, "");

            if (phoneUtil.isValidNumber(user_number)) {
                PhoneNumberOfflineGeocoder phoneNumberOfflineGeocoder = PhoneNumberOfflineGeocoder.getInstance();
                PhoneNumberToCarrierMapper number_carrier = PhoneNumberToCarrierMapper.getInstance();
                String carrier = number_carrier.getNameForNumber(user_number, myLocale);
                String location = phoneNumberOfflineGeocoder.getDescriptionForNumber(user_number, myLocale);

                // Both lookups return "" when they have no data. So a carrier alone, a location
                // alone, or both joined by a line break are the possible non-empty results.
                if(!carrier.equals("")) returnValue = carrier;
                if(!location.equals("")) {
                    if (returnValue.equals("")) returnValue = location;
                    else returnValue += "\r\n" + location;
                }

            }
        } catch (NumberParseException e) {}
        return returnValue;
    }

    /**
     * Chooses a carrier logo by testing the lower-cased carrier text against fixed keys. The first
     * matching branch wins, so for a text that contains two keys the branch higher up decides.
     * Most keys match anywhere in the text, and short keys of two or three letters also match
     * inside longer words. The Context is used only to compare against the welcome message.
     */
    public static int returnIconCarrier(String text, Context context) {
        int CARRIER_ICON;

        String s = text.toLowerCase(Locale.getDefault());

        if (s.contains("тримоб")) CARRIER_ICON = R.drawable.icon_3mob;
        else if (s.contains("airtel")) CARRIER_ICON = R.drawable.icon_airtel;
        else if (s.contains("комкор") || s.contains("акадо")) CARRIER_ICON = R.drawable.icon_akado;
        else if (s.contains("altel")) CARRIER_ICON = R.drawable.icon_altel;
        else if (s.contains("асвт")) CARRIER_ICON = R.drawable.icon_asvt;
        else if (s.contains("bakcell")) CARRIER_ICON = R.drawable.icon_bakcell;
        else if (s.contains("башинформсвязь")) CARRIER_ICON = R.drawable.icon_bashtel;
        else if (s.contains("билайн") || s.contains("vimpelcom") || s.contains("арментел")) CARRIER_ICON = R.drawable.icon_beeline;
        else if (s.contains("белтелеком")) CARRIER_ICON = R.drawable.icon_beltelecom;
        else if (s.contains("bsnl")) CARRIER_ICON = R.drawable.icon_bsnl;
        else if (s.contains("china mobile")) CARRIER_ICON = R.drawable.icon_china_mobile;
        else if (s.contains("china telecom")) CARRIER_ICON = R.drawable.icon_china_telecom;
        else if (s.contains("china unicom")) CARRIER_ICON = R.drawable.icon_china_unicom;
        else if (s.contains("комстар")) CARRIER_ICON = R.drawable.icon_comstar;
        else if (s.contains("eplus")) CARRIER_ICON = R.drawable.icon_eplus;
        else if (s.contains("эр-телеком")) CARRIER_ICON = R.drawable.icon_ertelecom;
        else if (s.contains("etisalat")) CARRIER_ICON = R.drawable.icon_etisalat;
        else if (s.contains("феникс")) CARRIER_ICON = R.drawable.icon_feniks;
        else if (s.contains("газпром")) CARRIER_ICON = R.drawable.icon_gazprom;
        else if (s.contains("глобал телеком")) CARRIER_ICON = R.drawable.icon_global_telecom;
        else if (s.contains("globe")) CARRIER_ICON = R.drawable.icon_globe;
        else if (s.contains("инвест мобайл")) CARRIER_ICON = R.drawable.icon_gold_telecom;
        else if (s.contains("idea")) CARRIER_ICON = R.drawable.icon_idea;
        else if (s.contains("interdnestrcom")) CARRIER_ICON = R.drawable.icon_idc;
        else if (s.contains("iнтертелеком")) CARRIER_ICON = R.drawable.icon_intertelecom_ua;
        else if (s.contains("интертелеком")) CARRIER_ICON = R.drawable.icon_intertelecom;
        else if (s.contains("казахтелеком")) CARRIER_ICON = R.drawable.icon_kazakhtelecom;
        else if (s.contains("київстар")) CARRIER_ICON = R.drawable.icon_kievstar;
        else if (s.contains("комтел")) CARRIER_ICON = R.drawable.icon_komtel;
        else if (s.contains("крымтелеком")) CARRIER_ICON = R.drawable.icon_ktk;
        else if (s.contains("твои мобильные технологи")) CARRIER_ICON = R.drawable.icon_letai;
        else if (s.contains("life:)")) CARRIER_ICON = R.drawable.icon_life;
        else if (s.contains("лтк")) CARRIER_ICON = R.drawable.icon_ltk;
        else if (s.contains("лугаком")) CARRIER_ICON = R.drawable.icon_lugakom;
        else if (s.contains("манго")) CARRIER_ICON = R.drawable.icon_mango;
        else if (s.contains("maxis")) CARRIER_ICON = R.drawable.icon_maxis;
        else if (s.contains("мегафон")) CARRIER_ICON = R.drawable.icon_megafon;
        else if (s.contains("мгтс")) CARRIER_ICON = R.drawable.icon_mgts;
        else if (s.contains("mobifone")) CARRIER_ICON = R.drawable.icon_mobifone;
        else if (s.contains("moldtelecom")) CARRIER_ICON = R.drawable.icon_moldtelecom;
        else if (s.contains("мотив")) CARRIER_ICON = R.drawable.icon_motiv;
        else if (s.contains("mtn")) CARRIER_ICON = R.drawable.icon_mtn_group;
        else if (s.contains("мтс") || s.contains("ums")) CARRIER_ICON = R.drawable.icon_mts;
        else if (s.contains("mt:s")) CARRIER_ICON = R.drawable.icon_mts_serbia;
        else if (s.contains("мтт")) CARRIER_ICON = R.drawable.icon_mtt;
        else if (s.contains("nar mobile")) CARRIER_ICON = R.drawable.icon_narmobile;
        else if (s.contains("нэт бай нэт")) CARRIER_ICON = R.drawable.icon_nbn;
        else if (s.contains("норильск-телеком")) CARRIER_ICON = R.drawable.icon_norilsk;
        else if (s.contains("o2")) CARRIER_ICON = R.drawable.icon_o2;
        else if (s.contains("омские кабельные сети")) CARRIER_ICON = R.drawable.icon_omsk_cab_seti;
        else if (s.contains("orange")) CARRIER_ICON = R.drawable.icon_orange;
        else if (s.contains("peoplenet")) CARRIER_ICON = R.drawable.icon_peoplenet;
        else if (s.contains("perfectum mobile")) CARRIER_ICON = R.drawable.icon_perfectum_mobile;
        else if (s.contains("reliance")) CARRIER_ICON = R.drawable.icon_reliance;
        else if (s.contains("ростелеком") || s.contains("рт-мобайл")) CARRIER_ICON = R.drawable.icon_rst;
        else if (s.contains("ржд")) CARRIER_ICON = R.drawable.icon_rzd;
        else if (s.contains("сбербанк")) CARRIER_ICON = R.drawable.icon_sberbank;
        else if (s.contains("севмобайл")) CARRIER_ICON = R.drawable.icon_sevmobile;
        else if (s.contains("сибтелеком")) CARRIER_ICON = R.drawable.icon_sibtelecom;
        else if (s.contains("синт")) CARRIER_ICON = R.drawable.icon_sint;
        else if (s.contains("скай-1800") || s.contains("скай линк")) CARRIER_ICON = R.drawable.icon_skylink;
        else if (s.contains("смартс")) CARRIER_ICON = R.drawable.icon_smarts;
        else if (s.contains("stc")) CARRIER_ICON = R.drawable.icon_stc;
        else if (s.contains("t-mobile")) CARRIER_ICON = R.drawable.icon_t_mobile;
        else if (s.contains("таттелеком")) CARRIER_ICON = R.drawable.icon_tattelecom;
        else if (s.contains("tele2") || s.contains("теле2")) CARRIER_ICON = R.drawable.icon_tele2;
        else if (s.contains("telefónica")) CARRIER_ICON = R.drawable.icon_telefonica;
        else if (s.contains("телемир")) CARRIER_ICON = R.drawable.icon_telemir;
        else if (s.contains("telenor")) CARRIER_ICON = R.drawable.icon_telenor;
        else if (s.contains("telkomsel")) CARRIER_ICON = R.drawable.icon_telkomsel;
        else if (s.contains("тинькофф")) CARRIER_ICON = R.drawable.icon_tinkoff;
        else if (s.contains("tim")) CARRIER_ICON = R.drawable.icon_tim;
        else if (s.contains("точиктелеком")) CARRIER_ICON = R.drawable.icon_to4iktelecom;
        else if (s.contains("altyn asyr")) CARRIER_ICON = R.drawable.icon_tmcell;
        else if (s.contains("транстелеком")) CARRIER_ICON = R.drawable.icon_ttk;
        else if (s.contains("turkcell") || s.contains("lifecell")) CARRIER_ICON = R.drawable.icon_turkcell;
        else if (s.contains("türkmentelekom")) CARRIER_ICON = R.drawable.icon_turkmentelecom;
        else if (s.startsWith("ucell") || s.startsWith("kcell") || s.startsWith("tcell") || s.contains("azercell") || s.contains("moldcell")) CARRIER_ICON = R.drawable.icon_ucell;
        else if (s.contains("ucom")) CARRIER_ICON = R.drawable.icon_ucom;
        else if (s.contains("укртелеком")) CARRIER_ICON = R.drawable.icon_ukrtelecom;
        else if (s.contains("unite")) CARRIER_ICON = R.drawable.icon_unite;
        else if (s.contains("uzmobile") || s.contains("uztelecom")) CARRIER_ICON = R.drawable.icon_uzmobile;
        else if (s.contains("вайнах телеком")) CARRIER_ICON = R.drawable.icon_vainah;
        else if (s.contains("velcom")) CARRIER_ICON = R.drawable.icon_velcom;
        else if (s.contains("vietnamobile")) CARRIER_ICON = R.drawable.icon_vietnamobile;
        else if (s.contains("viettel")) CARRIER_ICON = R.drawable.icon_viettel;
        else if (s.contains("vinaphone")) CARRIER_ICON = R.drawable.icon_vinaphone;
        else if (s.contains("vip")) CARRIER_ICON = R.drawable.icon_vip;
        else if (s.contains("vodafone")) CARRIER_ICON = R.drawable.icon_vodafone;
        else if (s.contains("волна мобайл")) CARRIER_ICON = R.drawable.icon_volna;
        else if (s.contains("xl")) CARRIER_ICON = R.drawable.icon_xl;
        else if (s.contains("win-mobile")) CARRIER_ICON = R.drawable.icon_win;
        else if (s.contains("yota")) CARRIER_ICON = R.drawable.icon_yota;
        else if (s.equals(context.getResources().getString(R.string.welcome_message).toLowerCase(Locale.getDefault()))) CARRIER_ICON = R.drawable.s_tap_to_close;
        else CARRIER_ICON = R.drawable.empty;

        return CARRIER_ICON;
    }

    /**
     * Reads the locale from the resource configuration rather than Locale.getDefault(). On API 24
     * and later it is the first entry of the locale list; earlier versions have only the single
     * deprecated field.
     */
    static Locale getCurrentLocale(Context context) {

        Locale locale;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lower-case hex characters, or null if the
     * algorithm or the encoding is unavailable.
     */
    public static String md5(String sourceString) {

        String md5 = null;

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(sourceString.getBytes("UTF-8"));
            byte[] array = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Formatter renders a negative byte as its unsigned value, so each byte always
                // gives exactly two digits. For example, -1 gives "ff" and 10 gives "0a".
                sb.append(String.format("%02x", array[i]));
            }
            md5 = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return md5;
    }

    /**
     * The "theme" flag in the "PREFERENCE" preferences selects the dark style when true. When the
     * flag is absent it defaults to false, so the light style is used.
     */
    public static int getMyTheme(Context context){
        SharedPreferences sp = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean flag_theme = sp.getBoolean("theme", false);
        return flag_theme ? R.style.MyThemeDark : R.style.MyThemeLight;
    }

    /**
     * Resolves the current theme's windowBackground attribute, following references, and returns
     * the data field of the resolved value.
     */
    static int getStatisticBackgroundColor(Context context) {

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        return typedValue.data;
    }

    /**
     * Gives the foreground color that contrasts with the theme: white for the dark theme and black
     * for the light one. reverse swaps them, so the dark theme with reverse gives black.
     */
    static int getThemeColor(Context context, boolean reverse) {

        SharedPreferences sp = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean flag_theme = sp.getBoolean("theme", false);
        int rezultColor = flag_theme ? Color.WHITE : Color.BLACK;

        if (reverse) {
            rezultColor = rezultColor == Color.WHITE ? Color.BLACK : Color.WHITE;
        }
        return rezultColor;
    }

    /**
     * Shows a popup for one number with black-list, white-list and copy items, plus an MNP check
     * item for mobile numbers beginning with +79. Each list item either adds or removes depending
     * on whether the number is already on that list. List changes happen only after a yes/cancel
     * dialog is confirmed.
     */
    static void show_menu(final String num, View view, final Context ctx) {

        // The private-number label is not a real number, so only a toast is shown and no menu is
        // built.
        if(num.equals(ctx.getString(R.string.private_number))) {
            Toast.makeText(ctx, ctx.getString(R.string.private_number_ca_not_to_handle), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean already_in_black_list = false;
        boolean already_in_white_list = false;
        Cursor cursor = null;
        // Two forms of the number are used: number_temp, after ret, for copying and for the MNP
        // check, and number, which is also expanded with the network country ISO, as the key for
        // the list tables.
        final String number_temp = ret(num);

        TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        final String number = retUsingIso(number_temp, tm.getNetworkCountryIso());
        final Context cntx = ctx;
        try {
            // List entries live in CONTENT_URI_CHECK with description set to the list's resource
            // string and date set to the number, a newline and a name. The LIKE pattern number +
            // "%" therefore finds an entry by its leading number, and it also matches any stored
            // text that begins with these digits.
            String[] projection = {"date"};
            cursor = ctx.getContentResolver().query(CONTENT_URI_CHECK, projection,
                    "[description]=(?) and [date] like (?)",
                    new String[]{ctx.getResources().getString(R.string.BLACKLISTNUMBERS), number + "%"}, null);
            if (cursor != null && cursor.moveToNext()) {already_in_black_list = true;}
            // The first cursor is closed here because the variable is reused for the second query;
            // the finally block closes only the last cursor assigned to it.
            if (cursor != null) cursor.close();

            cursor = ctx.getContentResolver().query(CONTENT_URI_CHECK, projection,
                    "[description]=(?) and [date] like (?)",
                    new String[]{ctx.getResources().getString(R.string.WHITELISTNUMBERS), number + "%"}, null);
            if (cursor != null && cursor.moveToNext()) {already_in_white_list = true;}

        } finally {
            if (cursor != null)
                cursor.close();
        }

        // The click handler matches items by their title text, so each label is fixed here from
        // the list state read above.
        final String menu_black_item = already_in_black_list ? ctx.getString(R.string.delete_from_blacklist) : ctx.getString(R.string.add_to_black_list);
        final String menu_white_item = already_in_white_list ? ctx.getString(R.string.delete_from_whitelist) : ctx.getString(R.string.add_to_white_list);
        final String check_for_mnp = ctx.getString(R.string.mnp_checking);
        final String menu_copy = ctx.getString(R.string.copy);

        // Anonymous listeners can read only final locals, so the flags are copied into final
        // variables.
        final boolean t_black = already_in_black_list;
        final boolean t_white = already_in_white_list;

        PopupMenu menu = new PopupMenu(ctx, view);
        menu.getMenu().add(menu_black_item);
        menu.getMenu().add(menu_white_item);
        menu.getMenu().add(menu_copy);

        // number_temp must be 12 characters starting with "+79", i.e. +7 and ten digits starting
        // with 9. Because ret already rewrote a leading 8, "89123456789" qualifies as well.
        if(number_temp.length() == 12 && number_temp.startsWith("+79")) {
            menu.getMenu().add(check_for_mnp);
        }

        // Items are told apart by comparing their titles with the strings built above, and the
        // first matching label is handled.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.toString().equals(menu_black_item)) {

                    if (t_black) {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener is attached to both buttons, but only the
                                // positive button acts; cancel just closes the dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The delete uses the same prefix pattern as the lookup,
                                        // so every matching entry in this list is removed.
                                        ctx.getContentResolver().delete(CONTENT_URI_CHECK, "[description] = (?) and [date] like (?)",
                                                new String[]{ctx.getResources().getString(R.string.BLACKLISTNUMBERS), number + "%"});
                                        Toast.makeText(ctx, ctx.getString(R.string.removed_from_black_list, number), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setMessage(ctx.getString(R.string.delete_number_from_black_list, num)).setPositiveButton
                                (ctx.getString(R.string.yes), dialogClickListener).setNegativeButton(ctx.getString(R.string.cancel), dialogClickListener).setCancelable(true).show();

                    } else {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The entry's name is the contact's display name when the
                                        // raw number matches a contact; otherwise the default
                                        // string resource is used.
                                        String name = ctx.getString(R.string.neizvestno);

                                        String contact_name = Functions.contactExists(num, ctx);
                                        if (!contact_name.equals("NO_CONTACT_INFORMATION")) name = contact_name;
                                        ContentValues initialValues = new ContentValues();
                                        // The stored text begins with the expanded number, so the
                                        // prefix lookup at the top finds it the next time the menu
                                        // opens.
                                        initialValues.put("date", number + "\n" + name);
                                        initialValues.put("description", ctx.getResources().getString(R.string.BLACKLISTNUMBERS));
                                        ctx.getContentResolver().insert(CONTENT_URI_CHECK, initialValues);
                                        Toast.makeText(cntx, ctx.getString(R.string.added_to_black_list, number), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setMessage(num + " " + ctx.getString(R.string.add_to_black_list) + "?").setPositiveButton
                                (ctx.getString(R.string.yes), dialogClickListener).setNegativeButton(ctx.getString(R.string.cancel), dialogClickListener).setCancelable(true).show();
                    }

                } else {

                    if (item.toString().equals(menu_white_item)) {

                        if (t_white) {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Mirrors the black-list removal with the white-list
                                            // description.
                                            ctx.getContentResolver().delete(CONTENT_URI_CHECK, "[description] = (?) and [date] like (?)",
                                                    new String[]{ctx.getResources().getString(R.string.WHITELISTNUMBERS), number + "%"});
                                            Toast.makeText(ctx, ctx.getString(R.string.removed_from_white_list, number), Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage(ctx.getString(R.string.delete_number_from_white_list, num)).setPositiveButton
                                    (ctx.getString(R.string.yes), dialogClickListener).setNegativeButton(ctx.getString(R.string.cancel), dialogClickListener).setCancelable(true).show();

                        } else {

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:

                                            String name = ctx.getString(R.string.neizvestno);
                                            String contact_name = Functions.contactExists(num, ctx);
                                            if (!contact_name.equals("NO_CONTACT_INFORMATION")) name = contact_name;
                                            ContentValues initialValues = new ContentValues();
                                            initialValues.put("date", number + "\n" + name);
                                            initialValues.put("description", ctx.getResources().getString(R.string.WHITELISTNUMBERS));
                                            // Inserts through the application context's resolver
                                            // into the same URI the other branches use.
                                            ctx.getApplicationContext().getContentResolver().insert(CONTENT_URI_CHECK, initialValues);
                                            Toast.makeText(cntx, ctx.getString(R.string.added_to_white_list, number), Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage(num + " " + ctx.getString(R.string.add_to_white_list) + "?").setPositiveButton
                                    (ctx.getString(R.string.yes), dialogClickListener).setNegativeButton(ctx.getString(R.string.cancel), dialogClickListener).setCancelable(true).show();
                        }

                    } else {

                        if (item.toString().equals(menu_copy)) {
                            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clipboard gets number_temp, the text before region expansion,
                            // and the toast shows the same value.
                            ClipData clip = ClipData.newPlainText("label", number_temp);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(ctx, ctx.getString(R.string.number_copied, number_temp), //number before retUsingIso(number)
                                    Toast.LENGTH_SHORT).show();
                        }

                        if (item.toString().equals(check_for_mnp)) {
                            Intent i = new Intent(ctx, ActivitySearch.class);
                            // The leading '+' is dropped, so "+79123456789" is passed as
                            // "79123456789" under the NUMBER extra.
                            i.putExtra("NUMBER", number_temp.substring(1));
                            ctx.startActivity(i);
                        }
                    }
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        menu.show();
    }

    /**
     * Returns the display name of the first contact whose phone matches the number, or the
     * NO_CONTACT_INFORMATION sentinel when READ_CONTACTS is missing or nothing matches.
     */
    static String contactExists(String number, Context context) {

        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return NO_CONTACT_INFORMATION;
        }

        String name = NO_CONTACT_INFORMATION;
        // The number is URI-encoded and appended to the PhoneLookup filter URI, so characters such
        // as '+' or spaces survive in the path. The provider does the phone-number matching.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                name =      cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return name;
    }

    /**
     * Builds a signed bulk lookup URL and returns "" unless SLA, UID and secret are all non-empty.
     * The descriptor carries the current Unix time in seconds and the MD5 of the body. The signing
     * then runs in two steps that depend on each other's output.
     */
    static String build_bulk_query(String base64Body, String SLA, String UID, String secret, String android_id) {

        String rezult = "";
        if(!SLA.equals("") && !UID.equals("") && !secret.equals("") ) {

            long unixTime = System.currentTimeMillis() / 1000L;
            String keyPaidFree = "0"; //free version
            rezult = "v4-sla" + SLA + "-uid" + UID + "-sign" + secret + "-reqLOOKUP_BY_NUMBER=number:+70000000000=v:" + keyPaidFree + "=loc:ru_RU=did:" + android_id
                    + "=format:no=source:mnp=bulk:yes=country:russia=ts:" + String.valueOf(unixTime) + "=postmd5:" + md5(base64Body);
            // key1 is the MD5 of the whole descriptor, which still contains the secret. The secret
            // text is then replaced by key1, and key2 is the MD5 of that result with a fixed
            // suffix appended.
            String key1 = md5(rezult);

            if(key1 != null) {
                rezult = rezult.replace(secret, key1);
                String key2 = md5(rezult + "earth");

                if (key2 != null) {
                    // The final form is host, "/s/", key2, "/", descriptor. If either md5 call
                    // returns null, the host prefix is never added and the descriptor is returned
                    // as it stands at that step.
                    rezult = CarrierUtils.lookupHost() + "/s/" + key2 + "/" + rezult; //create query
                }
            }

        }

        return rezult;
    }

    /**
     * Returns a map with NumberInfo, the text to display, and MNP_DB. MNP_DB is 0 when a range row
     * in the table chosen by returnUri covers the number, and -1 when the text came from
     * getCountry or the no-data string.
     */
    static Map<String, Object> queryFromMainDB(Context context, String number) {

        Cursor cursor = null; Map<String, Object> info;
        try {

            String[] projection = {"carrier", "region"};
            String num_no_plus_for_query  = number;
            if (number.startsWith("+")) num_no_plus_for_query = number.substring(1);
            // returnUri receives the number with any '+'; the range bounds are compared with the
            // digits alone. Only the first returned row is used when several ranges cover the
            // number.
            cursor = context.getContentResolver().query(returnUri(number), projection, "[first] <= (?) and [last] >= (?)",
                    new String[]{num_no_plus_for_query, num_no_plus_for_query}, null);

            if (cursor != null && cursor.moveToFirst()) {

                info = new HashMap<>();
                // Carrier and region are joined with "\r\n", the same separator getCountry uses,
                // so callers can split both sources alike.
                String NumberInfo = cursor.getString(cursor.getColumnIndex("carrier")) + "\r\n" + cursor.getString(cursor.getColumnIndex("region"));
                info.put("NumberInfo", NumberInfo);
                info.put("MNP_DB", 0); //data from DB

            } else { //not found in base, return number_country or number_carrier/region

                info = new HashMap<>();
                String NumberInfo = getCountry(number);
                // When libphonenumber also knows nothing, the localized no-data string is shown
                // instead of an empty string.
                if (NumberInfo.equals("")) NumberInfo = context.getResources().getString(R.string.no_data);
                info.put("NumberInfo", NumberInfo);
                info.put("MNP_DB", -1); //data is not in the DB, based on Functions
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Collects what the contacts provider holds for the number. Without READ_CONTACTS, or when no
     * contact matches, the map holds only NAME set to the sentinel. Otherwise it holds NAME,
     * NUMBER, TYPE and CONTACT_ID, optional ORGANIZATION, POSITION, NOTE and NICKNAME, and PHOTO,
     * which may be null.
     */
    static HashMap<String, Object> contactInfo(String number, Context context) {

        HashMap<String, Object> info = new HashMap<>();
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            info.put(NAME, NO_CONTACT_INFORMATION);
        } else {

            ContentResolver cr = context.getContentResolver();
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL};
            Cursor cur = cr.query(lookupUri, mPhoneNumberProjection, null, null, null);

            try {
                if (cur != null && cur.moveToFirst()) {

                    info.put(NAME, cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                    info.put(NUMBER, cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.NUMBER)));

                    // Type 0 is the custom type, whose text lives in LABEL. Any other type is
                    // turned into the platform's localized label.
                    if(cur.getInt(cur.getColumnIndex(ContactsContract.PhoneLookup.TYPE)) == 0){
                        info.put(TYPE, cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LABEL)));
                    }else{
                        int type = cur.getInt(cur.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
                        String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
                        info.put(TYPE, label);
                    }

                    info.put(CONTACT_ID, cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup._ID)));

                } else {
                    info.put(NAME, NO_CONTACT_INFORMATION);
                    // Returning from inside try still runs finally, so the lookup cursor is closed
                    // before the early exit.
                    return info;
                }
            } finally {
                if (cur != null)
                    cur.close();
            }

            String[] mProjection =
                    {
                            ContactsContract.CommonDataKinds.Organization.COMPANY,
                            ContactsContract.CommonDataKinds.Organization.TITLE
                    };

            String where = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
            // Every later query is keyed by the CONTACT_ID put above, so that put must precede
            // them. Each detail kind is fetched by its own MIME type, and only the first row of
            // each is used.
            String[] whereParams = new String[]{info.get(CONTACT_ID).toString(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

            cur = cr.query(ContactsContract.Data.CONTENT_URI, mProjection, where, whereParams, null);

            try {
                if (cur != null && cur.moveToFirst()) { //Organization -> work, add to info
                    info.put(ORGANIZATION, cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
                    info.put(POSITION, cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
                }
            } finally {
                if (cur != null)
                    cur.close();
            }

            String[] mProjection1 = {ContactsContract.CommonDataKinds.Note.DATA1};
            where = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParams1 = new String[]{info.get(CONTACT_ID).toString(), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
            cur = cr.query(ContactsContract.Data.CONTENT_URI, mProjection1, where, whereParams1, null);
            try {
                if (cur != null && cur.moveToFirst()) { //Note ->  add to info
                    info.put(NOTE, cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Note.DATA1)));
                }
            } finally {
                if (cur != null)
                    cur.close();
            }

            String[] mProjection2 = {ContactsContract.CommonDataKinds.Nickname.DATA1};
            where = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParams2 = new String[]{info.get(CONTACT_ID).toString(), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
            cur = cr.query(ContactsContract.Data.CONTENT_URI, mProjection2, where, whereParams2, null);
            try {
                if (cur != null && cur.moveToFirst()) {//Nickname -> add to info
                    info.put(NICKNAME, cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA1)));
                }
            } finally {
                if (cur != null)
                    cur.close();
            }

            // PHOTO is always put on this path, with null when the contact has no photo.
            info.put(PHOTO, getPhotoBitmap(info.get(CONTACT_ID).toString(), context));
        }


        return info;
    }

    /**
     * Parses the id as a long, opens the contact's photo stream and decodes it. Returns null when
     * there is no photo stream or the data cannot be decoded. A non-numeric id throws
     * NumberFormatException, which is not caught here.
     */
    static Bitmap getPhotoBitmap(String id, Context context) {
        Bitmap photo = null;

        try {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id)));

            if (inputStream != null) {
                photo = BitmapFactory.decodeStream(inputStream);
            }
            assert inputStream != null;
            if (inputStream != null) {inputStream.close();}

        } catch (IOException e) {
            // An IOException is only logged, and whatever bitmap was decoded before it is still
            // returned.
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Looks for an exact number match in the MNP table and returns its carrier, or "" when there
     * is none. It uses the application context held by ApplicationContext, so callers do not pass
     * a Context.
     */
    public static String getDataInBDPN(String number) {

        Cursor curs = null; String CARRIER_IN_BDPN = "";
        try {

            String[] projection = {"carrier"};
            curs = ApplicationContext.getAppContext().getContentResolver().query(CONTENT_URI_MNP, projection, "[number] = (?)",
                    new String[]{number}, null);
            if (curs != null && curs.moveToFirst()) {CARRIER_IN_BDPN = curs.getString(curs.getColumnIndex("carrier"));}
        } finally { if(curs != null) curs.close();}

        return CARRIER_IN_BDPN;
    }

    /**
     * Returns the number itself when it is listed in the unmigrated-numbers table and ""
     * otherwise, so callers can treat a non-empty result as membership.
     */
    public static String getDataInCheckedUnmigratedNumbers(String number) {

        Cursor curs = null; String UNMIGRATED_NUMBER = "";
        try {

            String[] projection = {"number"};
            curs = ApplicationContext.getAppContext().getContentResolver().query(CONTENT_URI_UNMIGRATED_NUMBERS, projection, "[number] = (?)",
                    new String[]{number}, null);
            if (curs != null && curs.moveToFirst()) {
                UNMIGRATED_NUMBER = curs.getString(curs.getColumnIndex("number"));
            }
        } finally { if(curs != null) curs.close();}

        return UNMIGRATED_NUMBER;
    }

    /**
     * Parses HTML into styled text. On API 24 and later, FROM_HTML_MODE_LEGACY keeps the same
     * block handling as the one-argument form used on older versions.
     */
    static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            result = Html.fromHtml(html);
        }
        return result;
    }

}
