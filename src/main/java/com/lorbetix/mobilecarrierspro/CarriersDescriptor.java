package com.lorbetix.mobilecarrierspro;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Описание ContentProvider для работы с информационным наполнением приложения:
 * номера телефонов, операторы МНП и т.д.
 *
 */
public class CarriersDescriptor {
	/**
	* Отправная точка для всех путей работы с ContentProvider
	*/
	private static final Uri BASE_URI = Uri.parse( "content://" + CarriersDescriptor.AUTHORITY );  

	/**
	* Идентификатор для ContentProvider.
	*/
	public static final String AUTHORITY = "com.lorbetix.mobilecarrierspro";  

	/**
	* Класс обработчика запросов от клиентов
	*/
	public static final UriMatcher sUriMatcher = buildUriMatcher();  
	
	/**
	* Конструктор
	*/
	private CarriersDescriptor(){}  

	/**
	* Создание UriMatcher
	* @return Новый UriMatcher
	*/
	private static UriMatcher buildUriMatcher()
	{
	   
		// Any URI not registered below makes match() return NO_MATCH (-1).
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);  
	   
	   	uriMatcher.addURI( AUTHORITY, def.PATH_FOR_3, def.uriMatcher_for_3 );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_3_ID, def.uriMatcher_for_3_id );
	   	uriMatcher.addURI( AUTHORITY, def.PATH_FOR_4, def.uriMatcher_for_4 );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_4_ID, def.uriMatcher_for_4_id );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_8, def.uriMatcher_for_8 );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_8_ID, def.uriMatcher_for_8_id );
	   	uriMatcher.addURI( AUTHORITY, def.PATH_FOR_9, def.uriMatcher_for_9 );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_9_ID, def.uriMatcher_for_9_id );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_INO, def.uriMatcher_for_ino );
	   	uriMatcher.addURI( AUTHORITY, def.PATH_FOR_INO_ID, def.uriMatcher_for_ino_id );
	   	uriMatcher.addURI( AUTHORITY, def.PATH_FOR_MNP, def.uriMatcher_for_mnp );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_MNP_ID, def.uriMatcher_for_mnp_id );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_CHECK, def.uriMatcher_for_check );
		uriMatcher.addURI( AUTHORITY, def.PATH_FOR_CHECK_ID, def.uriMatcher_for_check_id );
	   
		return uriMatcher;  
	}

	/**
	* Параметры таблиц
	*/
	public static class def {
	   
		//SELECT_3

		/**
		* Имя таблицы - для использования в других классах
		*/
		public static final String TABLE_NAME_3 = "numbers_3";
		
		/**
		* Путь по которому ContentProvider будет обращаться к ресурсу
		*/
		public static final String PATH_FOR_3 = "start_3";
		public static final String PATH_FOR_3_ID = "start_3/*";
		
		/* Описания данных, содержащихся в ресурсе */
		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.mobilecarriers.app";
		/**
		 * Directory and single-item MIME types are shared by all tables.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mobilecarriers.app";
	   
		/**
		* Идентификатор ресурса
		*/
		public static final int uriMatcher_for_3 = 1;  
		public static final int uriMatcher_for_3_id = 2;
	   
		/**
		 * Имена столбцов таблицы
		 */
		public static class Cols {  
			/**
			 * "_id" is the key column name Android cursor adapters expect.
			 */
			public static final String ID = "_id";
			
			/**
			 * Column names here must match the table schema exactly, since queries refer to them
			 * by these strings.
			 */
			public static final String FIRST = "first";
			public static final String LAST = "last";
			public static final String CAPACITY = "capacity";
			public static final String CARRIER = "carrier";
			public static final String REGION = "region";
			public static final String RANGE = "range";
	   
		}
		
		/* Объект URI для доступа к ресурсу */  
		public static final Uri CONTENT_URI_3 = BASE_URI.buildUpon().appendPath(PATH_FOR_3).build();  
	   
		//************************************************************
		//SELECT_4
		
		/**
		* Имя таблицы - для использования в других классах
		*/
		public static final String TABLE_NAME_4 = "numbers_4";
		
		/**
		* Путь по которому ContentProvider будет обращаться к ресурсу
		*/
		public static final String PATH_FOR_4 = "start_4";
		/**
		 * Same pattern as start_3: code 3 for the directory, code 4 for one extra segment.
		 */
		public static final String PATH_FOR_4_ID = "start_4/*";
	   
		/**
		* Идентификатор ресурса
		*/
		public static final int uriMatcher_for_4 = 3;  
		public static final int uriMatcher_for_4_id = 4;
		
		/* Объект URI для доступа к ресурсу */  
		public static final Uri CONTENT_URI_4 = BASE_URI.buildUpon().appendPath(PATH_FOR_4).build();  
        
       	//************************************************************
		//SELECT_8
       	
		/**
		* Имя таблицы - для использования в других классах
		*/
		public static final String TABLE_NAME_8 = "numbers_8";
		
		/**
		* Путь по которому ContentProvider будет обращаться к ресурсу
		*/
		public static final String PATH_FOR_8 = "start_8";
		/**
		 * Codes 5 and 6.
		 */
		public static final String PATH_FOR_8_ID = "start_8/*";
	   
		/**
		* Идентификатор ресурса
		*/
		public static final int uriMatcher_for_8 = 5;  
		public static final int uriMatcher_for_8_id = 6;
		
		/* Объект URI для доступа к ресурсу */  
		public static final Uri CONTENT_URI_8 = BASE_URI.buildUpon().appendPath(PATH_FOR_8).build();
        
		//************************************************************
		//SELECT_9
		
		/**
		* Имя таблицы - для использования в других классах
		*/
		public static final String TABLE_NAME_9 = "numbers_9";
		
		/**
		* Путь по которому ContentProvider будет обращаться к ресурсу
		*/
		public static final String PATH_FOR_9 = "start_9";
		/**
		 * Codes 7 and 8.
		 */
		public static final String PATH_FOR_9_ID = "start_9/*";
	   
		/**
		* Идентификатор ресурса
		*/
		public static final int uriMatcher_for_9 = 7;  
		public static final int uriMatcher_for_9_id = 8;
		
		/* Объект URI для доступа к ресурсу */  
		public static final Uri CONTENT_URI_9 = BASE_URI.buildUpon().appendPath(PATH_FOR_9).build();  
	   
		//************************************************************
		//SELECT_INO
		
		/**
		* Имя таблицы - для использования в других классах
		*/
		public static final String TABLE_NAME_INO = "numbers_ino";
		
		/**
		* Путь по которому ContentProvider будет обращаться к ресурсу
		*/
		public static final String PATH_FOR_INO = "start_ino";
		/**
		 * Codes 9 and 10.
		 */
		public static final String PATH_FOR_INO_ID = "start_ino/*";
	   
		/**
		* Идентификатор ресурса
		*/
		public static final int uriMatcher_for_ino = 9;  
		public static final int uriMatcher_for_ino_id = 10;
		
		/* Объект URI для доступа к ресурсу */  
		public static final Uri CONTENT_URI_INO = BASE_URI.buildUpon().appendPath(PATH_FOR_INO).build();  
	   
		//************************************************************
		//SELECT_MNP
		
		/**
		* Имя таблицы - для использования в других классах
		*/
		public static final String TABLE_NAME_MNP = "mnp_table";
		
		/**
		* Путь по которому ContentProvider будет обращаться к ресурсу
		*/
		public static final String PATH_FOR_MNP = "path_mnp";
		/**
		 * Unlike the numbers tables, the path "path_mnp" differs from the table name "mnp_table".
		 * Codes 11 and 12.
		 */
		public static final String PATH_FOR_MNP_ID = "path_mnp/*";
	   
		/**
		* Идентификатор ресурса
		*/
		public static final int uriMatcher_for_mnp = 11;  
		public static final int uriMatcher_for_mnp_id = 12;
		
		/* Объект URI для доступа к ресурсу */  
		public static final Uri CONTENT_URI_MNP = BASE_URI.buildUpon().appendPath(PATH_FOR_MNP).build();  
		
		//************************************************************
		//SELECT_CHECK
		
		/**
		* Имя таблицы - для использования в других классах
		*/
		public static final String TABLE_NAME_CHECK = "checkinfo";
		
		/**
		* Путь по которому ContentProvider будет обращаться к ресурсу
		*/
		public static final String PATH_FOR_CHECK = "check";
		/**
		 * Path "check" differs from the table name "checkinfo". Codes 13 and 14.
		 */
		public static final String PATH_FOR_CHECK_ID = "check/*";
	   
		/**
		* Идентификатор ресурса
		*/
		public static final int uriMatcher_for_check = 13;  
		public static final int uriMatcher_for_check_id = 14;
		
		/* Объект URI для доступа к ресурсу */  
		public static final Uri CONTENT_URI_CHECK = BASE_URI.buildUpon().appendPath(PATH_FOR_CHECK).build();
		
		/**
		 * Имена столбцов таблицы SELECT_CHECK
		 */
		public static class ColsCheck {  
			/**
			 * "_id" here also follows the cursor adapter convention.
			 */
			public static final String ID = "_id";
	   
			public static final String DATE = "date";
			public static final String DESCRIPTION = "description";
		}
	   
		/**
		 * Имена столбцов таблицы SELECT_MNP
		 */
		public static class ColsMNP {  
			public static final String ID = "_id";
	   
			/**
			 * These four names describe mnp_table rows. CARRIER and REGION repeat the strings used
			 * in Cols.
			 */
			public static final String NUMBER = "number";
			public static final String NAME = "name";
			public static final String CARRIER = "carrier";
			public static final String REGION = "region";
		}
	}
}
