/*
 * Serves the contract's URIs from two SQLite helpers. numbersDatabase holds numbers_3, numbers_4,
 * numbers_8, numbers_9, numbers_ino, carriers and regions, which are only queried. serviceDatabase
 * holds mnp_table, checkinfo, log_block and unmigrated_numbers, which can also be inserted,
 * updated and deleted. Each operation matches the URI with CarriersContract.URI_MATCHER and picks
 * the table from the code; on a row URI it narrows the selection to that _id through prependArg.
 * Writes call notifyChange on the given URI and query cursors register for their URI, so observers
 * learn of changes.
 */
package com.lorbetix.mobilecarriers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import android.database.SQLException;

public class CarriersProvider extends ContentProvider {

	/**
	 * Backs every query on the number-range, carriers and regions tables; no insert, update or
	 * delete path uses it.
	 */
	private PreloadedDatabaseHelper numbersDatabase;
	/**
	 * Backs every insert, update and delete, and the queries on the four service tables.
	 */
	private MnpDatabaseHelper serviceDatabase;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Only service tables can be deleted from; range-table URIs and unmatched URIs (code -1)
		// reach default and throw IllegalArgumentException.
		SQLiteDatabase db = serviceDatabase.getWritableDatabase();
		int affectedRows;
		String id;
		
		switch (CarriersContract.URI_MATCHER.match(uri)) {
			case CarriersContract.URI_CODE_MNP:
				affectedRows = db.delete("mnp_table", selection, selectionArgs);
				break;			
			case CarriersContract.URI_CODE_MNP + 1:
				// Segment 0 is the table path and segment 1 the id, so path check/5 gives "5". The
				// id must come first in the args because "_id = ?" is the first placeholder. With
				// selection "number = ?" and args {"123"}, the clause becomes "_id = ? AND (number
				// = ?)" with args {"5", "123"}; the other row cases work the same way.
				id = uri.getPathSegments().get(1);
				selectionArgs = prependArg(id, selectionArgs);
				// The caller's selection is wrapped in parentheses so an OR inside it stays bound
				// to the _id condition; a null or empty selection adds nothing.
				affectedRows = db.delete("mnp_table", 
						"_id = ?"
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
						selectionArgs);
				break;					
			case CarriersContract.URI_CODE_CHECK:
				affectedRows = db.delete("checkinfo", selection, selectionArgs);	
				break;			
			case CarriersContract.URI_CODE_CHECK + 1:
				id = uri.getPathSegments().get(1);
				selectionArgs = prependArg(id, selectionArgs);
				affectedRows = db.delete("checkinfo",
						"_id = ?"
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
						selectionArgs);					
				break;
			case CarriersContract.URI_CODE_BLOCK:
				affectedRows = db.delete("log_block", selection, selectionArgs);
				break;
			case CarriersContract.URI_CODE_BLOCK + 1:
				id = uri.getPathSegments().get(1);
				selectionArgs = prependArg(id, selectionArgs);
				affectedRows = db.delete("log_block",
						"_id = ?"
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
						selectionArgs);					
				break;
			case CarriersContract.URI_CODE_UNMIGRATED_NUMBERS:
				affectedRows = db.delete("unmigrated_numbers", selection, selectionArgs);
				break;
			case CarriersContract.URI_CODE_UNMIGRATED_NUMBERS + 1:
				id = uri.getPathSegments().get(1);
				selectionArgs = prependArg(id, selectionArgs);
				affectedRows = db.delete("unmigrated_numbers",
						"_id = ?"
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
						selectionArgs);					
				break;	
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}		
		

		// Уведомляем ContentResolver, что данные по адресу определенного
		// uri были изменены.
		getContext().getContentResolver().notifyChange(uri, null);
		// The change notification above is sent even when affectedRows is 0.
		return affectedRows;
	}

	/**
	 * Returns a new array with id at index 0 and the caller's args shifted up by one, leaving the
	 * caller's array untouched; null args give the one-element array {id}.
	 */
	private static String[] prependArg(String id, String[] selectionArgs) {
		if (selectionArgs == null) {
			return new String[] { id };
		}
		String[] args = new String[selectionArgs.length + 1];
		args[0] = id;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public String getType(Uri uri) {
		// Возвращает MIME-тип для указанного uri.

		int numbersMatcher;
		
        // Each match code maps to the same number, for example URI_CODE_BLOCK 17 to 17 and its row
        // form 18 to 18; an unmatched URI arrives as -1 and throws here.
        switch (CarriersContract.URI_MATCHER.match(uri)) {
            case CarriersContract.URI_CODE_NUMBERS_3:
                numbersMatcher = 1;
                break;
            case CarriersContract.URI_CODE_NUMBERS_3 + 1:
            	numbersMatcher = 2;
            	break;
            case CarriersContract.URI_CODE_NUMBERS_4:
            	numbersMatcher = 3;
            	break;
            case CarriersContract.URI_CODE_NUMBERS_4 + 1:
            	numbersMatcher = 4;
            	break;
            case CarriersContract.URI_CODE_NUMBERS_8:
            	numbersMatcher = 5;
            	break;
            case CarriersContract.URI_CODE_NUMBERS_8 + 1:
            	numbersMatcher = 6;
            	break;
            case CarriersContract.URI_CODE_NUMBERS_9:
            	numbersMatcher = 7;
            	break;
            case CarriersContract.URI_CODE_NUMBERS_9  + 1:
            	numbersMatcher = 8;
            	break;
            case CarriersContract.URI_CODE_NUMBERS_INO:
            	numbersMatcher = 9;
            	break;
            case CarriersContract.URI_CODE_NUMBERS_INO + 1:
            	numbersMatcher = 10;
            	break;		
            case CarriersContract.URI_CODE_MNP:
            	numbersMatcher = 11;
            	break;
            case CarriersContract.URI_CODE_MNP + 1:
            	numbersMatcher = 12;
            	break;
            case CarriersContract.URI_CODE_CHECK:
            	numbersMatcher = 13;
            	break;
            case CarriersContract.URI_CODE_CHECK + 1:
            	numbersMatcher = 14;
            	break;
            case CarriersContract.URI_CODE_BLOCK:
            	numbersMatcher = 17;
            	break;
            case CarriersContract.URI_CODE_BLOCK + 1:
            	numbersMatcher = 18;
            	break;
            case CarriersContract.URI_CODE_CARRIERS:
            	numbersMatcher = 19;
            	break;
            case CarriersContract.URI_CODE_CARRIERS + 1:
            	numbersMatcher = 20;
            	break;
            case CarriersContract.URI_CODE_REGIONS:
            	numbersMatcher = 21;
            	break;
            case CarriersContract.URI_CODE_REGIONS + 1:
            	numbersMatcher = 22;
            	break;
            case CarriersContract.URI_CODE_UNMIGRATED_NUMBERS:
            	numbersMatcher = 23;
            	break;
            case CarriersContract.URI_CODE_UNMIGRATED_NUMBERS + 1:
            	numbersMatcher = 24;
            	break;	            	
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }	
        
        // Odd numbers are table codes and get the directory MIME type, while even numbers are code
        // + 1 row URIs and get the item type; for example path check/5 matches 14 and returns the
        // item type.
        switch(numbersMatcher) 
		{
		case 1:
		case 3:
		case 5:
		case 7:
		case 9:
		case 11:
		case 13:
		case 17:
		case 19:
		case 21:
		case 23:	
			return "vnd.android.cursor.dir/vnd.mobilecarriers.app";
		case 2:
		case 4:
		case 6:
		case 8:
		case 10:
		case 12:
		case 14:
		case 18:
		case 20:
		case 22:	
		case 24:	
			return "vnd.android.cursor.item/vnd.mobilecarriers.app";				
		default:
			throw new UnsupportedOperationException("Unknown URI " + uri); 
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		long rowId;
		
		// Only the four service tables accept inserts, and only through their table URIs; a row
		// URI, any range table or an unmatched URI throws UnsupportedOperationException.
		switch (CarriersContract.URI_MATCHER.match(uri)) {
			case CarriersContract.URI_CODE_MNP:
				// The new row id is appended to the table's PathUris base, so a row given id 42 in
				// mnp_table is returned as path_mnp/42, while the change is announced on the table
				// URI that was passed in.
				rowId = serviceDatabase.getWritableDatabase().insert("mnp_table", null, values);
				//Не забываем известить ContentResolver об изменении данных
				getContext().getContentResolver().notifyChange(uri, null);			
				//Возвращаем uri с добавленным Id полученным после вставки в БД записи
				return CarriersContract.PathUris.MNP_URI.buildUpon().appendPath(String.valueOf(rowId)).build();				
			case CarriersContract.URI_CODE_CHECK:
				rowId = serviceDatabase.getWritableDatabase().insert("checkinfo", null, values);
				//Не забываем известить ContentResolver об изменении данных
				getContext().getContentResolver().notifyChange(uri, null);			
				//Возвращаем uri с добавленным Id полученным после вставки в БД записи
				return CarriersContract.PathUris.CHECK_URI.buildUpon().appendPath(String.valueOf(rowId)).build();				
			case CarriersContract.URI_CODE_BLOCK:
				rowId = serviceDatabase.getWritableDatabase().insert("log_block", null, values);
				//Не забываем известить ContentResolver об изменении данных
				getContext().getContentResolver().notifyChange(uri, null);			
				//Возвращаем uri с добавленным Id полученным после вставки в БД записи
				return CarriersContract.PathUris.BLOCK_URI.buildUpon().appendPath(String.valueOf(rowId)).build();
			case CarriersContract.URI_CODE_UNMIGRATED_NUMBERS:
				rowId = serviceDatabase.getWritableDatabase().insert("unmigrated_numbers", null, values);
				//Не забываем известить ContentResolver об изменении данных
				getContext().getContentResolver().notifyChange(uri, null);			
				//Возвращаем uri с добавленным Id полученным после вставки в БД записи
				return CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI.buildUpon().appendPath(String.valueOf(rowId)).build();					
			default:
				throw new UnsupportedOperationException("URI: " + uri + " not supported.");
		}
		
		
	}

	@Override
	public boolean onCreate() {
		// Each helper is created in its own try block, so an exception from the first does not
		// prevent creating the second.
		try {
			numbersDatabase = new PreloadedDatabaseHelper(getContext());
		} catch (Exception e) {
		}

		try {
			serviceDatabase = new MnpDatabaseHelper(getContext());
		} catch (SQLException e) {
		}
		
		// Returning true tells the system the provider has loaded.
		return true;
	}

	/**
	 * "closeNumbersDatabase" closes the open range database, so that the next query opens the file
	 * that the database update has put in its place.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Any other method name does nothing, and null is returned in every case.
		if ("closeNumbersDatabase".equals(method)) {
			numbersDatabase.close();
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db;
		SQLiteQueryBuilder builder;
		Cursor cursor;

		// Only table URIs are handled here; a row URI such as check/5 or an unmatched URI falls
		// out of the switch and gets null rather than an exception.
		switch (CarriersContract.URI_MATCHER.match(uri)) {
			case CarriersContract.URI_CODE_NUMBERS_3:
				// Range, carrier and region tables come from numbersDatabase; projection,
				// selection, args and sort order pass through unchanged, with no GROUP BY or
				// HAVING.
				db = numbersDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("numbers_3");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				// Registering the request URI lets observers of this cursor hear the notifyChange
				// that insert, update and delete send for the same URI.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;
			case CarriersContract.URI_CODE_NUMBERS_4:
				db = numbersDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("numbers_4");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;
			case CarriersContract.URI_CODE_NUMBERS_8:
				db = numbersDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("numbers_8");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;	
			case CarriersContract.URI_CODE_NUMBERS_9:
				db = numbersDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("numbers_9");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;
			case CarriersContract.URI_CODE_NUMBERS_INO:
				db = numbersDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("numbers_ino");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;	
			case CarriersContract.URI_CODE_CARRIERS:
				db = numbersDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("carriers");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;
			case CarriersContract.URI_CODE_REGIONS:
				db = numbersDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("regions");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;	
			case CarriersContract.URI_CODE_MNP:
				// The four service tables are read from serviceDatabase, the same database their
				// writes go to.
				db = serviceDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("mnp_table");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;	
			case CarriersContract.URI_CODE_CHECK:
				db = serviceDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("checkinfo");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;					
			case CarriersContract.URI_CODE_BLOCK:
				db = serviceDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("log_block");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;
			case CarriersContract.URI_CODE_UNMIGRATED_NUMBERS:
				db = serviceDatabase.getReadableDatabase();
				builder = new SQLiteQueryBuilder();
				builder.setTables("unmigrated_numbers");
				cursor = builder.query(db, projection, selection, 
						selectionArgs, null, null, sortOrder);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				return cursor;					
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String id;
		int affectedRow;
		// Update follows the same scheme as delete: table URIs pass the selection through, row
		// URIs prepend the id with prependArg, and range tables or unmatched URIs throw
		// IllegalArgumentException.
		switch (CarriersContract.URI_MATCHER.match(uri)) {					
			case CarriersContract.URI_CODE_MNP:
				affectedRow = serviceDatabase.getWritableDatabase()
					.update("mnp_table", values, selection, selectionArgs);
				break;			
			case CarriersContract.URI_CODE_MNP + 1:
				id = uri.getPathSegments().get(1);					
				selectionArgs = prependArg(id, selectionArgs);
				affectedRow = serviceDatabase.getWritableDatabase()
					.update("mnp_table", values, 
						"_id = ?"
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), 
						selectionArgs);								
				break;			
			case CarriersContract.URI_CODE_CHECK:
				affectedRow = serviceDatabase.getWritableDatabase()
					.update("checkinfo", values, selection, selectionArgs);
				break;			
			case CarriersContract.URI_CODE_CHECK + 1:
				id = uri.getPathSegments().get(1);					
				selectionArgs = prependArg(id, selectionArgs);
				affectedRow = serviceDatabase.getWritableDatabase()
					.update("checkinfo", values, 
						"_id = ?"
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), 
						selectionArgs);								
				break;				
			case CarriersContract.URI_CODE_BLOCK:
				affectedRow = serviceDatabase.getWritableDatabase()
					.update("log_block", values, selection, selectionArgs);					
				break;	
			case CarriersContract.URI_CODE_BLOCK + 1:
				id = uri.getPathSegments().get(1);					
				selectionArgs = prependArg(id, selectionArgs);
				affectedRow = serviceDatabase.getWritableDatabase()
					.update("log_block", values, 
						"_id = ?"
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), 
						selectionArgs);									
				break;	
			case CarriersContract.URI_CODE_UNMIGRATED_NUMBERS:
				affectedRow = serviceDatabase.getWritableDatabase()
					.update("unmigrated_numbers", values, selection, selectionArgs);					
				break;	
			case CarriersContract.URI_CODE_UNMIGRATED_NUMBERS + 1:
				id = uri.getPathSegments().get(1);					
				selectionArgs = prependArg(id, selectionArgs);
				affectedRow = serviceDatabase.getWritableDatabase()
					.update("unmigrated_numbers", values, 
						"_id = ?"
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), 
						selectionArgs);									
				break;		
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}		
		
		// The change is announced on the URI exactly as given, row or table, even when no row
		// matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return affectedRow;			
		
	}
}
