package com.lorbetix.mobilecarriers;

import android.content.UriMatcher;
import android.net.Uri;

public class CarriersDescriptor {
    /**
     * BASE_URI, every matcher pattern and every content URI are built from this one string, so
     * they all change together.
     */
    public static final String AUTHORITY = "com.lorbetix.mobilecarrierspro";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Static fields initialise in textual order, but buildUriMatcher reads only compile-time
     * constants from def, so the matcher is complete the first time it is read.
     */
    static final UriMatcher sUriMatcher = buildUriMatcher();

    public static UriMatcher buildUriMatcher() {
        // NO_MATCH (-1) is what match returns for a URI under no registered pattern, so callers
        // must treat that code as unknown.
        final UriMatcher cMather = new UriMatcher(UriMatcher.NO_MATCH);

        cMather.addURI(AUTHORITY, def.PATH_FOR_3, def.uriMatcher_for_3);
        cMather.addURI(AUTHORITY, def.PATH_FOR_3_ID, def.uriMatcher_for_3_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_4, def.uriMatcher_for_4);
        cMather.addURI(AUTHORITY, def.PATH_FOR_4_ID, def.uriMatcher_for_4_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_8, def.uriMatcher_for_8);
        cMather.addURI(AUTHORITY, def.PATH_FOR_8_ID, def.uriMatcher_for_8_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_9, def.uriMatcher_for_9);
        cMather.addURI(AUTHORITY, def.PATH_FOR_9_ID, def.uriMatcher_for_9_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_INO, def.uriMatcher_for_ino);
        cMather.addURI(AUTHORITY, def.PATH_FOR_INO_ID, def.uriMatcher_for_ino_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_CARRIERS, def.uriMatcher_for_carriers);
        cMather.addURI(AUTHORITY, def.PATH_FOR_CARRIERS_ID, def.uriMatcher_for_carriers_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_REGIONS, def.uriMatcher_for_regions);
        cMather.addURI(AUTHORITY, def.PATH_FOR_REGIONS_ID, def.uriMatcher_for_regions_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_MNP, def.uriMatcher_for_mnp);
        cMather.addURI(AUTHORITY, def.PATH_FOR_MNP_ID, def.uriMatcher_for_mnp_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_CHECK, def.uriMatcher_for_check);
        cMather.addURI(AUTHORITY, def.PATH_FOR_CHECK_ID, def.uriMatcher_for_check_id);

        cMather.addURI(AUTHORITY, def.PATH_FOR_LOG_BLOCK, def.uriMatcher_for_log_block);
        cMather.addURI(AUTHORITY, def.PATH_FOR_LOG_BLOCK_ID, def.uriMatcher_for_log_block_id);

        // Unlike the other tables, this path is the table name itself, so the URI segment reads
        // unmigrated_numbers.
        cMather.addURI(AUTHORITY, def.PATH_FOR_UNMIGRATED_NUMBERS, def.uriMatcher_for_unmigrated_numbers);
        cMather.addURI(AUTHORITY, def.PATH_FOR_UNMIGRATED_NUMBERS_ID, def.uriMatcher_for_unmigrated_numbers_id);

        return cMather;
    }

    /**
     * Every table follows the same pattern: a table name, a list and an item match code, a path,
     * and a content URI. Adding a table means adding one of each and registering its two paths in
     * buildUriMatcher.
     */
    public static class def {
        public static final String TABLE_NAME_3 = "numbers_3";
        public static final String TABLE_NAME_4 = "numbers_4";
        public static final String TABLE_NAME_8 = "numbers_8";
        public static final String TABLE_NAME_9 = "numbers_9";
        public static final String TABLE_NAME_INO = "numbers_ino";
        public static final String TABLE_NAME_LOG_BLOCK = "log_block";
        public static final String TABLE_NAME_UNMIGRATED_NUMBERS = "unmigrated_numbers";
        public static final String TABLE_NAME_CARRIERS = "carriers";
        public static final String TABLE_NAME_REGIONS = "regions";
        public static final String TABLE_NAME_MNP = "mnp_table";
        public static final String TABLE_NAME_CHECK = "checkinfo";

        /**
         * Each list code is odd and its item code is the next number, e.g. 17 and 18 for
         * log_block. The values only have to stay unique, since two patterns sharing a code could
         * not be told apart.
         */
        public static final int uriMatcher_for_3 = 1;
        public static final int uriMatcher_for_3_id = 2;
        public static final int uriMatcher_for_4 = 3;
        public static final int uriMatcher_for_4_id = 4;
        public static final int uriMatcher_for_8 = 5;
        public static final int uriMatcher_for_8_id = 6;
        public static final int uriMatcher_for_9 = 7;
        public static final int uriMatcher_for_9_id = 8;
        public static final int uriMatcher_for_ino = 9;
        public static final int uriMatcher_for_ino_id = 10;
        public static final int uriMatcher_for_mnp = 11;
        public static final int uriMatcher_for_mnp_id = 12;
        public static final int uriMatcher_for_check = 13;
        public static final int uriMatcher_for_check_id = 14;
        public static final int uriMatcher_for_log_block = 17;
        public static final int uriMatcher_for_log_block_id = 18;
        public static final int uriMatcher_for_carriers = 19;
        public static final int uriMatcher_for_carriers_id = 20;
        public static final int uriMatcher_for_regions = 21;
        public static final int uriMatcher_for_regions_id = 22;
        public static final int uriMatcher_for_unmigrated_numbers = 23;
        public static final int uriMatcher_for_unmigrated_numbers_id = 24;


        /**
         * In UriMatcher "*" matches any single segment, not only digits as "#" would, so item URIs
         * are not limited to numeric ids.
         */
        public static final String PATH_FOR_3 = "start_3";
        public static final String PATH_FOR_3_ID = PATH_FOR_3 + "/*";

        public static final String PATH_FOR_4 = "start_4";
        public static final String PATH_FOR_4_ID = PATH_FOR_4 + "/*";

        public static final String PATH_FOR_8 = "start_8";
        public static final String PATH_FOR_8_ID = PATH_FOR_8 + "/*";

        public static final String PATH_FOR_9 = "start_9";
        public static final String PATH_FOR_9_ID = PATH_FOR_9 + "/*";

        public static final String PATH_FOR_INO = "start_ino";
        public static final String PATH_FOR_INO_ID = PATH_FOR_INO + "/*";

        public static final String PATH_FOR_CARRIERS = "path_carriers";
        public static final String PATH_FOR_CARRIERS_ID = PATH_FOR_CARRIERS + "/*";

        public static final String PATH_FOR_REGIONS = "path_regions";
        public static final String PATH_FOR_REGIONS_ID = PATH_FOR_REGIONS + "/*";

        public static final String PATH_FOR_MNP = "path_mnp";
        public static final String PATH_FOR_MNP_ID = PATH_FOR_MNP + "/*";

        public static final String PATH_FOR_CHECK = "check";
        public static final String PATH_FOR_CHECK_ID = PATH_FOR_CHECK + "/*";

        public static final String PATH_FOR_LOG_BLOCK = "block";
        public static final String PATH_FOR_LOG_BLOCK_ID = PATH_FOR_LOG_BLOCK + "/*";

        public static final String PATH_FOR_UNMIGRATED_NUMBERS = TABLE_NAME_UNMIGRATED_NUMBERS;
        public static final String PATH_FOR_UNMIGRATED_NUMBERS_ID = TABLE_NAME_UNMIGRATED_NUMBERS + "/*";


        public static final Uri CONTENT_URI_3 = BASE_URI.buildUpon().appendPath(PATH_FOR_3).build();
        public static final Uri CONTENT_URI_4 = BASE_URI.buildUpon().appendPath(PATH_FOR_4).build();
        public static final Uri CONTENT_URI_8 = BASE_URI.buildUpon().appendPath(PATH_FOR_8).build();
        public static final Uri CONTENT_URI_9 = BASE_URI.buildUpon().appendPath(PATH_FOR_9).build();
        public static final Uri CONTENT_URI_INO = BASE_URI.buildUpon().appendPath(PATH_FOR_INO).build();
        public static final Uri CONTENT_URI_CARRIERS = BASE_URI.buildUpon().appendPath(PATH_FOR_CARRIERS).build();
        public static final Uri CONTENT_URI_REGIONS = BASE_URI.buildUpon().appendPath(PATH_FOR_REGIONS).build();
        public static final Uri CONTENT_URI_MNP = BASE_URI.buildUpon().appendPath(PATH_FOR_MNP).build();
        public static final Uri CONTENT_URI_CHECK = BASE_URI.buildUpon().appendPath(PATH_FOR_CHECK).build();
        public static final Uri CONTENT_URI_LOG_BLOCK = BASE_URI.buildUpon().appendPath(PATH_FOR_LOG_BLOCK).build();
        public static final Uri CONTENT_URI_UNMIGRATED_NUMBERS = BASE_URI.buildUpon().appendPath(PATH_FOR_UNMIGRATED_NUMBERS).build();

        /**
         * One item type and one dir type are shared by every table, so a MIME type tells a single
         * row from a list but not which table it came from.
         */
        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mobilecarriers.app";
        public final static String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.mobilecarriers.app";

        public static class Cols {
            public static final String ID = "_id";
            public static final String FIRST = "first";
            public static final String LAST = "last";
            public static final String CARRIER = "carrier";
            public static final String REGION = "region";
        }

        /**
         * The lookup thread queries CONTENT_URI_MNP by NUMBER with the leading "+" removed: "+79…"
         * is searched as "79…". It then reads CARRIER and REGION from the first row found.
         */
        public static class ColsMNP {
            public static final String ID = "_id";
            public static final String NAME = "name";
            public static final String NUMBER = "number";
            public static final String CARRIER = "carrier";
            public static final String REGION = "region";
        }

        public static class ColsCheck {
            public static final String ID = "_id";
            public static final String DATE = "date";
            public static final String DESCRIPTION = "description";
        }

        public static class ColsCarriers {
            public static final String ID = "_id";
            public static final String CARRIER_NAME = "carrier_name";
        }

        public static class ColsRegions {
            public static final String ID = "_id";
            public static final String REGION_NAME = "region_name";
        }

        public static class ColsLogBlock {
            public static final String ID = "_id";
            public static final String NUMBER = "number";
            public static final String CONTACT_NAME = "contact_name";
            public static final String DATE = "date";
        }

        public static class ColumnsCheckedUnmigratedNumbers {
            public static final String ID = "_id";
            public static final String NUMBER = "number";
            public static final String DATE = "date";
        }
    }


}
