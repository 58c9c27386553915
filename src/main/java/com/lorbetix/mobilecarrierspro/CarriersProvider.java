/*
 * Exposes phone-number and porting tables to other components as a content provider, routing each
 * request by the code that CarriersDescriptor.sUriMatcher assigns to its URI. Codes 1, 3, 5, 7 and
 * 9 name tables in the PreloadedDatabaseHelper database, and 11 and 13 name tables in the
 * MnpDatabaseHelper database. Both helpers are built in onCreate and shared by every later call.
 * query and insert accept any of the odd (table) codes, while delete and update accept only the
 * MNP-database codes 11 to 14. Every successful write ends with notifyChange on the request URI,
 * which reaches cursors that query registered on that URI.
 */
package com.lorbetix.mobilecarrierspro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lorbetix.mobilecarriers.MnpDatabaseHelper;
import com.lorbetix.mobilecarriers.PreloadedDatabaseHelper;

 public class CarriersProvider extends ContentProvider 
{

   
/**
 * Backs the numbers_3, numbers_4, numbers_8, numbers_9 and numbers_ino tables, which are reached
 * only through query and insert.
 */
private PreloadedDatabaseHelper phoneDB;
/**
 * Backs mnp_table and checkinfo, the only tables that delete and update can change.
 */
private MnpDatabaseHelper mnpDB;

  @Override
  public boolean onCreate() 
  {
   // The helpers are only constructed here; each database is opened on demand by
   // getReadableDatabase or getWritableDatabase in the other methods.
   try
   {
    phoneDB=new PreloadedDatabaseHelper(getContext());
    mnpDB=new MnpDatabaseHelper(getContext());
   }
   catch (SQLException e) 
   { 
    e.printStackTrace();
   }
   // Reports success even when a helper constructor threw; in that case the field stays null.
   return true;
  }
 
  @Override
  public String getType(Uri uri) 
  {
   // odd codes address a whole table, even codes a single row
   switch(CarriersDescriptor.sUriMatcher.match(uri))
   {
   case 1: return "vnd.android.cursor.dir/vnd.mobilecarriers.app";      
   case 2: return "vnd.android.cursor.item/vnd.mobilecarriers.app"; 
   case 3: return "vnd.android.cursor.dir/vnd.mobilecarriers.app";  
   case 4: return "vnd.android.cursor.item/vnd.mobilecarriers.app"; 
   case 5: return "vnd.android.cursor.dir/vnd.mobilecarriers.app";      
   case 6: return "vnd.android.cursor.item/vnd.mobilecarriers.app"; 
   case 7: return "vnd.android.cursor.dir/vnd.mobilecarriers.app";  
   case 8: return "vnd.android.cursor.item/vnd.mobilecarriers.app"; 
   case 9: return "vnd.android.cursor.dir/vnd.mobilecarriers.app";      
   case 10: return "vnd.android.cursor.item/vnd.mobilecarriers.app"; 
   case 11: return "vnd.android.cursor.dir/vnd.mobilecarriers.app";      
   case 12: return "vnd.android.cursor.item/vnd.mobilecarriers.app"; 
   case 13: return "vnd.android.cursor.dir/vnd.mobilecarriers.app";      
   case 14: return "vnd.android.cursor.item/vnd.mobilecarriers.app"; 
   
   // Any code outside 1 to 14, including the no-match result of the matcher, ends here.
   default: throw new UnsupportedOperationException("Unknown URI " + uri); 
    
   }
   
   
  }
 
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
    String[] selectionArgs, String sortOrder) 
  {
	  // Stays null for even (single-row) codes and for unmatched URIs, because their cases fall
	  // through to the default break.
	  Cursor cursor=null;
		int uriType = CarriersDescriptor.sUriMatcher.match(uri);
	   switch (uriType) {
	    case 1:
	     // Each odd code picks one database and one table; the selection, projection and sort
	     // order from the caller pass to SQLite unchanged, with no grouping or having clause.
	     SQLiteDatabase db=phoneDB.getReadableDatabase();
		 SQLiteQueryBuilder qBuilder=new SQLiteQueryBuilder();
		 qBuilder.setTables("numbers_3");
    cursor= qBuilder.query(db, projection, selection, selectionArgs,
    null, null, sortOrder);
    // make sure that potential listeners are getting notified
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
	    break;
	    case 3:
	    	db=phoneDB.getReadableDatabase();
			 qBuilder=new SQLiteQueryBuilder();
			 qBuilder.setTables("numbers_4");
	    cursor= qBuilder.query(db, projection, selection, selectionArgs,
	    null, null, sortOrder);
	    // make sure that potential listeners are getting notified
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
		    break;
	    case 5:
	    	db=phoneDB.getReadableDatabase();
			 qBuilder=new SQLiteQueryBuilder();
			 qBuilder.setTables("numbers_8");
	    cursor= qBuilder.query(db, projection, selection, selectionArgs,
	    null, null, sortOrder);
	    // make sure that potential listeners are getting notified
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
		    break;
	    case 7:
	    	db=phoneDB.getReadableDatabase();
			 qBuilder=new SQLiteQueryBuilder();
			 qBuilder.setTables("numbers_9");
	    cursor= qBuilder.query(db, projection, selection, selectionArgs,
	    null, null, sortOrder);
	    // make sure that potential listeners are getting notified
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
		    break;
	    case 9:
	    	db=phoneDB.getReadableDatabase();
			 qBuilder=new SQLiteQueryBuilder();
			 qBuilder.setTables("numbers_ino");
	    cursor= qBuilder.query(db, projection, selection, selectionArgs,
	    null, null, sortOrder);
	    // make sure that potential listeners are getting notified
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
		    break;
	    case 11:
	    	// Codes 11 and 13 switch to the MNP database, so the same projection rules apply but
	    	// against a different file.
	    	db=mnpDB.getReadableDatabase();
			 qBuilder=new SQLiteQueryBuilder();
			 qBuilder.setTables("mnp_table");
	    cursor= qBuilder.query(db, projection, selection, selectionArgs,
	    null, null, sortOrder);
	    // make sure that potential listeners are getting notified
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
		    break;
	    case 13:
	    	db=mnpDB.getReadableDatabase();
			 qBuilder=new SQLiteQueryBuilder();
			 qBuilder.setTables("checkinfo");
	    cursor= qBuilder.query(db, projection, selection, selectionArgs,
	    null, null, sortOrder);
	    // make sure that potential listeners are getting notified
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
		    break;
	     default: break;
	   
	   }
	   
	   
	   // Returns null rather than throwing for unsupported URIs, unlike insert, delete and update.
	   return cursor;
  }
 
  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
	   // Only odd codes are handled; an even code or a no-match leaves the switch and reaches the
	   // exception at its end.
	   int uriType = CarriersDescriptor.sUriMatcher.match(uri);
	   long id;
	   switch (uriType) {
	    case 1:
	    	// SQLiteDatabase.insert returns -1 when the row is not inserted. Then null is returned
	    	// and no observer is notified.
	    	id = phoneDB.getWritableDatabase().insert("numbers_3", null,  
	    			values);
		        if (id == -1) return null;
		        getContext().getContentResolver().notifyChange(uri, null);
		        // The new row id is appended to that table's base URI, so an id of 7 gives
		        // CONTENT_URI_3 followed by the segment 7, which is the code-2 form of the same
		        // table.
		        return CarriersDescriptor.def.CONTENT_URI_3.buildUpon().appendPath(
		        		String.valueOf(id)).build();
		case 3:
			id = phoneDB.getWritableDatabase().insert("numbers_4", null,  
	    			values);
		        if (id == -1) return null;
		        getContext().getContentResolver().notifyChange(uri, null);
		        return CarriersDescriptor.def.CONTENT_URI_4.buildUpon().appendPath(
		        		String.valueOf(id)).build();
		case 5:
			id = phoneDB.getWritableDatabase().insert("numbers_8", null,  
	    			values);
		        if (id == -1) return null;
		        getContext().getContentResolver().notifyChange(uri, null);
		        return CarriersDescriptor.def.CONTENT_URI_8.buildUpon().appendPath(
		        		String.valueOf(id)).build();
		case 7:
			id = phoneDB.getWritableDatabase().insert("numbers_9", null,  
	    			values);
		        if (id == -1) return null;
		        getContext().getContentResolver().notifyChange(uri, null);
		        return CarriersDescriptor.def.CONTENT_URI_9.buildUpon().appendPath(
		        		String.valueOf(id)).build();
		case 9:
			id = phoneDB.getWritableDatabase().insert("numbers_ino", null,  
	    			values);
		        if (id == -1) return null;
		        getContext().getContentResolver().notifyChange(uri, null);
		        return CarriersDescriptor.def.CONTENT_URI_INO.buildUpon().appendPath(
		        		String.valueOf(id)).build();
		case 11:
			id = mnpDB.getWritableDatabase().insert("mnp_table", null,  
	    			values);
		        if (id == -1) return null;
		        getContext().getContentResolver().notifyChange(uri, null);
		        return CarriersDescriptor.def.CONTENT_URI_MNP.buildUpon().appendPath(
		        		String.valueOf(id)).build();
		case 13:
			id = mnpDB.getWritableDatabase().insert("checkinfo", null,  
	    			values);
		        if (id == -1) return null;
		        getContext().getContentResolver().notifyChange(uri, null);
		        return CarriersDescriptor.def.CONTENT_URI_CHECK.buildUpon().appendPath(
		        		String.valueOf(id)).build();
	   }
   // Reached for every URI that no case returns from, so a single-row URI cannot be used for
   // insert.
   throw new UnsupportedOperationException("URI: "+ uri + " not supported.");
  
  }
 
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  { 
	  // The MNP database is opened for writing before the URI is checked, so an unknown URI still
	  // opens it before the exception below.
	  SQLiteDatabase db = mnpDB.getWritableDatabase();
	    int rowsDeleted = 0;
	    
	   switch(CarriersDescriptor.sUriMatcher.match(uri))
	     {
	   case 11:
		   rowsDeleted = db.delete("mnp_table", selection, 
			         selectionArgs);  
     break;    
	     case 12: 
	    	    // Takes the second path segment as the row id; a non-numeric segment makes
	    	    // Long.parseLong throw NumberFormatException.
	    	    String id = uri.getPathSegments().get(1);
	    	     // With id 42 and a selection of name=?, the where clause becomes "_id = 42 AND
	    	     // (name=?)", so the caller's selectionArgs still bind only to the caller's
	    	     // placeholders.
	    	     rowsDeleted = db.delete("mnp_table",
	    	         "_id = " + Long.parseLong(id) + 
	    	         (!TextUtils.isEmpty(selection)? " AND (" + selection + ")" : ""), 
	    	         selectionArgs);      
	    	      break;
	    case 13:
			    rowsDeleted = db.delete("checkinfo", selection, 
					         selectionArgs);  
			     break;  
		 case 14: 
			      id = uri.getPathSegments().get(1);
			    	     rowsDeleted = db.delete("checkinfo",
			    	         "_id = " + Long.parseLong(id) + 
			    	         (!TextUtils.isEmpty(selection)? " AND (" + selection + ")" : ""), 
			    	         selectionArgs);      
			    	     break;    
	    // Codes 1 to 10 are rejected here, so rows in the preloaded tables cannot be deleted
	    // through this provider.
	    default: throw new IllegalArgumentException("Unknown URI " + uri);
	     }
	  
	   // Fires even when rowsDeleted is 0, so observers may be told of a change that did not
	   // happen.
	   getContext().getContentResolver().notifyChange(uri, null);
	   return rowsDeleted;
   }
 
  @Override
  public int update(Uri uri, ContentValues values, String selection,
    String[] selectionArgs) 
  {   
   // Holds the count that SQLiteDatabase.update reports, which is 0 when no row matches.
   int rowsUpdated = 0;
   switch(CarriersDescriptor.sUriMatcher.match(uri))
     {
     case 11:          
      	// The whole-table form applies the caller's selection as given, and a null selection
      	// updates every row of mnp_table.
      	rowsUpdated = mnpDB.getWritableDatabase()
        	      .update("mnp_table", values, selection, selectionArgs); 
      break;
     case 12:
     	    SQLiteDatabase db = mnpDB.getWritableDatabase();
     	    String id = uri.getPathSegments().get(1);
     	    // Parses the id the same way as delete, so the row id is a number placed directly into
     	    // the where clause rather than bound as an argument.
     	    rowsUpdated = db.update("mnp_table", 
             values,
             "_id = " + Long.parseLong(id) 
                  + (!TextUtils.isEmpty(selection)? " AND (" + selection + ")" : ""), 
                  selectionArgs);
     	    
       
     	      break;
     case 13:          
	      	rowsUpdated = mnpDB.getWritableDatabase()
	        	      .update("checkinfo", values, selection, selectionArgs); 
	      break;
	     case 14:
	     	    db = mnpDB.getWritableDatabase();
	     	    id = uri.getPathSegments().get(1);
	     	    rowsUpdated = db.update("checkinfo", 
	             values,
	             "_id = " + Long.parseLong(id) 
	                  + (!TextUtils.isEmpty(selection)? " AND (" + selection + ")" : ""), 
	                  selectionArgs);   
	     	     	      break;
     // The preloaded tables are not updatable; their codes are rejected like unknown ones.
     default: throw new IllegalArgumentException("Unknown URI " + uri);
     }
 
 
   // Observers of the exact request URI are notified whether or not any row changed.
   getContext().getContentResolver().notifyChange(uri, null);
   return rowsUpdated;
  }

}
