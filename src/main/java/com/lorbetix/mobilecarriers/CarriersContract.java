/*
 * Defines the content-URI contract shared by the provider and its clients: one authority, a path
 * for each table, and a UriMatcher that turns an incoming URI into an int code. Every table path
 * is registered twice: the bare path stands for the whole table, and the path plus one segment
 * stands for a single row by id. The row form always gets the table's code plus one. The provider
 * switches on these codes in query, insert, update, delete and getType, while clients take
 * ready-made URIs from PathUris.
 */
package com.lorbetix.mobilecarriers;

import android.content.UriMatcher;
import android.net.Uri;

public class CarriersContract {
	
	//Ссылка на контент таблиц в прилоежении MobileCarriersPro
	public static final Uri CONTENT_URI = Uri.parse("content://com.lorbetix.mobilecarrierspro");

	//Матчер для определения вида запроса по uri и его парсинг для использования в провайдере
	//в операциях insert, update, delete, query и в getType
	static final UriMatcher URI_MATCHER = buildUriMatcher();
	
	/**
	 * Every registration uses the authority of CONTENT_URI. The "*" matches exactly one segment,
	 * so path check/42 yields URI_CODE_CHECK + 1 = 14, while check/42/x or an unregistered path
	 * yields UriMatcher.NO_MATCH (-1).
	 */
	public static UriMatcher buildUriMatcher() {
		// The code constants used here are compile-time constants, so Java inlines their values
		// even though this method runs during static initialisation, before their declarations are
		// reached.
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_3", URI_CODE_NUMBERS_3);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_3/*", URI_CODE_NUMBERS_3 +1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_4", URI_CODE_NUMBERS_4);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_4/*", URI_CODE_NUMBERS_4 +1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_8", URI_CODE_NUMBERS_8);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_8/*", URI_CODE_NUMBERS_8 +1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_9", URI_CODE_NUMBERS_9);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_9/*", URI_CODE_NUMBERS_9 +1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_ino", URI_CODE_NUMBERS_INO);
		matcher.addURI("com.lorbetix.mobilecarrierspro","start_ino/*", URI_CODE_NUMBERS_INO +1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","path_carriers",URI_CODE_CARRIERS);
		matcher.addURI("com.lorbetix.mobilecarrierspro","path_carriers/*",URI_CODE_CARRIERS+1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","path_regions",URI_CODE_REGIONS);
		matcher.addURI("com.lorbetix.mobilecarrierspro","path_regions/*",URI_CODE_REGIONS+1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","path_mnp",URI_CODE_MNP);
		matcher.addURI("com.lorbetix.mobilecarrierspro","path_mnp/*",URI_CODE_MNP+1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","check",URI_CODE_CHECK);
		matcher.addURI("com.lorbetix.mobilecarrierspro","check/*",URI_CODE_CHECK+1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","block",URI_CODE_BLOCK);
		matcher.addURI("com.lorbetix.mobilecarrierspro","block/*",URI_CODE_BLOCK+1);
		matcher.addURI("com.lorbetix.mobilecarrierspro","unmigrated_numbers",URI_CODE_UNMIGRATED_NUMBERS);
		matcher.addURI("com.lorbetix.mobilecarrierspro","unmigrated_numbers/*",URI_CODE_UNMIGRATED_NUMBERS+1);
		return matcher;		
	}

	//Коды для UriMatcher
	static final int URI_CODE_NUMBERS_3 = 1;
	/**
	 * Each table code is odd and differs from every other code by at least two, so code + 1 for
	 * the row form never collides with another code; for example 3 + 1 = 4 is free because the
	 * next code is 5.
	 */
	static final int URI_CODE_NUMBERS_4 = 3;
	static final int URI_CODE_NUMBERS_8 = 5;
	static final int URI_CODE_NUMBERS_9 = 7;
	static final int URI_CODE_NUMBERS_INO = 9;
	static final int URI_CODE_CARRIERS = 19;
	static final int URI_CODE_REGIONS = 21;
	static final int URI_CODE_MNP = 11;
	static final int URI_CODE_CHECK = 13;
	static final int URI_CODE_BLOCK = 17;
	static final int URI_CODE_UNMIGRATED_NUMBERS = 23;
	
	/**
	 * These are the full URIs clients pass to a ContentResolver; a single-row URI is one of these
	 * with the row id appended, which is how insert builds its return value.
	 */
	public static class PathUris {
		
		//Полная ссылка для доступа к таблицам
        public static final Uri NUMBERS_3_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("start_3").build();
        public static final Uri NUMBERS_4_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("start_4").build();
        public static final Uri NUMBERS_8_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("start_8").build();
        public static final Uri NUMBERS_9_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("start_9").build();
        public static final Uri NUMBERS_INO_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("start_ino").build();
        /**
         * These four are final but are assigned in the static block below, which runs once when
         * PathUris is first used.
         */
        public static final Uri MNP_URI;
        public static final Uri CHECK_URI;
        public static final Uri BLOCK_URI;
        public static final Uri UNMIGRATED_NUMBERS_URI;

        static {
            CarriersContract.CONTENT_URI.buildUpon().appendPath("path_carriers").build();
            CarriersContract.CONTENT_URI.buildUpon().appendPath("path_regions").build();
            MNP_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("path_mnp").build();
            CHECK_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("check").build();
            BLOCK_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("block").build();
            UNMIGRATED_NUMBERS_URI = CarriersContract.CONTENT_URI.buildUpon().appendPath("unmigrated_numbers").build();
        }
	}
}
