/*
 * Static helpers for phone numbers, carriers and contacts, plus small data holders passed between
 * screens. A number usually goes through normalizePhone, then toInternationalFormat, and then into
 * a content-provider query. That query either picks a range table with getCarrierUri, checks the
 * MNP and unmigrated tables, or reads the black and white lists. When the range tables have no
 * match, libphonenumber supplies country and carrier text. showNumberMenu runs this path and
 * passes its results to MenuClickListener. The "PREFERENCE" shared preferences file is shared
 * state read by the theme, menu color and lookup host helpers, and written by RemoteConfigTask.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lorbetix.mobilecarrierspro.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CarrierUtils {

    //Constant
    static int TITLE_SIZE = 18;
    /**
     * These size constants are static but not final, so a reassignment anywhere changes the value
     * for every later reader.
     */
    static int HEADER_SIZE = 24;
    static int BODY_SIZE = 20;
    static int ICON_SIZE = 24;
    static int SMALL_SPACING = 10;
    static int MEDIUM_SPACING = 12;
    /**
     * Boundary used in two places: normalizePhone turns a leading 8 into +7 only at this length or
     * more, and addPlusPrefix adds a local code only below it. Example: "8123456" (7 digits) stays
     * as it is, while "81234567" (8 digits) becomes "+71234567".
     */
    static int MIN_NUMBER_LENGTH = 8;
    static String FAILED_STATUS = "FAILED";
    //Formatters
    static DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    /**
     * Each formatter is built once, at class load, with the default locale of that moment; a later
     * locale change does not reach them. DAY_OF_WEEK_FORMAT gives the full weekday name in that
     * locale.
     */
    static DateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
    static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    static DateFormat DAY_OF_WEEK_FORMAT = new SimpleDateFormat("EEEE", Locale.getDefault());

    //Возвращает два варианта номера, дополненных нулями и девятками до нужной длины в зависимости от кода страны
    static String[] getPaddedVariants(String number) {
        // Builds the lowest and highest numbers that share this prefix at the target length, by
        // padding one copy with zeros and the other with nines. The target length is 11 by default
        // and 12 for a leading 9, "38" or "375"; "993" is checked last and sets it back to 11,
        // overriding the leading-9 rule. An empty string throws at substring(0,1).
        int length = number.length();
        String[] result = new String[]{number, number};
        int requiredLength;
        if (number.substring(0,1).equals("9")){
            requiredLength = 12;
        }
        else{requiredLength = 11;}
        if (number.length()>=2){
            if (number.substring(0,2).equals("38")) {
                requiredLength = 12;
            }
        }
        if (number.length()>=3){
            if (number.substring(0,3).equals("375")) {
                requiredLength = 12;
            }
        }
        if (number.length()>=3){
            if (number.substring(0,3).equals("993")) {
                requiredLength = 11;
            }
        }
        // Example: "7912" has length 4 and target 11, so seven digits are appended, giving
        // "79120000000" and "79129999999". When the input is already at or above the target length
        // the loop does not run and both entries equal the input.
        for (int i = 0; i < requiredLength-length; i++) {
            result[0] += "0";
            result[1] +="9";
        }
        return result;
    }

    //Переводит номер в международный формат
    static String toInternationalFormat(String phone, String countryCode) {
        // With no country code there is nothing to parse against, so the input comes back
        // unchanged.
        if (TextUtils.isEmpty(countryCode)) {
            return phone;
        }
        // A number that already has a plus is taken as international and returned as is. Otherwise
        // it is parsed against the upper-cased region, and only a number libphonenumber judges
        // valid is rewritten to E.164. For example, a valid "89161234567" with "ru" becomes
        // "+79161234567".
        if (!phone.startsWith("+")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, countryCode.toUpperCase(Locale.getDefault()));
                if (phoneUtil.isValidNumber(phoneNumber)) {
                    phone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
            } catch (NumberParseException e) {
                Log.d("TAG", "Unable to parse phoneNumber " + e.toString());
            }
        }
        return phone;
    }

    //Получает дополнительную информации о номере
    private static String getNumberDescription(String phone) {
        // Returns "" when the number is invalid or cannot be parsed, so callers can test for the
        // empty string.
        String result = "";
        Locale currentLocale = Locale.getDefault();
        try {
            if(!phone.startsWith("+")) {
                phone = "+" + phone;
            }
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // A plus is forced onto the number above and the region is left empty, so parsing
            // succeeds only when the digits begin with a country calling code.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, "");
            if (phoneUtil.isValidNumber(numberProto)) {
                PhoneNumberToCarrierMapper carrierMapper = PhoneNumberToCarrierMapper.getInstance();
                String countryName = PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(numberProto, currentLocale);
                String carrier = carrierMapper.getNameForNumber(numberProto, currentLocale);

                if (countryName.equals("")) {
                    countryName = "";
                }
                // Returns the country text alone, the carrier alone, or both joined by "\r\n",
                // depending on which of the two is non-empty.
                if (carrier.equals("")) {
                    return countryName;
                } else {
                    if (countryName.equals("")) {
                        return carrier;
                    }
                    return countryName + "\r\n" + carrier;
                }
            }
        } catch (NumberParseException ignored) {

        }
        return result;
    }

    static int getWindowBackgroundColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, references are followed. The raw data word of the resolved
        // windowBackground attribute is returned, and it is a color int when the theme sets that
        // attribute to a color.
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        return typedValue.data;
    }

    //Проверяет, закрыта ли или уничтожена ли активити
    static boolean isActivityGone(Context context){
        // The context must be an Activity, or the cast throws ClassCastException. isDestroyed
        // exists only from API 17, so older devices check isFinishing alone.
        Activity activity = (Activity) context;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed() || activity.isFinishing();
        }else{
            return activity.isFinishing();
        }
    }
    //Получает заголовок секции, в зависимости от ФИО
    static String getContactSectionLetter(String name) {
        String s;
        // Null, empty and all-blank names get "#". Names are trimmed before splitting, so a name
        // that still contains a space has text on both sides of its first space.
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        name = name.trim();
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        if (name.length() > 0) {
            // Examples: "john smith" gives "JS", and "123 Ann" gives "A" because the "#" from a
            // non-letter first word is dropped. "Ann 123" gives "A", and "1 2" gives "#". Only the
            // first two words count, and a double space leaves split[1] empty, which adds nothing.
            if (name.contains(" ")) {
                String[] split = name.split(" ");
                if (split[0].length() > 0 && Character.isLetter(split[0].charAt(0))) {
                    s = split[0].substring(0, 1).toUpperCase(Locale.getDefault());
                } else {
                    s = "#";
                }
                if (split[1].length() > 0 && Character.isLetter(split[1].charAt(0))) {
                    if (s.equals("#")) {
                        s = "";
                    }
                    s += split[1].substring(0, 1).toUpperCase(Locale.getDefault());
                }

            } else {
                // A single word takes its first character, upper-cased, even when that character
                // is a digit or a symbol: "7up" gives "7".
                s = name.substring(0, 1).toUpperCase(Locale.getDefault());
            }
            return s;
        }
        return "#";
    }
    //Проверяет, является ли строка числом
    static boolean isInteger(String number) {
        try {
            // Null and text outside the int range both end in NumberFormatException and so give
            // false. A leading sign is accepted. Example: "3000000000" is false here but true for
            // isLong.
            Integer.parseInt(number);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
    //Проверяет, является ли строка длинным числом
    static boolean isLong(String number) {
        try {
            // Accepts anything Long.parseLong accepts, including a leading "+" or "-". Null gives
            // false.
            Long.parseLong(number);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
    //Получает MD5-хэш строки
    public static String md5(String string) {
        String hMd5;
        hMd5 = null;
        MessageDigest md5;
        try {
            // Returns null if MD5 or UTF-8 is unavailable, and the exception is swallowed.
            // buildLookupUrl checks for that null.
            md5 = MessageDigest.getInstance("MD5");
            byte[] array = md5.digest(string.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // "%02x" formats each byte as two lowercase hex digits, with negative bytes taken
                // unsigned (-1 becomes "ff"). The 16-byte digest therefore always yields 32
                // characters.
                sb.append(String.format("%02x", array[i]));
            }
            hMd5 = sb.toString();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignore) {

        }
        return hMd5;
    }

    //Убирает из строки все символы, кроме цифр и точек
    static String stripNonDigits(String s){
        if(TextUtils.isEmpty(s)){
            return "";
        }
        // Keeps digits and dots only: "+7 (916) 1.2" becomes "79161.2". Null and empty input give
        // "".
        return s.replaceAll("[^\\d.]","");
    }

    //Переводит телефон в формат +79999999999
    public static String normalizePhone(String string) {
        if (TextUtils.isEmpty(string))
            return "";
        // The plus is detected before all non-digits are stripped, because stripping would remove
        // it.
        boolean startsWithPlus = string.trim().startsWith("+");
        string = string.replaceAll("\\D+", "");
        if (startsWithPlus) {
            string = "+" + string;
        } else if (string.startsWith("8") && string.length() >= MIN_NUMBER_LENGTH) {
            string = "+7" + string.substring(1);
        }
        return string;
    }

    //Получает ID ресурса с логотипом оператора
    public static int getCarrierIconResource(String carrier) {
        // The lower-cased name is matched against keys in the order written, and the first match
        // wins. So when a name contains two keys, the earlier branch decides. Most keys use
        // contains, and a few use startsWith. Names matching no key keep the empty drawable. A
        // null carrier throws here.
        int result = R.drawable.empty;
        carrier = carrier.toLowerCase(Locale.getDefault());
        if (carrier.contains("a1")){result = R.drawable.icon_a1;}
        else if (carrier.contains("тримоб")){result = R.drawable.icon_3mob;}
        else if (carrier.contains("airtel")){result = R.drawable.icon_airtel;}
        else if (carrier.contains("комкор")){result = R.drawable.icon_akado;}
        else if (carrier.contains("акадо")){result = R.drawable.icon_akado;}
        else if (carrier.contains("altel")){result = R.drawable.icon_altel;}
        else if (carrier.contains("асвт")){result = R.drawable.icon_asvt;}
        else if (carrier.contains("bakcell")){result = R.drawable.icon_bakcell;}
        else if (carrier.contains("башинформсвязь")){result = R.drawable.icon_bashtel;}
        else if (carrier.contains("билайн")
                || carrier.contains("beeline")
                || carrier.contains("vimpelcom")
                || carrier.contains("арментел")
                || carrier.contains("buzton")){result = R.drawable.icon_beeline;}
        else if (carrier.contains("белтелеком")){result = R.drawable.icon_beltelecom;}
        else if (carrier.contains("bsnl")){result = R.drawable.icon_bsnl;}
        else if (carrier.contains("цифра один")){result = R.drawable.icon_cifra_odin;}
        else if (carrier.contains("china mobile")){result = R.drawable.icon_china_mobile;}
        else if (carrier.contains("china telecom")){result = R.drawable.icon_china_telecom;}
        else if (carrier.contains("china unicom")){result = R.drawable.icon_china_unicom;}
        else if (carrier.contains("комстар")){result = R.drawable.icon_comstar;}
        else if (carrier.contains("дэни колл")){result = R.drawable.icon_danycom;}
        else if (carrier.contains("east telecom")){result = R.drawable.icon_east;}
        else if (carrier.contains("eplus")){result = R.drawable.icon_eplus;}
        else if (carrier.contains("эр-телеком")){result = R.drawable.icon_ertelecom;}
        else if (carrier.contains("etisalat")){result = R.drawable.icon_etisalat;}
        else if (carrier.contains("феникс")){result = R.drawable.icon_feniks;}
        else if (carrier.contains("газпром")){result = R.drawable.icon_gazprom;}
        else if (carrier.contains("глобал телеком")){result = R.drawable.icon_global_telecom;}
        else if (carrier.contains("globe")){result = R.drawable.icon_globe;}
        else if (carrier.contains("инвест мобайл")){result = R.drawable.icon_gold_telecom;}
        else if (carrier.contains("idea")){result = R.drawable.icon_idea;}
        else if (carrier.contains("interdnestrcom")){result = R.drawable.icon_idc;}
        else if (carrier.contains("iнтертелеком")){result = R.drawable.icon_intertelecom_ua;}
        else if (carrier.contains("интертелеком")){result = R.drawable.icon_intertelecom;}
        else if (carrier.startsWith("izi")){result = R.drawable.icon_izi;}
        else if (carrier.contains("казахтелеком")){result = R.drawable.icon_kazakhtelecom;}
        else if (carrier.contains("київстар")){result = R.drawable.icon_kievstar;}
        else if (carrier.contains("комтел")){result = R.drawable.icon_komtel;}
        else if (carrier.contains("крымтелеком")){result = R.drawable.icon_ktk;}
        else if (carrier.contains("твои мобильные технологи")){result = R.drawable.icon_letai;}
        else if (carrier.contains("life:)")){result = R.drawable.icon_life;}
        else if (carrier.contains("лтк")){result = R.drawable.icon_ltk;}
        else if (carrier.contains("лугаком")){result = R.drawable.icon_lugakom;}
        else if (carrier.contains("манго")){result = R.drawable.icon_mango;}
        else if (carrier.contains("maxis")){result = R.drawable.icon_maxis;}
        else if (carrier.contains("мегафон")){result = R.drawable.icon_megafon;}
        else if (carrier.contains("мгтс")){result = R.drawable.icon_mgts;}
        else if (carrier.contains("mobifone")){result = R.drawable.icon_mobifone;}
        else if (carrier.contains("moldtelecom")){result = R.drawable.icon_moldtelecom;}
        else if (carrier.contains("мотив")){result = R.drawable.icon_motiv;}
        else if (carrier.contains("mtn")){result = R.drawable.icon_mtn_group;}
        else if (carrier.contains("мтс")){result = R.drawable.icon_mts;}
        else if (carrier.contains("mt:s")){result = R.drawable.icon_mts_serbia;}
        else if (carrier.contains("мтт")){result = R.drawable.icon_mtt;}
        else if (carrier.contains("nar mobile")){result = R.drawable.icon_narmobile;}
        else if (carrier.contains("нэт бай нэт")){result = R.drawable.icon_nbn;}
        else if (carrier.contains("норильск-телеком")){result = R.drawable.icon_norilsk;}
        else if (carrier.contains("o2")){result = R.drawable.icon_o2;}
        else if (carrier.contains("омские кабельные сети")){result = R.drawable.icon_omsk_cab_seti;}
        else if (carrier.contains("orange")
                || carrier.contains("эквант")
                || carrier.contains("оранж бизнес")){result = R.drawable.icon_orange;}
        else if (carrier.contains("peoplenet")){result = R.drawable.icon_peoplenet;}
        else if (carrier.contains("perfectum mobile")){result = R.drawable.icon_perfectum_mobile;}
        else if (carrier.contains("reliance")){result = R.drawable.icon_reliance;}
        else if (carrier.contains("ростелеком")
                || carrier.contains("рт-мобайл")){result = R.drawable.icon_rst;}
        else if (carrier.contains("ржд")){result = R.drawable.icon_rzd;}
        else if (carrier.contains("сбербанк")){result = R.drawable.icon_sberbank;}
        else if (carrier.contains("севмобайл")){result = R.drawable.icon_sevmobile;}
        else if (carrier.contains("сибтелеком")){result = R.drawable.icon_sibtelecom;}
        else if (carrier.contains("синт")){result = R.drawable.icon_sint;}
        else if (carrier.contains("sharq telekom")){result = R.drawable.icon_sharq;}
        else if (carrier.contains("скай-1800")
                || carrier.contains("скай линк")){result = R.drawable.icon_skylink;}
        else if (carrier.contains("смартс")){result = R.drawable.icon_smarts;}
        else if (carrier.contains("stc")){result = R.drawable.icon_stc;}
        else if (carrier.contains("t-mobile")){result = R.drawable.icon_t_mobile;}
        else if (carrier.contains("таттелеком")){result = R.drawable.icon_tattelecom;}
        else if (carrier.contains("tele2") || carrier.contains("теле2")){result = R.drawable.icon_tele2;}
        else if (carrier.contains("telefónica")){result = R.drawable.icon_telefonica;}
        else if (carrier.contains("телемир")){result = R.drawable.icon_telemir;}
        else if (carrier.contains("telenor")){result = R.drawable.icon_telenor;}
        else if (carrier.contains("telkomsel")){result = R.drawable.icon_telkomsel;}
        else if (carrier.contains("тинькофф")){result = R.drawable.icon_tinkoff;}
        else if (carrier.contains("tim")){result = R.drawable.icon_tim;}
        else if (carrier.contains("точиктелеком")){result = R.drawable.icon_to4iktelecom;}
        else if (carrier.contains("altyn asyr")){result = R.drawable.icon_tmcell;}
        else if (carrier.contains("транстелеком")){result = R.drawable.icon_ttk;}
        else if (carrier.contains("lifecell")
                || carrier.contains("turkcell")){result = R.drawable.icon_turkcell;}
        else if (carrier.contains("türkmentelekom")){result = R.drawable.icon_turkmentelecom;}
        else if (carrier.startsWith("ucell")
                || carrier.startsWith("kcell")
                || carrier.startsWith("tcell")
                || carrier.contains("azercell")
                || carrier.contains("moldcell")){result = R.drawable.icon_ucell;}
        else if (carrier.contains("ucom")){result = R.drawable.icon_ucom;}
        else if (carrier.contains("укртелеком")){result = R.drawable.icon_ukrtelecom;}
        else if (carrier.contains("unite")){result = R.drawable.icon_unite;}
        else if (carrier.contains("ums")){result = R.drawable.icon_ums;}
        else if (carrier.contains("uzmobile")
                || carrier.contains("uztelecom")){result = R.drawable.icon_uzmobile;}
        else if (carrier.contains("вайнах телеком")){result = R.drawable.icon_vainah;}
        else if (carrier.contains("vietnamobile")){result = R.drawable.icon_vietnamobile;}
        else if (carrier.contains("viettel")){result = R.drawable.icon_viettel;}
        else if (carrier.contains("vinaphone")){result = R.drawable.icon_vinaphone;}
        else if (carrier.contains("vip")){result = R.drawable.icon_vip;}
        else if (carrier.contains("virgin connect")){result = R.drawable.icon_virgin_connect;}
        else if (carrier.contains("vodafone")){result = R.drawable.icon_vodafone;}
        else if (carrier.contains("волна мобайл")){result = R.drawable.icon_volna;}
        else if (carrier.contains("втб мобайл")){result = R.drawable.icon_vtb;}
        else if (carrier.contains("xl")){result = R.drawable.icon_xl;}
        else if (carrier.contains("win-mobile")){result = R.drawable.icon_win;}
        else if (carrier.contains("yota")){result = R.drawable.icon_yota;}
        else if (carrier.contains("аврора телеком")){result = R.drawable.icon_aurora;}
        else if (carrier.contains("белитон")){result = R.drawable.icon_beliton;}
        else if (carrier.contains("воентелеком")){result = R.drawable.icon_voentelecom;}
        else if (carrier.contains("деловая сеть - иркутск")){result = R.drawable.icon_dsi;}
        else if (carrier.contains("глобалтел")){result = R.drawable.icon_globaltel;}
        else if (carrier.contains("глонасс")){result = R.drawable.icon_glonas;}
        else if (carrier.contains("джи ти эн ти")){result = R.drawable.icon_gtnt;}
        else if (carrier.contains("интеграл")){result = R.drawable.icon_integral;}
        else if (carrier.contains("иридиум")){result = R.drawable.icon_iridium;}
        else if (carrier.contains("кватроплюс")){result = R.drawable.icon_kvatroplus;}
        else if (carrier.contains("лайкамобайл")){result = R.drawable.icon_lycamobile;}
        else if (carrier.contains("матрикс телеком")){result = R.drawable.icon_matrix;}
        else if (carrier.contains("мостелеком")){result = R.drawable.icon_mostelecom;}
        else if (carrier.contains("рткомм.ру")){result = R.drawable.icon_rtcomm;}
        else if (carrier.contains("сим телеком")){result = R.drawable.icon_sim_sim;}
        else if (carrier.contains("морсвязьспутник")){result = R.drawable.icon_marsat;}
        else if (carrier.equals(ApplicationContext.getAppContext().getResources().getString(R.string.welcome_message).toLowerCase(Locale.getDefault()))){
            // The last branch matches the welcome message text, compared in lower case, and gives
            // it a close-hint image instead of a logo.
            result = R.drawable.s_tap_to_close;
        }
        return result;
    }

    //Выбирает таблицу диапазонов номеров по первым цифрам номера
    static Uri getCarrierUri(String number){
        // The table defaults to NUMBERS_9_URI. That default is returned for an empty number, a
        // bare "7", and numbers starting with 7 whose second digit is 0, 1, 2 or 5, since those
        // leave operatorGroup at -1.
        Uri result = CarriersContract.PathUris.NUMBERS_9_URI;
        //убираем плюс в начале из строки
        if (number.startsWith("+")){
            number = number.substring(1);
        }
        int operatorGroup = -1;
        if (number.length()>0){
            if(number.substring(0,1).equals("7")){
                if (number.length()>1){
                    String operatorCode = number.substring(1,2);
                    // The second digit picks a group: 9 maps to 0, 4 to 1, 8 to 2, 3 to 3, 7 to 4
                    // and 6 to 5. The if-chain below turns the group into a table.
                    switch(operatorCode){
                        case "3":
                            operatorGroup = 3;
                            break;
                        case "8":
                            operatorGroup = 2;
                            break;
                        case "4":
                            operatorGroup = 1;
                            break;
                        case "9":
                            operatorGroup = 0;
                            break;
                        case "6":
                            operatorGroup = 5;
                            break;
                        case "7":
                            operatorGroup = 4;
                            break;

                    }
                    // Within groups 0 and 2, "40" in the third and fourth digits sends the number
                    // to the INO table. For example, "79401234567" goes to INO, while
                    // "79161234567" stays in the 9 table and "78121234567" goes to the 8 table.
                    if (operatorGroup==0){
                        if (number.length()>=4){
                            if (number.substring(2,4).equals("40")){
                                result = CarriersContract.PathUris.NUMBERS_INO_URI;
                            }
                            else{
                                result = CarriersContract.PathUris.NUMBERS_9_URI;
                            }
                        }
                        else{
                            result = CarriersContract.PathUris.NUMBERS_9_URI;
                        }
                    }

                    if (operatorGroup==1){
                        result = CarriersContract.PathUris.NUMBERS_4_URI;
                    }
                    if (operatorGroup==2){
                        if (number.length()>=4){
                            if (number.substring(2,4).equals("40")){
                                result = CarriersContract.PathUris.NUMBERS_INO_URI;
                            }
                            else{
                                result = CarriersContract.PathUris.NUMBERS_8_URI;
                            }
                        }
                        else{
                            result = CarriersContract.PathUris.NUMBERS_8_URI;
                        }
                    }
                    if (operatorGroup==3){
                        result = CarriersContract.PathUris.NUMBERS_3_URI;
                    }
                    if (operatorGroup==4){
                        result = CarriersContract.PathUris.NUMBERS_INO_URI;
                    }
                    if (operatorGroup==5){
                        result = CarriersContract.PathUris.NUMBERS_INO_URI;
                    }
                }
            }
            else{
                // Any number whose first digit is not 7 goes to the INO table.
                result = CarriersContract.PathUris.NUMBERS_INO_URI;
            }

        }

        return result;
    }

    //Ищет оператора номера в базе MNP по точному совпадению номера
    public static String getCarrierByNumber(String number) {
        Cursor cursor = null;
        String carrier = "";
        try {
            String[] projection = new String[]{"carrier"};
            ContentResolver contentResolver = ApplicationContext.getAppContext().getContentResolver();
            Uri uri = CarriersContract.PathUris.MNP_URI;
            // The match must be exact on the stored text, so the caller has to pass the number in
            // the same form the MNP table stores it. Only the first row is read, and "" means no
            // row.
            String selection = "[number] = (?)";
            cursor = contentResolver.query(uri, projection, selection, new String[]{number}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    carrier = cursor.getString(cursor.getColumnIndex("carrier"));
                }
            }
        } finally {
            if (cursor!=null)cursor.close();
        }

        return carrier;
    }

    //Ищет номер в базе номеров и возвращает его, если он найден
    public static String findNumber(String number) {
        Cursor cursor = null;
        String foundNumber = "";
        try {
            String[] projection = new String[]{"number"};
            ContentResolver contentResolver = ApplicationContext.getAppContext().getContentResolver();
            // Same exact-match query as getCarrierByNumber, but against the unmigrated table. The
            // stored value is returned when found, otherwise "".
            Uri uri = CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI;
            String selection = "[number] = (?)";
            cursor = contentResolver.query(uri, projection, selection, new String[]{number}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    foundNumber = cursor.getString(cursor.getColumnIndex("number"));
                }
            }
        } finally {
            if (cursor!=null)cursor.close();
        }

        return foundNumber;
    }

    //Возвращает текущую локаль
    static Locale getCurrentLocale(Context context) {
        // API 24 and above hold a locale list, and its first entry is the primary one. Older
        // versions expose a single locale field.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    //Загружает контакты с телефона и выводит мапу из них
    static LongSparseArray<CarrierData> loadContacts(Context context, String filter, Set<String> accountTags) {
        LongSparseArray<CarrierData> result = new LongSparseArray<>();
        LongSparseArray<String> accounts = new LongSparseArray<>();

        // Only a set holding exactly the "all accounts" tag loads everything. A set holding that
        // tag together with others takes the filtered path, and there the tag is compared like any
        // other account type.
        boolean loadAll = accountTags.size() == 1 && accountTags.contains(context.getString(R.string.all_account_tag));
        Uri contentUri = ContactsContract.Data.CONTENT_URI;
        Cursor raw = null;
        Cursor cur = null;
        String selection;
        String[] selectArgs;
        String[] projection;
        if (!loadAll){
            projection = new String[]{
                    ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            };

            try {
                // This pass maps each raw contact id to its account type, so that Data rows, which
                // carry only the raw contact id, can later be filtered by account.
                raw = context.getContentResolver().query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{
                                ContactsContract.RawContacts._ID,
                                ContactsContract.RawContacts.ACCOUNT_TYPE
                        }, null, null, null);
                while (raw != null && raw.moveToNext()) {
                    Long id = raw.getLong(raw.getColumnIndex(ContactsContract.RawContacts._ID));
                    String account = raw.getString(raw.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    accounts.put(id, account);
                }
            } finally {
                if (raw != null)raw.close();
            }
        }
        else{
            projection = new String[]{
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            };
        }

        // An empty filter matches every phone row. A null filter throws here.
        if (filter.equals("")){
            selectArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            selection = ContactsContract.Data.MIMETYPE + " in (?)";
        }
        else{
            // The filter is wrapped in % for a substring LIKE, so any % or _ typed by the user
            // also acts as a wildcard.
            selectArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,"%"+filter+"%"};
            selection = ContactsContract.Data.MIMETYPE + " in (?) and " +
                    ContactsContract.Data.DISPLAY_NAME + " LIKE (?)";
        }
        try {
            // Rows come sorted by SORT_KEY_ALTERNATIVE. The map is keyed by contact id, so this
            // ordering does not survive in the result.
            cur = context.getContentResolver().query(
                    contentUri,
                    projection,
                    selection, selectArgs,
                    ContactsContract.Data.SORT_KEY_ALTERNATIVE
            );
            while (cur != null && cur.moveToNext()) {
                // Rows are skipped when their raw contact's account type is not in accountTags.
                if (!loadAll && !accountTags.contains(accounts.get(cur.getLong(
                        cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID))))) {
                    continue;
                }
                Long contactId = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                // Several phone rows of one contact fold into one CarrierData. The name comes from
                // the first row seen, and every row adds one entry through addEntry.
                CarrierData contactCard = result.get(contactId);
                if (contactCard == null) {
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    contactCard = new CarrierData(name, context.getResources());
                    result.put(contactId, contactCard);
                }
                String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String label = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                contactCard.addEntry(type, number, label);
            }
        } finally {
            if (cur != null) cur.close();
        }
        return result;
    }

    static HashMap<String, Object> getContactDetails(String snumber, Context context) {
        //Ищет контакт, имя, фамилию и еще какую-либо информацию по телефонному номеру
        HashMap<String, Object> contactData = new HashMap<>();

        // On API 23 and above, a missing READ_CONTACTS grant returns only NAME =
        // "NO_CONTACT_INFORMATION", the same result as a number with no contact.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                contactData.put("NAME", "NO_CONTACT_INFORMATION");
                return contactData;
            }
        }

        ContentResolver cr = context.getContentResolver();
        // PhoneLookup matches the number the way the contacts provider compares phone numbers, not
        // by exact text. Only the first returned contact is used.
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(snumber));
        Cursor cursor = cr.query(lookupUri, new String[]{PhoneLookup._ID,
                PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL},
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                //Тут мы получаем ФИО и обычный номер телефона
                contactData.put("NAME", cursor.getString(cursor
                        .getColumnIndex(PhoneLookup.DISPLAY_NAME)));
                contactData.put("NUMBER",
                        cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER)));

                // A custom type uses the user's own label. Built-in types get their localized
                // label from getTypeLabel.
                if (cursor.getInt(cursor.getColumnIndex(PhoneLookup.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    contactData.put("TYPE",
                            cursor.getString(cursor.getColumnIndex(PhoneLookup.LABEL)));
                } else {
                    contactData.put("TYPE", ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            cursor.getInt(cursor.getColumnIndex(PhoneLookup.TYPE)), "").toString());
                }

                //Получаем ID контакта
                contactData.put("CONTACT_ID", cursor.getString(cursor
                        .getColumnIndex(PhoneLookup._ID)));

                //Получаем данные об организации и должности, если таковые имеются
                String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                // CONTACT_ID must already be in the map, because this query and the two after it
                // read it back with toString. Each follow-up query keeps only its first row, and
                // its keys are absent when there is no row.
                String[] orgWhereParams = new String[]{contactData.get("CONTACT_ID").toString(),
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                Cursor cursor2 = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Organization.DATA,
                                ContactsContract.CommonDataKinds.Organization.TITLE},

                        orgWhere, orgWhereParams, null);

                if (cursor2 != null) {
                    try {
                        if (cursor2.moveToFirst()) {
                            contactData.put("ORGANIZATION",
                                    cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));
                            contactData.put("POSITION",
                                    cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
                        }
                    } finally {
                        cursor2.close();
                    }

                }

                //Получаем заметки
                orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                orgWhereParams = new String[]{contactData.get("CONTACT_ID").toString(),
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
                Cursor cursor3 = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Note.NOTE}, orgWhere, orgWhereParams, null);
                if (cursor3 != null) {
                    try {
                        if (cursor3.moveToFirst()) {
                            contactData.put("NOTE",
                                    cursor3.getString(cursor3.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)));
                        }
                    } finally {
                        cursor3.close();
                    }

                }

                //Получаем псевдонимы
                orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                orgWhereParams = new String[]{contactData.get("CONTACT_ID").toString(),
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
                Cursor cursor4 = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Nickname.NAME}, orgWhere, orgWhereParams, null);
                if (cursor4 != null) {
                    try {
                        if (cursor4.moveToFirst()) {
                            contactData.put("NICKNAME",
                                    cursor4.getString(cursor4.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)));
                        }
                    } finally {
                        cursor4.close();
                    }
                }
                // PHOTO is always put for a found contact, but its value is null when the contact
                // has no photo.
                contactData.put("PHOTO", getContactPhoto(contactData.get("CONTACT_ID").toString(), context));
            } else {
                // Keys besides NAME appear only on a match, so callers test NAME against the
                // sentinel before reading the others.
                contactData.put("NAME", "NO_CONTACT_INFORMATION");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactData;
    }

    //Возвращает идентификатор ресурса нужной темы
    public static int getThemeResource(Context context){
        String preference = "PREFERENCE";
        SharedPreferences sharedPreferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        // A missing "theme" flag means the light theme. getMenuTextColor reads the same flag, so
        // theme and menu text color stay in step.
        boolean darkThemeEnabled = sharedPreferences.getBoolean("theme", false);
        if (darkThemeEnabled){
            return R.style.MyThemeDark;
        }
        else{
            return R.style.MyThemeLight;
        }
    }
    //Получает фотографию контакта
    static Bitmap getContactPhoto(String contactId, Context context) {
        Bitmap photo = null;
        try {
            // contactId must be numeric: new Long throws NumberFormatException, which the
            // IOException catch does not cover.
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(),
                    ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI,
                            new Long(contactId)
                    )
            );
            // A null stream means the contact has no photo, and null is then returned.
            if (input != null) {
                photo = BitmapFactory.decodeStream(input);
            }
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photo;
    }

    //Получает иконку для списка звонков в зависимости от его статуса (потерянный, исходящий итд)
    static Drawable getCallTypeIcon(int callLogType) {
        Drawable result = null;
        // The application context is used, so colors resolve without any activity theme.
        Context context = ApplicationContext.getAppContext();
        IconicsDrawable icon;
        // Each known call type gets a 10dp material icon with a fixed holo color: blue for
        // incoming, voicemail and answered elsewhere, green for outgoing, and red for missed,
        // rejected and blocked.
        switch (callLogType) {
            case CallLog.Calls.INCOMING_TYPE:
                icon = new IconicsDrawable(context);
                result = icon;
                icon.icon(GoogleMaterial.Icon.gmd_call_received);
                icon.color(ContextCompat.getColor(context, android.R.color.holo_blue_dark));
                icon.sizeDp(10);
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                icon = new IconicsDrawable(context);
                result = icon;
                icon.icon(GoogleMaterial.Icon.gmd_call_made);
                icon.color(ContextCompat.getColor(context, android.R.color.holo_green_dark));
                icon.sizeDp(10);
                break;
            case CallLog.Calls.MISSED_TYPE:
                icon = new IconicsDrawable(context);
                result = icon;
                icon.icon(GoogleMaterial.Icon.gmd_call_missed);
                icon.color(ContextCompat.getColor(context, android.R.color.holo_red_light));
                icon.sizeDp(10);
                break;
            case CallLog.Calls.VOICEMAIL_TYPE:
                icon = new IconicsDrawable(context);
                result = icon;
                icon.icon(GoogleMaterial.Icon.gmd_voicemail);
                icon.color(ContextCompat.getColor(context, android.R.color.holo_blue_dark));
                icon.sizeDp(10);
                break;
            case CallLog.Calls.REJECTED_TYPE:
                icon = new IconicsDrawable(context);
                result = icon;
                icon.icon(GoogleMaterial.Icon.gmd_block);
                icon.color(ContextCompat.getColor(context, android.R.color.holo_red_light));
                icon.sizeDp(10);
                break;
            case CallLog.Calls.BLOCKED_TYPE:
                icon = new IconicsDrawable(context);
                result = icon;
                icon.icon(GoogleMaterial.Icon.gmd_redo);
                icon.color(ContextCompat.getColor(context, android.R.color.holo_red_light));
                icon.sizeDp(10);
                break;
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                icon = new IconicsDrawable(context);
                result = icon;
                icon.icon(GoogleMaterial.Icon.gmd_headset_mic);
                icon.color(ContextCompat.getColor(context, android.R.color.holo_blue_dark));
                icon.sizeDp(10);
                break;
            default:
                // Unknown types get the empty drawable instead of null.
                result = ContextCompat.getDrawable(context, R.drawable.empty);
                break;
        }
        return result;
    }
    //Возвращает код первого правила, под которое подходит строка, или индекс ключа для одиночной цифры
    static int findSimSlot(List<PrefixRule> items, String comparisonString, List<String> keys) {

        // Returns -1 when there are no keys, below API 21, or when no rule matches. Returns -2 for
        // an empty string or a single non-digit character.
        if (keys.size() > 0) {
            //Поиск выполняется только начиная с API 21
            if (Build.VERSION.SDK_INT >= 21) {
                if (TextUtils.isEmpty(comparisonString)) {
                    return -2;
                }
                if (comparisonString.length()==1){
                    //если это единственная цифра
                    if (comparisonString.matches("[0-9]+")){
                        // A single digit is turned into a zero-based position by subtracting the
                        // smallest numeric key, and non-numeric keys are ignored. Example: keys
                        // ["1","2","x"] with "2" give smallest key 1 and result 1. With no numeric
                        // keys at all, start stays 0 and the digit itself is returned.
                        int digit = Integer.valueOf(comparisonString);
                        int start = 0;
                        boolean foundStart = false; //значит найден начальный ключ
                        //Проходим по всем ключам в поисках минимального числа,
                        //при этом пропускаем все нечисловые ключи
                        for (int i = 0; i<keys.size();i++) {
                            if(CarrierUtils.isInteger(keys.get(i))){
                                int number = Integer.valueOf(keys.get(i));
                                if (!foundStart){
                                    start = number;
                                    foundStart = true;
                                }
                                if (number<start){
                                    start = number;
                                }
                            }
                        }
                        //Ключ, нумерованный от нуля, получим вычетанием начального ключа из текущего
                        Integer keyIndex = digit - start;
                    return keyIndex;

                    }else{
                        return -2;
                    }
                }
                PrefixRule matchedRule = null;
                // Rules are tried in list order, and the first whose prefix equals the string or
                // ends it wins. Example: rules (5,"123") then (7,"23") with "4123" return 5,
                // because "123" is tried first.
                for(PrefixRule rule: items){
                    if (rule.prefix.equals(comparisonString)
                            || comparisonString.endsWith(rule.prefix)){
                        matchedRule = rule;
                        break;
                    }
                }
                if(matchedRule==null){
                    return -1;
                }else{
                    return matchedRule.code;
                }
            } else {
                return -1;
            }
        }
        return -1;
    }

    //Возвращает extended html text
    static Spanned fromHtmlText(String source){
        // FROM_HTML_MODE_LEGACY on API 24 and above matches the behavior of the older one-argument
        // call, so both branches render alike.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY );
        } else {
            return Html.fromHtml(source);
        }
    }

    public static boolean isSameWeek(Date time){
        // Each date is moved to the first day of its week, by the default locale's first day of
        // the week, so a week that spans the new year is still one week.
        Calendar calender = Calendar.getInstance();
        calender.set(Calendar.DAY_OF_WEEK, calender.getFirstDayOfWeek());
        int nowWeek  = calender.get(Calendar.DAY_OF_YEAR);
        int nowYear  = calender.get(Calendar.YEAR);
        calender.setTime(time);
        calender.set(Calendar.DAY_OF_WEEK, calender.getFirstDayOfWeek());
        int week  = calender.get(Calendar.DAY_OF_YEAR);
        int year  = calender.get(Calendar.YEAR);
        return nowWeek==week && nowYear==year;
    }


    //Переводит номер в международный формат (с плюсом)
    static String normalizeNumber(String number, String countryCode){
        // Follows the same steps and gives the same results as toInternationalFormat: unchanged
        // when the country is empty, the number already has a plus, or the number is invalid or
        // unparsable.
        if (TextUtils.isEmpty(countryCode)) {
            return number;
        }
        if (!number.startsWith("+")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryCode.toUpperCase(Locale.getDefault()));
                if (phoneUtil.isValidNumber(phoneNumber)) {
                    number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
            } catch (NumberParseException e) {
                Log.d("TAG", "Unable to parse phoneNumber " + e.toString());
            }
        }
        return number;
    }
    //Добавляет плюс перед номером
    static String addPlusPrefix(String phone, Boolean exercisePlus, String localNumberCode){
        // Only short numbers get a code. For example, "1234567" with code "7495" becomes
        // "+74951234567", while an 8-character number is returned untouched. The checks
        // short-circuit, so a null flag or code is only unboxed or dereferenced when the number is
        // short.
        if (phone.length()<MIN_NUMBER_LENGTH && exercisePlus && !localNumberCode.equals("")){
            return "+"+localNumberCode+phone;
        }
        return phone;
    }

    //Возвращает цвет текста для меню
    static int getMenuTextColor(Context context, boolean inverse) {
        int result;
        int defaultColor;
        String preference = "PREFERENCE";
        SharedPreferences sharedPreferences = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        //В зависимости от выбранной темы
        boolean darkTheme = sharedPreferences.getBoolean("theme", false);
        if (darkTheme){
            defaultColor = Color.WHITE;
        }
        else{
            defaultColor = Color.BLACK;
        }
        // Inverse gives the opposite of the theme color: black on the dark theme and white on the
        // light one.
        if (inverse){
            if (defaultColor!=Color.WHITE){
                result = Color.WHITE;
            }
            else{
                result = Color.BLACK;
            }
        }else{
            result = defaultColor;
        }
        return result;
    }

    //Вызывает контекстное меню телефонного номера
    static void showNumberMenu(final String snumber, View view, final Context context) {
        String phoneNumber = snumber;
        // The private-number label and an empty string cannot be looked up or listed, so only a
        // toast is shown and no menu opens.
        if (phoneNumber.equals(context.getString(R.string.private_number))
                || TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(context, context.getString(R.string.private_number_ca_not_to_handle),
                    Toast.LENGTH_SHORT).show();
        }
        else {
            boolean blacklisted = false;
            boolean whitelisted = false;

            //подготавливаем номер, убирая пробелы и дефисы и подставляя код страны
            String rawNumber = CarrierUtils.normalizePhone(phoneNumber);
            // The network country ISO is the region used to complete numbers without a plus. If it
            // is empty, the number stays in normalizePhone form.
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            String country = telephonyManager.getNetworkCountryIso();
            phoneNumber = CarrierUtils.toInternationalFormat(rawNumber, country);
            Cursor cursor = null;
            try {
                String[] projection = new String[]{"date"};
                ContentResolver contentResolver = context.getContentResolver();
                Uri uri = CarriersContract.PathUris.CHECK_URI;
                // List rows store "number\nname" in the date column and the list name in
                // description, so a LIKE on the number and "\n" finds the row whatever name was
                // saved, and a row stored without a name is matched whole.
                String selection = "[description]=(?) and ([date] = (?) or [date] like (?))";
                cursor = contentResolver
                        .query(uri, projection, selection,
                                new String[]{context.getResources().getString(R.string.BLACKLISTNUMBERS),
                                        phoneNumber, phoneNumber + "\n%"}, null);
                // Any row counts as listed. The first cursor is closed before the variable is
                // reused, and the finally block closes the second one.
                blacklisted = cursor != null && cursor.moveToNext();
                if (cursor != null)cursor.close();
                cursor = context.getContentResolver()
                        .query(uri, projection,
                                selection,
                                new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS),
                                        phoneNumber, phoneNumber + "\n%"}, null);
                whitelisted = cursor != null && cursor.moveToNext();
            } finally {
                if (cursor != null)cursor.close();
            }

            //строки пунктов меню
            String deleteFromBlackList = context.getString(R.string.delete_from_blacklist);
            String addToBlackList = context.getString(R.string.add_to_black_list);
            String addToWhiteList = context.getString(R.string.add_to_white_list);
            String deleteFromWhiteList = context.getString(R.string.delete_from_whitelist);
            String checkRegionMnpActivity = context.getString(R.string.mnp_checking);
            String copyToClipboard = context.getString(R.string.copy);

            // Each label flips between add and remove according to the current list state. The
            // listener later matches items by this exact text.
            String firstOption = blacklisted ? deleteFromBlackList : addToBlackList;
            String secondOption = whitelisted ? deleteFromWhiteList : addToWhiteList;

            final PopupMenu menu = new PopupMenu(context, view);
            menu.getMenu().add(firstOption);
            menu.getMenu().add(secondOption);
            menu.getMenu().add(copyToClipboard);
            // The MNP check is offered only for numbers of the form "+79" followed by nine digits,
            // for example "+79161234567", which is 12 characters.
            if (rawNumber.length()==12 && rawNumber.startsWith("+79")){
                menu.getMenu().add(checkRegionMnpActivity);
            }
            // The listener receives three forms of the number: the international form used for
            // list rows, the original text used for the contact lookup, and the normalizePhone
            // form used for copying and the MNP search.
            menu.setOnMenuItemClickListener(new MenuClickListener(firstOption, blacklisted, context, phoneNumber, snumber, secondOption, whitelisted, copyToClipboard, rawNumber, checkRegionMnpActivity));
            menu.show();
        }
    }
    //Возвращает имя и фамилию из базы контактов по номеру
    static String getContactName(String phoneNumber, Context context) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            // "NO_CONTACT_INFORMATION" is a sentinel, not a name. It is returned for an empty
            // number, a missing permission or no match, and MenuClickListener compares against
            // this exact text.
            String name = "NO_CONTACT_INFORMATION";
            if (Build.VERSION.SDK_INT >= 23) {
                if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    return "NO_CONTACT_INFORMATION";
                }
            }
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[]{PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME};
            // A null cursor leaves the sentinel in place. When there are several matches, the
            // first contact returned gives the name.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                    } else {
                        name = "NO_CONTACT_INFORMATION";
                    }
                }
            } finally {
                if (cursor != null)cursor.close();
            }

            return name;
        } else {
            return "NO_CONTACT_INFORMATION";
        }
    }

    //Возвращает адрес сервера поиска номеров (настройка LOOKUP_HOST)
    static String lookupHost() {
        // An unset LOOKUP_HOST falls back to the built-in default host.
        return ApplicationContext.getAppContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                .getString("LOOKUP_HOST", "https://core.api.netresult.ru");
    }

    //Строит адрес сервера и добавляет в него параметры
    static String buildLookupUrl(String body, String sla, String uid, String secret, String deviceId) {
        // Returns "" if sla, uid or secret is empty. The request body enters the request only as
        // its md5, in postmd5.
        String request;
        if (TextUtils.isEmpty(sla) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(secret)) {
            return "";
        }
        // Fields are joined with '-' and then '='-separated "key:value" pairs. deviceId is sent as
        // the did value.
        StringBuilder sb = new StringBuilder("v4");
        sb.append("-").append("sla").append(sla)
                .append("-").append("uid").append(uid)
                .append("-").append("sign").append(secret)
                .append("-").append("reqLOOKUP_BY_NUMBER")
                .append("=").append("number").append(":").append("+70000000000")
                .append("=").append("v").append(":").append(0)
                .append("=").append("loc").append(":").append("ru_RU")
                .append("=").append("did").append(":").append(deviceId)
                .append("=").append("format").append(":").append("no")
                .append("=").append("source").append(":").append("mnp")
                .append("=").append("bulk").append(":").append("yes")
                .append("=").append("country").append(":").append("russia")
                .append("=").append("ts").append(":").append(System.currentTimeMillis() / 1000)
                .append("=").append("postmd5").append(":").append(md5(body));

        // The unsigned string still holds the secret in its sign field. The next step hashes the
        // whole string and puts that digest where the secret was.
        String partUrl = sb.toString();
        //подпись заменяет исходный ключ в строке запроса
        String signDigest = md5(partUrl);
        if (signDigest != null) {
            // replace changes every occurrence of secret, including any that also appears inside
            // the sla or uid text.
            partUrl = partUrl.replace(secret, signDigest);
            // A second digest covers the signed string plus a fixed suffix and becomes a path
            // segment. The result has the form host + "/s/" + 32 hex characters + "/" + signed
            // string. Because ts is in whole seconds, two calls within the same second with the
            // same body give the same URL.
            String pathDigest = md5(partUrl + "YOUR_SIGNING_SALT");
            if (pathDigest != null) {
                String path = partUrl;
                String pathUrl = lookupHost() + "/s" + "/" + pathDigest;
                request = pathUrl + "/" + path;
            } else {
                // If md5 returns null at either step, the string is returned without the host
                // prefix; it is no longer a full URL.
                request = partUrl;
            }
        } else {
            request = partUrl;
        }
        return request;
    }

    static Map<String,Object> lookupNumberInfo(Context context, String number){
        Map<String,Object> result;
        Cursor cursor = null;

        try {
            String[] projection = new String[]{
                    "carrier",
                    "region"};

            // Range bounds are compared with the number without its plus, while getCarrierUri
            // still receives the original so it can strip the plus itself.
            String localNumber = number.startsWith("+")?number.substring(1):number;

            // A row matches when the number lies between its first and last bounds. Only the first
            // matching row is used.
            cursor = context.getContentResolver().query(CarrierUtils.getCarrierUri(number), projection,
                    "[first] <= (?) and [last] >= (?)",
                    new String[]{localNumber,localNumber}, null);

            if (cursor != null && cursor.moveToFirst()) {
                result = new HashMap<>();
                result.put("NumberInfo",
                        cursor.getString(cursor.getColumnIndex("carrier")) +
                                "\r\n" + cursor.getString(cursor.getColumnIndex("region")));
                // MNP_DB 0 marks a hit in the range tables, and -1 marks the libphonenumber
                // fallback.
                result.put("MNP_DB", 0);
            } else {
                result = new HashMap<>();
                String textFound = getNumberDescription(number);
                if (textFound.equals("")) {
                    // When libphonenumber has no description either, the localized no-data text is
                    // shown instead of an empty string.
                    textFound = context.getResources().getString(R.string.no_data);
                }
                result.put("NumberInfo", textFound);
                result.put("MNP_DB",-1);
            }
        }finally {
            if (cursor!=null)cursor.close();
        }
        return result;
    }

    //Возвращает зашифрованные настройки
    static SharedPreferences getEncryptedPrefs(Context context){
        SharedPreferences sharedPreferences = null;
        try{
            // "master_key" is passed as the master key alias to the alias-based create overload.
            // On a security or IO error the stack trace is printed and null is returned, so
            // callers must check for null, as RemoteConfigTask does.
            String masterKey = "master_key";
            sharedPreferences = EncryptedSharedPreferences.create(
                    "preferences",
                    masterKey,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        }
        catch (GeneralSecurityException | IOException e){
            e.printStackTrace();
        }
        return  sharedPreferences;
    }


    /**
     * Fetches remote settings and copies them into "PREFERENCE" when any of them changed. The
     * secret goes to encrypted preferences when possible. Its work ends in a completion listener,
     * so the task itself finishes before the fetch does.
     */
    static class RemoteConfigTask extends AsyncTask<Void, Void, Void> {
        /**
         * Initialized when the task is constructed, so ApplicationContext must already hold the
         * app context at that point.
         */
        SharedPreferences prefs  =
                ApplicationContext.getAppContext().getSharedPreferences("PREFERENCE",Context.MODE_PRIVATE);
        private FirebaseRemoteConfig remoteConfig;

        /**
         * The context argument is not used; every context comes from ApplicationContext.
         */
        public RemoteConfigTask(Context ignoredContext) {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //Кэширование значений
            long cacheExpiration = 3600; // 1 hour in seconds.
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings.Builder configSettingsBuilder = new FirebaseRemoteConfigSettings.Builder();
            // A fetch is allowed at most once per 3600 seconds; within that interval the cached
            // values are used.
            configSettingsBuilder.setMinimumFetchIntervalInSeconds(cacheExpiration);
            FirebaseRemoteConfigSettings configSettings = configSettingsBuilder.build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            Context context = ApplicationContext.getAppContext();
            //Установка значений по умолчанию
            Map<String, Object> defaultConfigMap = new HashMap<>();
            defaultConfigMap.put(context.getString(R.string.SLA), "");
            defaultConfigMap.put(context.getString(R.string.UID), "");
            defaultConfigMap.put(context.getString(R.string.SECRET2), "");
            defaultConfigMap.put(context.getString(R.string.CARRIER_MAPPING), "");
            defaultConfigMap.put(context.getString(R.string.ENABLED_MEDIA24), true);
            defaultConfigMap.put(context.getString(R.string.VER_DB_FIREBASE), -1);
            // Defaults cover every key except DB_URL, so an unset DB_URL reads as the remote
            // config default string.
            remoteConfig.setDefaultsAsync(defaultConfigMap);
            //Загружаем и применяем значения
            addFetchListener();
            return null;
        }

        private void addFetchListener() {
            // The listener runs once the fetch and activate attempt completes. It then reads
            // whatever values are active, which are either the defaults or earlier activated
            // values.
            remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    Context context = ApplicationContext.getAppContext();
                    //Применение последних значений
                    String fetchedSla = remoteConfig.getString(context.getString(R.string.SLA));
                    String fetchedUid = remoteConfig.getString(context.getString(R.string.UID));
                    String fetchedKey = remoteConfig.getString(context.getString(R.string.SECRET2));
                    String fetchedMap = remoteConfig.getString(context.getString(R.string.CARRIER_MAPPING));
                    boolean fetchedMedia24 = remoteConfig.getBoolean(context.getString(R.string.ENABLED_MEDIA24));
                    int dbVer = (int) remoteConfig.getLong(context.getString(R.string.VER_DB_FIREBASE));
                    String dbUrl = remoteConfig.getString(context.getString(R.string.DB_URL));
                    //Получение сохраненных значений
                    String currentSla = prefs.getString(context.getString(R.string.SLA), "");
                    String currentUid = prefs.getString(context.getString(R.string.UID), "");
                    String currentKey = prefs.getString(context.getString(R.string.SECRET2), "");
                    String currentMap = prefs.getString(context.getString(R.string.CARRIER_MAPPING), "");
                    boolean currentMedia24 = prefs.getBoolean(context.getString(R.string.ENABLED_MEDIA24), true);
                    int currentVer = prefs.getInt(context.getString(R.string.VER_DB_FIREBASE), -1);
                    //Получена ли новая версия значений
                    boolean hasChanges = (!TextUtils.isEmpty(fetchedSla) && !currentSla.equals(fetchedSla))
                            || (!TextUtils.isEmpty(fetchedUid) && !currentUid.equals(fetchedUid))
                            || (!TextUtils.isEmpty(fetchedKey) && !currentKey.equals(fetchedKey))
                            || (!TextUtils.isEmpty(fetchedMap) && !currentMap.equals(fetchedMap))
                            || (currentMedia24 != fetchedMedia24)
                            || (dbVer != -1 && currentVer != dbVer);
                    // Empty fetched strings and a dbVer of -1 never count as a change, but any
                    // difference in the media flag does. Once anything differs, every fetched
                    // value is written, including empty strings and DB_URL.
                    if (hasChanges) {
                        // Обработка и сохранение настроек
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(context.getString(R.string.SLA), fetchedSla);
                        editor.putString(context.getString(R.string.UID), fetchedUid);
                        editor.putString(context.getString(R.string.CARRIER_MAPPING), fetchedMap);
                        editor.putBoolean(context.getString(R.string.ENABLED_MEDIA24), fetchedMedia24);
                        editor.putInt(context.getString(R.string.VER_DB_FIREBASE), dbVer);
                        editor.putString(context.getString(R.string.DB_URL), dbUrl);
                        // On API 23 and above, the secret is kept only in encrypted preferences,
                        // and nothing is written to the plain file. Older versions store it in
                        // plain preferences with the rest.
                        if (Build.VERSION.SDK_INT >= 23) {
                            SharedPreferences encryptedPrefs = getEncryptedPrefs(context);
                            if (encryptedPrefs!= null){
                                encryptedPrefs.edit().putString(context.getString(R.string.SECRET2), fetchedKey).apply();
                            }
                        } else {
                            editor.putString(context.getString(R.string.SECRET2), fetchedKey);
                        }
                        editor.apply();
                    }
                }
            });
        }

    }

    //Группа звонков одного номера: номер, тип номера, слот SIM, число звонков и список записей
    static class NumberGroup implements Parcelable {
        /**
         * The Parcel constructor must read fields in the same order writeToParcel writes them:
         * phone, displayNumber, typeLabel, simSlot, callCount, entries.
         */
        public static final Parcelable.Creator<NumberGroup> CREATOR = new Parcelable.Creator<NumberGroup>() {

            @Override
            public NumberGroup createFromParcel(Parcel source) {
                return new NumberGroup(source);
            }

            @Override
            public NumberGroup[] newArray(int size) {
                return new NumberGroup[size];
            }
        };
        private final String phone;
        private final String displayNumber;
        private String typeLabel;
        private int simSlot;
        private int callCount;
        /**
         * Starts as an empty list, so a null entries argument and the Parcel constructor both have
         * a list to use.
         */
        private ArrayList<UsageStats> entries = new ArrayList<>();

        NumberGroup(String phone, String displayNumber, String typeLabel, int simSlot, int callCount,
                    ArrayList<UsageStats> entries) {
            this.phone = phone;
            this.displayNumber = displayNumber;
            this.typeLabel = typeLabel;
            this.simSlot = simSlot;
            this.callCount = callCount;
            if (entries != null) {
                this.entries = entries;
            }
        }

        public int getCallCount() {
            return callCount;
        }

        public void setCallCount(int callCount) {
            this.callCount = callCount;
        }

        public String getDisplayNumber() {
            return displayNumber;
        }

        public String getPhone() {
            return phone;
        }

        String getTypeLabel() {
            return typeLabel;
        }

        public void setTypeLabel(String typeLabel) {
            this.typeLabel = typeLabel;
        }

        public int getSimSlot() {
            return simSlot;
        }

        /**
         * Returns the held list itself, so changes made by the caller show up in this group.
         */
        ArrayList<UsageStats> getEntries() {
            return entries;
        }

        void setEntries(ArrayList<UsageStats> entries) {
            this.entries = entries;
        }

        private NumberGroup(Parcel in) {
            this.phone = in.readString();
            this.displayNumber = in.readString();
            this.typeLabel = in.readString();
            this.simSlot = in.readInt();
            this.callCount = in.readInt();
            // readTypedList fills the list created by the field initializer, which is why that
            // initializer must stay.
            in.readTypedList(this.entries, UsageStats.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.phone);
            dest.writeString(this.displayNumber);
            dest.writeString(this.typeLabel);
            dest.writeInt(this.simSlot);
            dest.writeInt(this.callCount);
            dest.writeTypedList(this.entries);
        }
    }

    //Звонок из журнала: дата, тип, длительность и id
    static class UsageStats implements Parcelable {
        /**
         * Parcel layout is long date, int callType, long duration, int id. Both sides
         * must keep this order.
         */
        public static final Parcelable.Creator<UsageStats> CREATOR = new Parcelable.Creator<UsageStats>() {

            @Override
            public UsageStats createFromParcel(Parcel source) {
                return new UsageStats(source);
            }

            @Override
            public UsageStats[] newArray(int size) {
                return new UsageStats[size];
            }
        };
        /**
         * Written and read in this field order by the Parcel code below.
         */
        long date;
        int callType;
        long duration;
        int id;

        UsageStats(long date, int callType, long duration, int id) {
            this.date = date;
            this.callType = callType;
            this.duration = duration;
            this.id = id;
        }

        private UsageStats(Parcel in) {
            this.date = in.readLong();
            this.callType = in.readInt();
            this.duration = in.readLong();
            this.id = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.date);
            dest.writeInt(this.callType);
            dest.writeLong(this.duration);
            dest.writeInt(this.id);
        }
    }

    //Строка журнала звонков
    static class CallLogEntry {
        /**
         * Public mutable fields with no behavior; date and duration are boxed and may be null.
         */
        public Long date;
        public String number;
        public String countryIso;
        public int callType;
        public Long duration;
        public String subscriptionId;
        public int id;

        CallLogEntry(Long date, String number, String countryIso, int callType, Long duration, String subscriptionId, int id, String netType, String datetime) {
            this.date = date;
            this.number = number;
            this.countryIso = countryIso;
            this.callType = callType;
            this.duration = duration;
            this.subscriptionId = subscriptionId;
            this.id = id;
        }
    }

    //простой класс префикса и его код
    static class PrefixRule {
        /**
         * Used by findSimSlot, where prefix is matched against the end of the string. prefix
         * must not be null.
         */
        int code;
        String prefix;

        PrefixRule(int code, String prefix) {
            this.code = code;
            this.prefix = prefix;
        }
    }

    /**
     * Parsed from one comma-separated country line. index also picks the flag drawable, so the
     * list order and the drawable names must agree.
     */
    public static class CountryInfo {
        private String name;
        private int code;
        private String dialCode;
        private int index;
        private int variant;
        private int flagResId;

        /**
         * country has the form "name,iso,code[,variant]". For example, "X,xx,7,1" gives code 7,
         * dialCode "+7" and variant 1. Fewer than three fields throws
         * ArrayIndexOutOfBoundsException, and a non-numeric code throws NumberFormatException.
         * variant stays 0, the default entry of its code, when absent.
         */
        public CountryInfo(Context context, String country, int index) {
            String[] sourceArray = country.split(",");
            this.index = index;
            name = sourceArray[0];
            String countryCode = sourceArray[1];
            code = Integer.parseInt(sourceArray[2]);
            dialCode = "+" + sourceArray[2];
            if (sourceArray.length > 3) {
                variant = Integer.parseInt(sourceArray[3]);
            }
            // Example: index 7 gives the drawable name "f007". getIdentifier returns 0 when no
            // such drawable exists, so flagResId can be 0.
            String drawableName = String.format("f%03d", index);
            flagResId = context.getApplicationContext().getResources().getIdentifier(drawableName,
                    "drawable", context.getApplicationContext().getPackageName());
        }

        public int getCode() {
            return code;
        }

        public String getDialCode() {
            return dialCode;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public int getVariant() {
            return variant;
        }

        public int getFlagResId() {
            return flagResId;
        }
    }

    static class CarrierItem implements Parcelable {
        /**
         * Parcel layout is the name first, then the value.
         */
        public static final Parcelable.Creator<CarrierItem> CREATOR = new Parcelable.Creator<CarrierItem>() {

            @Override
            public CarrierItem createFromParcel(Parcel source) {
                return new CarrierItem(source);
            }

            @Override
            public CarrierItem[] newArray(int size) {
                return new CarrierItem[size];
            }
        };
        /**
         * carrierName is written to the Parcel before value, and the Parcel constructor reads them
         * in that order.
         */
        private String carrierName;
        private int value;

        CarrierItem(String carrierName, int value) {
            this.carrierName = carrierName;
            this.value = value;
        }

        public String getCarrierName() {
            return carrierName;
        }

        int getValue() {
            return value;
        }

        private CarrierItem(Parcel in) {
            this.carrierName = in.readString();
            this.value = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.carrierName);
            dest.writeInt(this.value);
        }
    }


    //Элемент списка просмотра
    static class ContactCard {
        /**
         * Plain holder with no behavior; phones starts empty and the other fields start null.
         */
        List<ContactInfo> phones = new ArrayList<>();
        String name;
        Long contactId;
        String infoLine;
        byte[] photo;
    }

    //Информация об отдельно взятом контакте
    static class ContactInfo implements Parcelable {
        /**
         * typeLabel is not written to the Parcel, so it is null after unparcelling. inMnp travels as
         * a byte, 1 or 0.
         */
        public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {

            @Override
            public ContactInfo createFromParcel(Parcel source) {
                return new ContactInfo(source);
            }

            @Override
            public ContactInfo[] newArray(int size) {
                return new ContactInfo[size];
            }
        };
        /**
         * The Parcel order is number, carrier, organization, type and then inMnp, and both sides
         * must keep it.
         */
        String number;
        String carrier;
        String typeLabel;
        String organization;
        int type;
        boolean inMnp;

        ContactInfo() {
        }

        private ContactInfo(Parcel in) {
            this.number = in.readString();
            this.carrier = in.readString();
            this.organization = in.readString();
            this.type = in.readInt();
            this.inMnp = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.number);
            dest.writeString(this.carrier);
            dest.writeString(this.organization);
            dest.writeInt(this.type);
            dest.writeByte(this.inMnp ? (byte) 1 : (byte) 0);
        }
    }

    public static class ContactState {
        /**
         * title and subtitle start as empty strings, not null, and enabled starts false.
         */
        private String title = "";
        private String subtitle = "";
        private boolean enabled = false;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getSubtitle() {
            return subtitle;
        }

        boolean isEnabled() {
            return enabled;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setSummary(String summary) {
        }

        void setDescription(String description) {
        }
    }
}
