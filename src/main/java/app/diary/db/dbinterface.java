package app.diary.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.diary.R;

import java.util.Locale;
import java.util.UUID;

/**
 * Opens the diary database and holds all reads and writes for its five tables. Methods returning a
 * Cursor leave closing it to the caller; the counting and checking methods close their own.
 */
public class dbinterface {

	//Выбираем настройки из файла с настройками приложения
	SharedPreferences constPreferences;

	//Задаем константы для работы с БД

	//Имя базы данных
	private static final String DB_NAME = "private_diary.db";
	//Версия базы данных
	private static final int DB_VERSION = 3;
	//Контекст
	private Context mContext = null;

	//Работа с БД
	private SQLiteDatabase db = null;
	private SharedPreferences MenuSettings;

	//Задаем константы для таблицы записей

	//Имя таблицы записей
	public static final String TABLE_NAME_RECORDS = "records";
	//Дата создания записи в формате long,
	//по этому значению так же произоводится сортировка записей
	public static final String Records_COLUMN_DATE = "date";
	//Часы
	public static final String Records_COLUMN_HOURS = "hours";
	//Минуты
	public static final String Records_COLUMN_MINUTES = "minutes";
	//Секунды
	public static final String Records_COLUMN_SECONDS = "seconds";
	//День месяца
	public static final String Records_COLUMN_DAY = "day";
	//Месяц
	public static final String Records_COLUMN_MONTH = "month";
	//Год
	public static final String Records_COLUMN_YEAR = "year";
	//Тема записи
	public static final String Records_COLUMN_NOTE_TILE = "note_title";
	//Содержимое записи
	public static final String Records_COLUMN_NOTE = "note_text";
	//Категория записи
	public static final String Records_COLUMN_CATEGORY = "category";
	//Время обновления записи в формате UTC
	public static final String Records_COLUMN_UPDATEUTCTIME = "upd_time";

	//Уникальное id записи
	public static final String Records_COLUMN_GUID = "guid";
    //уникальное id записи
    public static final String Records_COLUMN_ID = "_id";

	/**
	 * Schema for a fresh file. The upd_time and guid defaults match those the update methods add
	 * to older files, so old and new rows read alike.
	 */
	public static final String CREATE_TABLE_RECORDS = "CREATE TABLE " +
			TABLE_NAME_RECORDS + " (" +
			Records_COLUMN_ID + " integer primary key," +
			Records_COLUMN_DATE + " integer," +
			Records_COLUMN_HOURS + " text," +
			Records_COLUMN_MINUTES + " text," +
			Records_COLUMN_SECONDS + " text," +
			Records_COLUMN_DAY + " integer," +
			Records_COLUMN_MONTH + " integer," +
			Records_COLUMN_YEAR + " integer," +
			Records_COLUMN_NOTE_TILE + " text," +
			Records_COLUMN_NOTE + " text," +
			Records_COLUMN_CATEGORY + " text," +
			Records_COLUMN_UPDATEUTCTIME + " integer DEFAULT 0," +
			Records_COLUMN_GUID + " text DEFAULT ''" + ")";



	//Задаем константы для таблицы тегов

	//Имя таблицы тегов
	public static final String TABLE_NAME_TAGS = "tags";
	//Название тега
	public static final String Tags_COLUMN_NAME = "tag_name";
    //уникальное id тега
    public static final String Tags_COLUMN_ID = "_id";
	//Уникальный идентификатор тега
	public static final String Tags_COLUMN_GUID = "guid";
	public static final String CREATE_TABLE_TAGS = "CREATE TABLE " +
			TABLE_NAME_TAGS + " (" +
			Tags_COLUMN_ID + " integer primary key, " +
			Tags_COLUMN_NAME + " text," + Tags_COLUMN_GUID + " text DEFAULT ''" + ")";

	//Задаем константы для таблицы ДОПОЛНИТЕЛЬНЫХ ДАННЫХ ЗАПИСЕЙ (метки, фото и пр.)

	//Имя таблицы доп. данных записей
	public static final String TABLE_NAME_RECORDS_ADD = "records_add";
	//К какой записи относится
	public static final String Records_ADD_COLUMN_RECORDID = "record_id";
	//Тип данных (метки, фото и пр.)
	public static final String Records_ADD_COLUMN_TYPE = "type";
    //уникальное id
    public static final String Records_ADD_COLUMN_ID = "_id";
	//Значение соответствущее типу данных
	public static final String Records_ADD_COLUMN_VALUE = "value";
	/**
	 * record_id holds a records._id. No foreign key ties the tables, so nothing here removes these
	 * rows when their record is deleted. type is compared exactly against literals such as 'Tag'
	 * and 'photo', so case must match.
	 */
	public static final String CREATE_TABLE_RECORDS_ADD = "CREATE TABLE " +
			TABLE_NAME_RECORDS_ADD + " (" +
			Records_ADD_COLUMN_ID + " integer primary key," +
			Records_ADD_COLUMN_RECORDID + " integer," +
			Records_ADD_COLUMN_TYPE + " text," +
			Records_ADD_COLUMN_VALUE + " text" +
			")";

	//Задаем константы для таблицы КАТЕГОРИЙ

	//Имя таблицы категорий
	public static final String TABLE_NAME_CATEGORIES = "categories";
	//Название категории
	public static final String Categories_COLUMN_NAME = "category_name";
    //уникальное id категории
    public static final String Categories_COLUMN_ID = "_id";

	//Уникальный идентификатор категории
	public static final String Categories_COLUMN_GUID = "guid";
	public static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE " +
			TABLE_NAME_CATEGORIES + " (" +
			Categories_COLUMN_ID + " integer primary key, " +
			Categories_COLUMN_NAME + " text," + Categories_COLUMN_GUID + " text DEFAULT ''"
			+ ")";


	//Таблица для удаленных объектов

	//Имя таблицы удаленных объектов
	public static final String TABLE_NAME_DELETED_ITEMS = "deleted";
	//Тип удаленного объекта
	public static final String DeletedItems_COLUMN_TYPE = "type";

	//значение
	public static final String DeletedItems_COLUMN_VALUE = "value";

	/**
	 * No primary key, so the same type and value can be stored more than once.
	 */
	public static final String CREATE_TABLE_DELETED_ITEMS = "CREATE TABLE " +
			TABLE_NAME_DELETED_ITEMS + " (" +
			DeletedItems_COLUMN_TYPE + " text, " + DeletedItems_COLUMN_VALUE

			+ ")";


	//Конструктор класса
	public dbinterface(Context context) {
	    // Builds the schema on every open. Each table is created only if absent, and missing
	    // columns are added afterwards. The version is set to DB_VERSION every time without being
	    // compared, so schema changes rest on these existence checks, not on the version number.
	    try
	    {
		//Запоминаем контекст
		mContext = context;

		//Выбираем настройки из файла с настройками приложения
		MenuSettings = PreferenceManager.getDefaultSharedPreferences(context);

		constPreferences = mContext.getSharedPreferences("PRIVATEDIARYCONST", Context.MODE_PRIVATE);

		//Открываем, либо создаем БД
		db = mContext.openOrCreateDatabase(DB_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);

		//Задаем версию БД
		db.setVersion(DB_VERSION);
		//Указываем локаль для сортировки
		db.setLocale(Locale.getDefault());
		//Включаем блокировку для потоков
		db.setLockingEnabled(true);

		//Проверяем есть ли таблица записей
		boolean TableExists = checkTable(dbinterface.TABLE_NAME_RECORDS);
		if(TableExists == false)
		{
			//Если отсутствует, то создаем её
			db.execSQL(CREATE_TABLE_RECORDS);
		}

		//Проверяем есть ли таблица доп. параметров записей
		TableExists = checkTable(dbinterface.TABLE_NAME_RECORDS_ADD);
		if(TableExists == false)
		{
			//Если отсутствует, то создаем её
			db.execSQL(CREATE_TABLE_RECORDS_ADD);
		}

		//Проверяем есть ли таблица категорий
		TableExists = checkTable(dbinterface.TABLE_NAME_CATEGORIES);
		if(TableExists == false)
		{
			//Если отсутствует, то создаем её
			db.execSQL(CREATE_TABLE_CATEGORIES);
		}

		//Проверяем есть ли таблица тегов
		TableExists = checkTable(dbinterface.TABLE_NAME_TAGS);
		// The two default tags are inserted only when the tags table is created here, so deleting
		// tags later does not bring them back. Dropping the table and opening a new dbinterface
		// does.
		if(TableExists == false)
		{
			//Если отсутствует, то создаем её
			db.execSQL(CREATE_TABLE_TAGS);

			//Добавляем дефолтные теги, если таблица не существует
			Tag_insert(
					0,
					mContext.getResources().getString(R.string.FristTags1),UUID.randomUUID().toString());

			Tag_insert(
					0,
					mContext.getResources().getString(R.string.FristTags2),UUID.randomUUID().toString());


		}

		//Проверяем есть ли таблица удаленных объектов
		TableExists = checkTable(dbinterface.TABLE_NAME_DELETED_ITEMS);
		if(TableExists == false)
		{
			//Если отсутствует, то создаем её
			db.execSQL(CREATE_TABLE_DELETED_ITEMS);
		}

		// Missing tables were just created from the full schemas, which already list upd_time and
		// guid, so on a new file these checks find the columns and no ALTER runs. Only a file made
		// with an older schema gets the columns added here, with the same defaults as in the
		// CREATE statements.
		if(!Update_Time_Column_Exist())
			updateTableRecords_UPDATEUTCTIME();

		if(!GUID_Column_Exist_InRecords())
			updateTableRecords_GUID();

		if(!GUID_Column_Exist_InCategories())
			updateTableCategories_GUID();

		if(!GUID_Column_Exist_InTags())
			updateTableTags_GUID();


		}
	    catch (Exception localException)
	    {


	    }
	}

	//Проверяем существует ли таблица в БД
	private boolean checkTable(String tableName) {
		boolean r = false;
		Cursor c = null;
		try {
			// Matches any schema object with this name, indexes and views included. The ORDER BY
			// does not change the result.
			c = db.rawQuery("SELECT name FROM sqlite_master WHERE name='"+tableName+"' ORDER BY name", null);
			if(c.getCount() > 0) r = true;
			c.close();
		} catch (Exception e) {
			c.close();

			e.printStackTrace();
		}
		return r;
	}




	//Получаем количество записей c именем категории
	public int CategoriesCount_select(String v) {
		int count = 0;
		Cursor c = null;
		try {
			// count(*) always returns one row, so the result is the number of categories with
			// exactly this name, 0 when there are none.
			String query = "SELECT count(*) FROM " + TABLE_NAME_CATEGORIES + " WHERE " + Categories_COLUMN_NAME + " = ?";
			c = db.rawQuery(query, new String[]{v});
			if(c.getCount() > 0){
				c.moveToFirst();
				count = c.getInt(0);
			}
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		c.close();
		return count;
	}


	//Читаем строку по GUID категории
	public Cursor Categories_GUID_select(String v) {
		Cursor c = null;
		try {
			// guid is not unique, so the cursor can hold several ids. The caller owns the returned
			// cursor and closes it.
			String query = "SELECT _id FROM " + TABLE_NAME_CATEGORIES + " WHERE " + Categories_COLUMN_GUID + " = ?";
			c = db.rawQuery(query, new String[]{v});
		} catch (Exception e) {

			e.printStackTrace();

		}
		return c;
	}

	//Удаляем все категории
	public void Categories_delete() {
		try {
			db.delete(TABLE_NAME_CATEGORIES, null, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Получаем категорию по коду
	public Cursor Categories_select(int id) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_CATEGORIES + " WHERE " +
					Categories_COLUMN_ID + "= " + id;
			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//Получаем все категории
	public Cursor Categories_select(Boolean sort) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_CATEGORIES;
			// sort true orders names descending.
			if(sort)
				query = query
						+ " ORDER BY " + Categories_COLUMN_NAME + " DESC";
			else
				query = query
						+ " ORDER BY " + Categories_COLUMN_NAME;

			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//Обновляем Guid по id категории
	public Boolean Category_GUID_UPDATE(int id, String val) {
		Boolean r = true;
		try {

			//Вставляем данные
			ContentValues newValues = new ContentValues();
			newValues.put(Categories_COLUMN_GUID, val);
			db.update(TABLE_NAME_CATEGORIES,
					newValues,
					Categories_COLUMN_ID + "=?",
					new String[]{String.valueOf(id)});

		} catch (Exception e) {

			e.printStackTrace();
			r = false;
		}
		return r;
	}

	//Удаляем категорию
	public void Category_delete(int id) {
		try {
			db.delete(TABLE_NAME_CATEGORIES, Categories_COLUMN_ID + "=" + id, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Удаляем категорию по guid
	public void Category_delete_by_guid(String val) {
		try {
			db.delete(TABLE_NAME_CATEGORIES, Categories_COLUMN_GUID + " = ?", new String[]{val});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Удаляем категорию по названию
	public void Category_delete_by_name(String val) {
		try {
			db.delete(TABLE_NAME_CATEGORIES, Categories_COLUMN_NAME + " = ?", new String[]{val});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Вставляем категорию
	public void Category_insert(String catname, String guid) {
		try {
			ContentValues newValues = new ContentValues();
			newValues.put(Categories_COLUMN_NAME, catname);
			newValues.put(Categories_COLUMN_GUID, guid);
			db.insert(TABLE_NAME_CATEGORIES, null, newValues);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//обновляем guid
	public void Category_update_Guid(String catname, String guid) {
		try {
			ContentValues newValues = new ContentValues();
			newValues.put(Categories_COLUMN_GUID, guid);
			// Matches by name, so every category with this name gets the guid.
			db.update(TABLE_NAME_CATEGORIES, newValues, Categories_COLUMN_NAME + "=?",
					new String[]{String.valueOf(catname)});

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	//Проверяем, существует ли ли запись
	public Boolean CheckRecordExist(String GUID) {
		Cursor c = null;
		Boolean r = false;
		try {

			// True when at least one record carries this guid. It is also false when the query
			// fails.
			String query = "SELECT count(*) FROM " + TABLE_NAME_RECORDS + " WHERE " +
					Records_COLUMN_GUID + " = ?";

			c = db.rawQuery(query, new String[]{GUID});

			if(c.getCount() > 0){
				c.moveToFirst();
				if(c.getInt(0) > 0) {
					r = true;

				}
			}

			c.close();


		}
		catch (Exception e)
		{
			c.close();

			e.printStackTrace();
			r = false;
		}

		return r;
	}

	//Удаляем все теги
	public void Clear_Tags() {
		try {
			db.execSQL("DELETE FROM " + TABLE_NAME_TAGS);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	//Удаляем удаленный ITEM
	public void DeletedItems_delete(String v) {
		try {
			// Removes every row with this value, whatever its type.
			db.delete(TABLE_NAME_DELETED_ITEMS, DeletedItems_COLUMN_VALUE + "=?", new String[]{v});

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Вставляем удаленный ITEM
	public void DeletedItems_insert(String tp,String value) {
		try {
			ContentValues newValues = new ContentValues();
			newValues.put(DeletedItems_COLUMN_TYPE, tp);
			newValues.put(DeletedItems_COLUMN_VALUE, value);

			db.insert(TABLE_NAME_DELETED_ITEMS, null, newValues);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	//Получаем все удаленные ITEM
	public Cursor DeletedItems_select() {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_DELETED_ITEMS;
			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return c;
	}


	//Удаляем таблицу категорий
	public void Drop_Categories() {
		try {
			// DROP TABLE fails if the table is already gone, and the error is only printed. A new
			// dbinterface recreates the table, since the constructor creates any missing one.
			String query = "DROP TABLE " + TABLE_NAME_CATEGORIES;
			db.execSQL(query);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	// удаляем таблицу удаленных ITEM
	public void Drop_DeletedItems() {
		try {
			String query = "DROP TABLE " + TABLE_NAME_DELETED_ITEMS;
			db.execSQL(query);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	//Удаляем таблицу записей
	public void Drop_Records() {
		try {
			String query = "DROP TABLE " + TABLE_NAME_RECORDS;
			db.execSQL(query);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Удаляем таблицу доп данных записей
	public void Drop_RecordsADD() {
		try {
			String query = "DROP TABLE " + TABLE_NAME_RECORDS_ADD;
			db.execSQL(query);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Удаляем таблицу тегов
	public void Drop_Tags() {
		try {
			String query = "DROP TABLE " + TABLE_NAME_TAGS;
			db.execSQL(query);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	//Проверяем существует ли колонка guid в таблице категорий
	public Boolean GUID_Column_Exist_InCategories() {
		Boolean r = false;
		// The match is a substring LIKE on the table's CREATE text in sqlite_master, so any column
		// or text containing "guid" counts. ALTER TABLE ADD COLUMN rewrites that text, so once the
		// column is added this returns true and the migration runs only once.
		String query = "select * from sqlite_master where name = '" + TABLE_NAME_CATEGORIES + "'" +
				" and sql like '%" +  Categories_COLUMN_GUID + "%' ";
		Cursor c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()) {
			r = true;
		}
		c.close();
		return r;
	}

	//Проверяем существует ли колонка guid в таблице записей
	public Boolean GUID_Column_Exist_InRecords() {
		Boolean r = false;
		String query = "select * from sqlite_master where name = '" + TABLE_NAME_RECORDS + "'" +
				" and sql like '%" +  Records_COLUMN_GUID + "%' ";
		Cursor c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()) {
			r = true;
		}
		c.close();
		return r;
	}


	//Проверяем существует ли колонка guid в таблице тегов
	public Boolean GUID_Column_Exist_InTags() {
		Boolean r = false;
		String query = "select * from sqlite_master where name = '" + TABLE_NAME_TAGS  + "'" +
				" and sql like '%" +  Tags_COLUMN_GUID + "%' ";
		Cursor c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()) {
			r = true;
		}
		c.close();
		return r;
	}


	// Получаем медиа файлы записи
	public Cursor GetMediaCount(String GUID) {
		Cursor c = null;
		try {
			// Returns the photo values of the record with this guid, one row each, rather than a
			// number. The caller counts the rows.
			String query = "SELECT ADD_REC." + Records_ADD_COLUMN_VALUE +
					" FROM " + TABLE_NAME_RECORDS_ADD + " ADD_REC " +
					"INNER JOIN " + TABLE_NAME_RECORDS + " REC " +
					"ON (REC." + Records_COLUMN_ID + " = ADD_REC." + Records_ADD_COLUMN_RECORDID +
					" AND REC." + Records_COLUMN_GUID + " = ?" +
					" AND ADD_REC." + Records_ADD_COLUMN_TYPE + " = 'photo')";

			c = db.rawQuery(query, new String[]{GUID});
		} catch (Exception e) {

			e.printStackTrace();

		}
		return c;
	}

	// Получаем общее количество записей
	public int GetRecordsCount() {
		int r = 0;
		Cursor c = null;
		try {
			String query = "SELECT count(*) FROM " + TABLE_NAME_RECORDS;
			c = db.rawQuery(query, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				r = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
			c.close();
			e.printStackTrace();
		}
		return r;
	}

	// Получаем количество записей c датой
	public int GetRecordsCount(long DateTimeLong1, long DateTimeLong2) {
		int r = 0;
		Cursor c = null;
		try {
			// Both bounds are inclusive.
			String query = "SELECT count(*) FROM " + TABLE_NAME_RECORDS +
					" WHERE " + Records_COLUMN_DATE +
					" >= " + DateTimeLong1 +
					" AND " + Records_COLUMN_DATE +
					" <= " + DateTimeLong2;

			c = db.rawQuery(query, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				r = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
			c.close();
			e.printStackTrace();
		}
		return r;
	}

	// Получаем id записей по датам, категории, тексту и тегам
	public Cursor GetSelectedRecordIds(long DateTimeLong1, long DateTimeLong2, String Category, String SearchText, String Tags) {
		Cursor c = null;
		try {
			String query;

			// Tags is a list joined by ", ". sqlEscapeString quotes the whole list as one literal,
			// and the replace then splits it, so "work, home" becomes 'work', 'home' inside IN
			// (...). A tag name that itself contains ", " is split in two. An empty string takes
			// this branch, which ignores tags.
			if(Tags.length() == 0)
			{
				//Читаем по дате и категории
				query = "SELECT " + Records_COLUMN_ID +
						" FROM " + TABLE_NAME_RECORDS +
						" WHERE " + Records_COLUMN_DATE +
						" >= " + DateTimeLong1 +
						" AND " + Records_COLUMN_DATE +
						" <= " + DateTimeLong2;

				//Если задана категория
				if(Category.length() > 0)
					query = query + " AND " + Records_COLUMN_CATEGORY + " = " +
							DatabaseUtils.sqlEscapeString(Category);

				//Если задана строка для поиска,
				//ищем только в тексте и заголовке
				if(SearchText.length() > 0)

				{
					//Экранируем текст
					SearchText = SearchText.replace("'", "''");
					// Doubling quotes keeps the search text inside the literal, but % and _ in it
					// still act as LIKE wildcards. SQLite's LIKE folds case only for ASCII
					// letters, so other letters match case-sensitively.
					query = query + " AND (" + Records_COLUMN_NOTE +
							" like " + "'%" + SearchText + "%'";

					query = query + " OR " + Records_COLUMN_NOTE_TILE +
							" like " + "'%" + SearchText + "%')";


				}

				//Сортируем по времени создания записи
				query = query + " ORDER BY " + Records_COLUMN_DATE;

			}
			else
			{
				//Читаем по датам и тегу
			query = "SELECT REC." + Records_COLUMN_ID +
                   " FROM " + TABLE_NAME_RECORDS + " REC " +
				  "INNER JOIN " + TABLE_NAME_RECORDS_ADD + " ADDREC " +
				  "ON (REC." + Records_COLUMN_ID + " = ADDREC." + Records_ADD_COLUMN_RECORDID +
				  " AND ADDREC." + Records_ADD_COLUMN_TYPE + " = 'Tag'"+
				  " AND ADDREC." + Records_ADD_COLUMN_VALUE + " IN (" +
					DatabaseUtils.sqlEscapeString(Tags).replace(", ", "', '") +
						") AND REC." + Records_COLUMN_DATE +
						" >= " + DateTimeLong1 +
						" AND REC." + Records_COLUMN_DATE +
						" <= " + DateTimeLong2;



				//Если задана категория

				if(Category.length() > 0)
					query = query + " AND REC." + Records_COLUMN_CATEGORY + " = " +
							DatabaseUtils.sqlEscapeString(Category);

				//Если задана строка для поиска,
				//ищем только в тексте и заголовке
				if(SearchText.length() > 0)

				{
					//Экранируем текст
					SearchText = SearchText.replace("'", "''");
					// The ")" that closes the ON clause is appended only after these filters, so
					// the category and search conditions sit inside the join condition. For an
					// inner join that keeps the same rows a WHERE would.
					query = query + " AND ( REC." + Records_COLUMN_NOTE +
							" like " + "'%" + SearchText + "%'";

					query = query + " OR  REC." + Records_COLUMN_NOTE_TILE +
							" like " + "'%" + SearchText + "%')";


				}

				//Убираем одинаковые записи
				query = query + ")";
				// A record carrying two of the requested tags joins twice; grouping on the record
				// id returns it once.
				query = query + " GROUP BY REC." + Records_COLUMN_ID;


				//Сортируем по времени создания записи
				query = query + " ORDER BY  REC." + Records_COLUMN_DATE;
				}

			//Сортировка
			if (MenuSettings.contains("SortingEntries")) {
				// DESC is appended to the final ORDER BY when the "SortingEntries" setting is
				// missing or equals "0". Any other value keeps ascending date order.
				String SortEntries = MenuSettings.getString("SortingEntries", "");
				if(SortEntries.equals("0"))query = query + " DESC";
			}
			else query = query + " DESC";


			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	// Получаем id записей по категории, тексту и тегам
	public Cursor GetSelectedRecordIds(String Category, String SearchText, String Tags) {
		Cursor c = null;
		try {
			String query;

			if(Tags.length() == 0)
			{
				//Читаем по категории
				query = "SELECT " + Records_COLUMN_ID +
						" FROM " + TABLE_NAME_RECORDS;


				//Если задана категория
				if(Category.length() > 0)
				{
					// Category is replaced by its quoted form, which is never empty, so the search
					// branch below appends AND after this WHERE. It appends WHERE only when no
					// category was given.
					Category = DatabaseUtils.sqlEscapeString(Category);
					query = "SELECT " + Records_COLUMN_ID +
							" FROM " + TABLE_NAME_RECORDS +
							" WHERE " + Records_COLUMN_CATEGORY + " = " +
							Category;
				}


				//Если задана строка для поиска,
				//ищем только в тексте и заголовке
				if(SearchText.length() > 0)

				{
					//Экранируем текст
					SearchText = SearchText.replace("'", "''");

					//Если категория не задана
					if(Category.length() == 0)
						query = query + " WHERE";
					else query = query + " AND";

					query = query + " (" + Records_COLUMN_NOTE +
							" like " + "'%" + SearchText + "%'";

					query = query + " OR " + Records_COLUMN_NOTE_TILE +
							" like " + "'%" + SearchText + "%')";


				}

				//Сортируем по времени создания записи
				query = query + " ORDER BY " + Records_COLUMN_DATE;

			}
			else
			{
				//Читаем по тегам
				query = "SELECT REC." + Records_COLUMN_ID +
						" FROM " + TABLE_NAME_RECORDS + " REC " +
						"INNER JOIN " + TABLE_NAME_RECORDS_ADD + " ADDREC " +
						"ON (REC." + Records_COLUMN_ID + " = ADDREC." + Records_ADD_COLUMN_RECORDID +
						" AND ADDREC." + Records_ADD_COLUMN_TYPE + " = 'Tag'"+
						" AND ADDREC." + Records_ADD_COLUMN_VALUE + " IN (" +
						DatabaseUtils.sqlEscapeString(Tags).replace(", ", "', '") +")";


				//Если задана категория
				if(Category.length() > 0)
					query = query + " AND REC." + Records_COLUMN_CATEGORY + " = " +
							DatabaseUtils.sqlEscapeString(Category);

				//Если задана строка для поиска,
				//ищем только в тексте и заголовке
				if(SearchText.length() > 0)

				{
					//Экранируем текст
					SearchText = SearchText.replace("'", "''");
					query = query + " AND ( REC." + Records_COLUMN_NOTE +
							" like " + "'%" + SearchText + "%'";

					query = query + " OR  REC." + Records_COLUMN_NOTE_TILE +
							" like " + "'%" + SearchText + "%')";


				}

				//Убираем одинаковые записи
				query = query + ")";
				query = query + " GROUP BY REC." + Records_COLUMN_ID;


				//Сортируем по времени создания записи
				query = query + " ORDER BY  REC." + Records_COLUMN_DATE;
			}

			//Сортировка
			if (MenuSettings.contains("SortingEntries")) {
				String SortEntries = MenuSettings.getString("SortingEntries", "");
				if(SortEntries.equals("0"))query = query + " DESC";
			}
			else query = query + " DESC";


			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	// Получаем дату последней записи
	public long GetTimeOfLastRecord() {
		long r = 0;
		Cursor c = null;
		try {
			// Newest date, or 0 when the table is empty.
			String query = "SELECT " + Records_COLUMN_DATE + " FROM " +
					TABLE_NAME_RECORDS + " ORDER BY " +
					Records_COLUMN_DATE + " DESC" + " LIMIT 1";

			c = db.rawQuery(query, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				r = c.getLong(0);
			}
			c.close();
		} catch (Exception e) {
			c.close();
			e.printStackTrace();
		}
		return r;
	}

	// Получаем дату ближайшей более ранней записи
	public long GetTimeOfNextLeft(long currentDate) {
		long r = 0;
		Cursor c = null;
		try {
			// Date just before currentDate, or 0 when none is earlier. Callers cannot tell "none"
			// from a record whose date is 0.
			String query = "SELECT " + Records_COLUMN_DATE + " FROM " +
					TABLE_NAME_RECORDS + " WHERE "+
					Records_COLUMN_DATE + " < " + currentDate +
					" ORDER BY " + Records_COLUMN_DATE + " DESC" + " LIMIT 1";

			c = db.rawQuery(query, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				r = c.getLong(0);
			}
			c.close();
		} catch (Exception e) {
			c.close();
			e.printStackTrace();
		}
		return r;
	}

	// Получаем дату ближайшей более поздней записи
	public long GetTimeOfNextRight(long currentDate) {
		long r = 0;
		Cursor c = null;
		try {
			// Date just after currentDate, or 0 when none is later.
			String query = "SELECT " + Records_COLUMN_DATE + " FROM " +
					TABLE_NAME_RECORDS + " WHERE "+
					Records_COLUMN_DATE + " > " + currentDate +
					" ORDER BY " + Records_COLUMN_DATE + " LIMIT 1";

			c = db.rawQuery(query, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				r = c.getLong(0);
			}
			c.close();
		} catch (Exception e) {
			c.close();
			e.printStackTrace();
		}
		return r;
	}

	// Подсчитываем количество картинок
	public int ImagesCount_select() {
		int count = 0;
		Cursor c = null;
		try {
			// Counts photos across all records.
			String query = "SELECT count(*) FROM " + TABLE_NAME_RECORDS_ADD+
					" WHERE "+ Records_ADD_COLUMN_TYPE +
					"= 'photo'";
			c = db.rawQuery(query, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				count = c.getInt(0);
			}
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		c.close();
		return count;
	}

	// Выбираем категорию из записи
	public Cursor Record_Category_select() {
		Cursor c = null;
		try {
			// One row per distinct category found in records, with NULL when a record has none.
			// SQLite sorts NULL first in ascending order.
			String query = "SELECT DISTINCT(" + Records_COLUMN_CATEGORY + ") FROM " +
					TABLE_NAME_RECORDS + " ORDER BY " +
					Records_COLUMN_CATEGORY;
			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//читаем данные таблицы дополнений записей
	public Cursor RecordsADD_Select_By_ID(int id) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_RECORDS_ADD +
					" WHERE " +
					Records_ADD_COLUMN_ID + "= " + id;
			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//читаем данные таблицы дополнений записей
	public Cursor RecordsADD_Select_By_Record_ID(int id) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_RECORDS_ADD +
					" WHERE " +
					Records_ADD_COLUMN_RECORDID + " = " + id;
			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	// Удаляем в таблице доп. записей value
	public void RecordsADD_delete(int _id) {
		try {
			db.delete(TABLE_NAME_RECORDS_ADD, Records_ADD_COLUMN_ID + "=" + _id, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Removes every records_add row of one record. Records_delete does not touch records_add, so
	 * deleting a record with its tags and photos takes both calls.
	 */
	public void RecordsADD_deleteByRecord(int _id) {
		try {
			db.delete(TABLE_NAME_RECORDS_ADD, Records_ADD_COLUMN_RECORDID + "=" + _id, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	// Удаляем в таблице доп. записей value
	public void RecordsADD_delete_By_Value(String type,String value) {
		try {
			// The arguments bind in placeholder order: value first, then type.
			db.delete(TABLE_NAME_RECORDS_ADD, Records_ADD_COLUMN_VALUE + "= ?" + " AND " + Records_ADD_COLUMN_TYPE + "=?", new String[]{value, type});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//вставляем данные в таблицу доп. записей
	public void RecordsADD_insert(long _id_record,
								  int record_id,
								  String Type,
								  String value) {
		try {
			ContentValues newValues = new ContentValues();
			//Присваиваем данные для вставки
			if(_id_record != 0)
				newValues.put(Records_ADD_COLUMN_ID, _id_record);
			newValues.put(Records_ADD_COLUMN_RECORDID, record_id);
			newValues.put(Records_ADD_COLUMN_TYPE, Type);
			newValues.put(Records_ADD_COLUMN_VALUE, value);

			//Вставляем данные
			db.insert(TABLE_NAME_RECORDS_ADD, null, newValues);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//читаем данные таблицы дополнений записей
	public Cursor RecordsADD_select(int id_record, String addtype) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_RECORDS_ADD +
					" WHERE " +
					Records_ADD_COLUMN_RECORDID + "= " + id_record +
					" AND " + Records_ADD_COLUMN_TYPE + "= ?";
			c = db.rawQuery(query, new String[]{addtype});
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//читаем данные таблицы дополнений записей
	public Cursor RecordsADD_select(Boolean sort) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_RECORDS_ADD;

			if(sort)
				query = query + " ORDER BY " + Records_ADD_COLUMN_ID+ " DESC";
			else
				query = query + " ORDER BY " + Records_ADD_COLUMN_ID;

			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//читаем данные таблицы дополнений записей
	public Cursor RecordsADD_select(String addtype) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_RECORDS_ADD +
					" WHERE " +
					Records_ADD_COLUMN_TYPE + "= ?";
			c = db.rawQuery(query, new String[]{addtype});
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//обновляем данные в таблице доп записей
	public void RecordsADD_update(int ID, int record_id, String type, String value) {
		try {
			ContentValues newValues = new ContentValues();

			//Присваиваем данные для вставки
			newValues.put(Records_ADD_COLUMN_RECORDID, record_id);
			newValues.put(Records_ADD_COLUMN_TYPE, type);
			newValues.put(Records_ADD_COLUMN_VALUE, value);

			// All three fields are overwritten, so callers pass the current values for the ones
			// they keep.
			db.update(TABLE_NAME_RECORDS_ADD, newValues, Records_ADD_COLUMN_ID + "=?",
					new String[]{String.valueOf(ID)});

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	//читаем id, время обновления и guid записей
	public Cursor RecordsIDs_select(Boolean sort) {
		Cursor c = null;
		try {
			// sort true lists the newest date first.
			String query = "SELECT " + Records_COLUMN_ID + ", "+ Records_COLUMN_UPDATEUTCTIME + ", " + Records_COLUMN_GUID + " FROM " + TABLE_NAME_RECORDS;
			if(sort)
				query = query
						+ " ORDER BY " + Records_COLUMN_DATE + " DESC";
			else
				query = query
						+ " ORDER BY " + Records_COLUMN_DATE;

			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return c;
	}


	//Обновляем Guid по id записи
	public Boolean Records_GUID_UPDATE(int id, String val) {
		Boolean r = true;
		try {

			//Вставляем данные
			ContentValues newValues = new ContentValues();
			newValues.put(Records_COLUMN_GUID, val);
			db.update(TABLE_NAME_RECORDS,
					newValues,
					Records_COLUMN_ID + "=?",
					new String[]{String.valueOf(id)});

		} catch (Exception e) {

			e.printStackTrace();
			r = false;
		}
		return r;
	}


	//Читаем строку по GUID записи
	public Cursor Records_GUID_select(String v) {
		Cursor c = null;
		try {
			String query = "SELECT " + Records_COLUMN_ID + " FROM " + TABLE_NAME_RECORDS + " WHERE " + Records_COLUMN_GUID + " = ?";
			c = db.rawQuery(query, new String[]{v});
		} catch (Exception e) {

			e.printStackTrace();

		}
		return c;
	}


	//Удаляем запись из таблицы записей
	public void Records_delete(int _id) {
		try {
			// Only the records row goes. Its rows in records_add stay until
			// RecordsADD_deleteByRecord is called with the same id.
			db.delete(TABLE_NAME_RECORDS, Records_COLUMN_ID + "=" + _id, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//вставляем данные в таблицу записей
	public long Records_insert(long _id_record,
							   long date,
							   String title,
							   String Note,
							   String Category,
							   long upd_time,
							   String guid) {
		long r = -1;
		try {
			ContentValues newValues = new ContentValues();

			// With 0 the _id is left out and SQLite assigns one, since an integer primary key is
			// the rowid. Returns the new row id, or -1 when the insert fails.
			if(_id_record != 0)
				newValues.put(Records_COLUMN_ID, _id_record);
			//Присваиваем данные для вставки
			newValues.put(Records_COLUMN_DATE, date);
			newValues.put(Records_COLUMN_NOTE_TILE, title);
			newValues.put(Records_COLUMN_NOTE, Note);
			newValues.put(Records_COLUMN_CATEGORY, Category);
			newValues.put(Records_COLUMN_UPDATEUTCTIME, upd_time);
			newValues.put(Records_COLUMN_GUID, guid);

			//Вставляем данные
			r = db.insert(TABLE_NAME_RECORDS, null, newValues);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return r;

	}

	//читаем данные таблицы записей
	public Cursor Records_select(int record_id, Boolean truepreview) {
		Cursor c = null;
		try {
			String query = "SELECT "+
					Records_COLUMN_ID + ", "+
					Records_COLUMN_DATE + ", "+
					Records_COLUMN_NOTE_TILE + ", "+
					Records_COLUMN_GUID + ", ";

			// SQLite substr counts from 1, so a start of 0 with length 164 yields the first 163
			// characters of the note. The alias keeps the column name note_text, so callers read
			// the preview and the full text the same way.
			if(truepreview) query = query + "substr(" +
					Records_COLUMN_NOTE +", 0, 164)" + " AS " +
					Records_COLUMN_NOTE + ", ";
			else  query = query + Records_COLUMN_NOTE + ", ";

			query = query + Records_COLUMN_CATEGORY + ", " +
					Records_COLUMN_UPDATEUTCTIME +
					" FROM " + TABLE_NAME_RECORDS +
					" WHERE " +
					Records_COLUMN_ID + "= " + record_id;
			c = db.rawQuery(query, null);

			// The cursor is returned already on its first row. If no record has this id,
			// moveToFirst returns false and the cursor is empty, so callers check getCount before
			// reading.
			c.moveToFirst();
		} catch (Exception e) {

			e.printStackTrace();

			c.close();
			c = null;
		}

		return c;
	}

	//читаем данные таблицы записей
	public Cursor Records_select(long DateTimeLong1,
								 long DateTimeLong2,
								 String Category,
								 String SearchText,
								 String Tags) {
		Cursor c = null;
		try {
			String query;
			// Builds the same query as GetSelectedRecordIds with a date range. Both ends of the
			// range are inclusive.
			if(Tags.length() == 0)
			{
				//Читаем по дате и категории
				query = "SELECT " + Records_COLUMN_ID +
						" FROM " + TABLE_NAME_RECORDS +
						" WHERE " + Records_COLUMN_DATE +
						" >= " + DateTimeLong1 +
						" AND " + Records_COLUMN_DATE +
						" <= " + DateTimeLong2;

				//Если задана категория
				if(Category.length() > 0)
					query = query + " AND " + Records_COLUMN_CATEGORY + " = " +
							DatabaseUtils.sqlEscapeString(Category);

				//Если задана строка для поиска,
				//ищем только в тексте и заголовке
				if(SearchText.length() > 0)

				{
					//Экранируем текст
					SearchText = SearchText.replace("'", "''");
					query = query + " AND (" + Records_COLUMN_NOTE +
							" like " + "'%" + SearchText + "%'";

					query = query + " OR " + Records_COLUMN_NOTE_TILE +
							" like " + "'%" + SearchText + "%')";


				}

				//Сортируем по времени создания записи
				query = query + " ORDER BY " + Records_COLUMN_DATE;

			}
			else
			{
				//Читаем по датам и тегу
				query = "SELECT REC." + Records_COLUMN_ID +
						" FROM " + TABLE_NAME_RECORDS + " REC " +
						"INNER JOIN " + TABLE_NAME_RECORDS_ADD + " ADDREC " +
						"ON (REC." + Records_COLUMN_ID + " = ADDREC." + Records_ADD_COLUMN_RECORDID +
						" AND ADDREC." + Records_ADD_COLUMN_TYPE + " = 'Tag'"+
						" AND ADDREC." + Records_ADD_COLUMN_VALUE + " IN (" +
						DatabaseUtils.sqlEscapeString(Tags).replace(", ", "', '") +
						") AND REC." + Records_COLUMN_DATE +
						" >= " + DateTimeLong1 +
						" AND REC." + Records_COLUMN_DATE +
						" <= " + DateTimeLong2;



				//Если задана категория

				if(Category.length() > 0)
					query = query + " AND REC." + Records_COLUMN_CATEGORY + " = " +
							DatabaseUtils.sqlEscapeString(Category);

				//Если задана строка для поиска,
				//ищем только в тексте и заголовке
				if(SearchText.length() > 0)

				{
					//Экранируем текст
					SearchText = SearchText.replace("'", "''");
					query = query + " AND ( REC." + Records_COLUMN_NOTE +
							" like " + "'%" + SearchText + "%'";

					query = query + " OR  REC." + Records_COLUMN_NOTE_TILE +
							" like " + "'%" + SearchText + "%')";


				}

				//Убираем одинаковые записи
				query = query + ")";
				query = query + " GROUP BY REC." + Records_COLUMN_ID;


				//Сортируем по времени создания записи
				query = query + " ORDER BY  REC." + Records_COLUMN_DATE;
			}


			if(MenuSettings.contains("SortingEntries")) {
				String SortEntries = MenuSettings.getString("SortingEntries", "");
				if(SortEntries.equals("0"))query = query + " DESC";
			}
			else query = query + " DESC";


			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//читаем данные таблицы записей
	public Cursor Records_select(Boolean sort, Boolean sortbydate) {
		Cursor c = null;
		try {
			String query;
			// sort true appends DESC to whichever order sortbydate picks.
			if(sortbydate)
				query = "SELECT * FROM " + TABLE_NAME_RECORDS
						+ " ORDER BY " + Records_COLUMN_DATE;
			else
				query = "SELECT * FROM " + TABLE_NAME_RECORDS
						+ " ORDER BY " + Records_COLUMN_ID;

			if(sort)
				query = query + " DESC";

			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//читаем данные таблицы записей
	public Cursor Records_select(String Category,
								 String SearchText,
								 String Tags) {
		Cursor c = null;
		try {
			String query;
			// Builds the same query as GetSelectedRecordIds(String, String, String).
			if(Tags.length() == 0)
			{
				//Читаем по категории
				query = "SELECT " + Records_COLUMN_ID +
						" FROM " + TABLE_NAME_RECORDS;


				//Если задана категория
				if(Category.length() > 0)
				{
					Category = DatabaseUtils.sqlEscapeString(Category);
					query = "SELECT " + Records_COLUMN_ID +
							" FROM " + TABLE_NAME_RECORDS +
							" WHERE " + Records_COLUMN_CATEGORY + " = " +
							Category;
				}


				//Если задана строка для поиска,
				//ищем только в тексте и заголовке
				if(SearchText.length() > 0)

				{
					//Экранируем текст
					SearchText = SearchText.replace("'", "''");

					//Если категория не задана
					if(Category.length() == 0)
						query = query + " WHERE";
					else query = query + " AND";

					query = query + " (" + Records_COLUMN_NOTE +
							" like " + "'%" + SearchText + "%'";

					query = query + " OR " + Records_COLUMN_NOTE_TILE +
							" like " + "'%" + SearchText + "%')";


				}

				//Сортируем по времени создания записи
				query = query + " ORDER BY " + Records_COLUMN_DATE;

			}
			else
			{
				//Читаем по тегам
				query = "SELECT REC." + Records_COLUMN_ID +
						" FROM " + TABLE_NAME_RECORDS + " REC " +
						"INNER JOIN " + TABLE_NAME_RECORDS_ADD + " ADDREC " +
						"ON (REC." + Records_COLUMN_ID + " = ADDREC." + Records_ADD_COLUMN_RECORDID +
						" AND ADDREC." + Records_ADD_COLUMN_TYPE + " = 'Tag'"+
						" AND ADDREC." + Records_ADD_COLUMN_VALUE + " IN (" +
						DatabaseUtils.sqlEscapeString(Tags).replace(", ", "', '") +")";


				//Если задана категория
				if(Category.length() > 0)
					query = query + " AND REC." + Records_COLUMN_CATEGORY + " = " +
							DatabaseUtils.sqlEscapeString(Category);

				//Если задана строка для поиска,
				//ищем только в тексте и заголовке
				if(SearchText.length() > 0)

				{
					//Экранируем текст
					SearchText = SearchText.replace("'", "''");
					query = query + " AND ( REC." + Records_COLUMN_NOTE +
							" like " + "'%" + SearchText + "%'";

					query = query + " OR  REC." + Records_COLUMN_NOTE_TILE +
							" like " + "'%" + SearchText + "%')";


				}

				//Убираем одинаковые записи
				query = query + ")";
				query = query + " GROUP BY REC." + Records_COLUMN_ID;


				//Сортируем по времени создания записи
				query = query + " ORDER BY  REC." + Records_COLUMN_DATE;
			}


			if(MenuSettings.contains("SortingEntries")) {
				String SortEntries = MenuSettings.getString("SortingEntries", "");
				if(SortEntries.equals("0"))query = query + " DESC";
			}
			else query = query + " DESC";


			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//читаем данные таблицы записей по Guid
	public Cursor Records_select_By_GUID(String g, Boolean truepreview) {
		Cursor c = null;
		try {
			// Unlike Records_select by id, this does not return the guid column.
			String query = "SELECT "+
					Records_COLUMN_ID + ", "+
					Records_COLUMN_DATE + ", "+
					Records_COLUMN_NOTE_TILE + ", ";

			if(truepreview) query = query + "substr(" +
					Records_COLUMN_NOTE +", 0, 164)" + " AS " +
					Records_COLUMN_NOTE + ", ";
			else  query = query + Records_COLUMN_NOTE + ", ";

			query = query + Records_COLUMN_CATEGORY + ", " +
					Records_COLUMN_UPDATEUTCTIME +
					" FROM " + TABLE_NAME_RECORDS +
					" WHERE " +
					Records_COLUMN_GUID + "= ?";
			c = db.rawQuery(query, new String[]{g});

			c.moveToFirst();
		} catch (Exception e) {

			e.printStackTrace();

			c.close();
			c = null;
		}

		return c;
	}

	//обновляем данные в таблице записей
	public Boolean Records_update(int record_id,
								  long date,
								  String title,
								  String note,
								  String category,
								  long upd_time) {
		Boolean r = true;
		try {
			ContentValues newValues = new ContentValues();

			//Присваиваем данные для вставки
			newValues.put(Records_COLUMN_DATE, date);
			newValues.put(Records_COLUMN_NOTE_TILE, title);
			newValues.put(Records_COLUMN_NOTE, note);
			newValues.put(Records_COLUMN_CATEGORY, category);
			newValues.put(Records_COLUMN_UPDATEUTCTIME, upd_time);

			// guid is not touched. Only an insert or Records_GUID_UPDATE sets it.
			db.update(TABLE_NAME_RECORDS, newValues, Records_COLUMN_ID + "=?",
					new String[]{String.valueOf(record_id)});

		} catch (Exception e) {

			e.printStackTrace();
			r  = false;
		}
		return r;
	}

	//обновляем данные в таблице записей
	public Boolean Records_update_time(int record_id, long upd_time) {
		Boolean r = true;
		try {
			// Writes upd_time into the date column, which orders the records and drives the
			// date-range queries. The upd_time column is left unchanged.
			ContentValues newValues = new ContentValues();

			//Присваиваем данные для вставки
			newValues.put(Records_COLUMN_DATE, upd_time);

			db.update(TABLE_NAME_RECORDS, newValues, Records_COLUMN_ID + "=?",
					new String[]{String.valueOf(record_id)});

		} catch (Exception e) {

			e.printStackTrace();
			r  = false;
		}
		return r;
	}

	//обновляем данные в таблице записей
	public Boolean Records_update_updatetime(String GUID, long upd_time) {
		Boolean r = true;
		try {
			ContentValues newValues = new ContentValues();

			//Присваиваем данные для вставки
			newValues.put(Records_COLUMN_UPDATEUTCTIME, upd_time);

			// guid has no UNIQUE constraint, so every record sharing this guid gets the new time.
			db.update(TABLE_NAME_RECORDS, newValues, Records_COLUMN_GUID + "=?",
					new String[]{String.valueOf(GUID)});

		} catch (Exception e) {

			e.printStackTrace();
			r  = false;
		}
		return r;
	}

	//Обновляем Guid по id тега
	public Boolean Tag_GUID_UPDATE(int id, String val) {
		Boolean r = true;
		try {

			//Вставляем данные
			ContentValues newValues = new ContentValues();
			newValues.put(Tags_COLUMN_GUID, val);
			db.update(TABLE_NAME_TAGS,
					newValues,
					Tags_COLUMN_ID + "=?",
					new String[]{String.valueOf(id)});

		} catch (Exception e) {

			e.printStackTrace();
			r = false;
		}
		return r;
	}

	//Удаляем тег из таблицы тегов
	public void Tag_delete(int _id) {
		try {
			db.delete(TABLE_NAME_TAGS, Tags_COLUMN_ID + "=" + _id, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Удаляем тег из таблицы тегов по guid
	public void Tag_delete_by_guid(String val) {
		try {
			db.delete(TABLE_NAME_TAGS,	Tags_COLUMN_GUID + " = ?", new String[]{val});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//Удаляем тег по названию
	public void Tag_delete_by_name(String val) {
		try {
			db.delete(TABLE_NAME_TAGS, Tags_COLUMN_NAME + " = ?", new String[]{val});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//вставляем данные в таблицу тегов
	public void Tag_insert(int id, String TagName, String guid) {
		try {
			ContentValues newValues = new ContentValues();

			// With id 0 the tag gets an automatic _id; any other id is stored as given.
			if(id != 0)
				newValues.put(Tags_COLUMN_ID, id);

			//Присваиваем данные для вставки
			newValues.put(Tags_COLUMN_NAME, TagName);
			newValues.put(Tags_COLUMN_GUID, guid);

			//Вставляем данные
			db.insert(TABLE_NAME_TAGS, null, newValues);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//читаем данные таблицы тега по id
	public Cursor Tag_select(int id) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_TAGS +
					" WHERE " +
					Tags_COLUMN_ID + "= " + id;
			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//читаем данные таблицы тега по tagname
	public Cursor Tag_select(String v) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_TAGS +
					" WHERE " +
					Tags_COLUMN_NAME + " = ?" ;
			c = db.rawQuery(query, new String[]{v});
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//обновляем guid по tagname
	public void Tag_update_Guid(int id, String TagName, String guid) {
		try {
			ContentValues newValues = new ContentValues();
			if (id != 0)
				newValues.put(Tags_COLUMN_ID, id);
			//Присваиваем данные для вставки
			newValues.put(Tags_COLUMN_GUID, guid);
			// Matches by name, so every tag with this name gets the guid.
			db.update(TABLE_NAME_TAGS, newValues, Tags_COLUMN_NAME + "=?",
					new String[]{String.valueOf(TagName)});

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	//Читаем строку по GUID тега
	public Cursor Tags_GUID_select(String v) {
		Cursor c = null;
		try {
			String query = "SELECT " + Tags_COLUMN_ID + " FROM " + TABLE_NAME_TAGS + " WHERE " + Tags_COLUMN_GUID + " = ?";
			c = db.rawQuery(query, new String[]{v});
		} catch (Exception e) {

			e.printStackTrace();

		}
		return c;
	}

	//Удаляем все теги
	public void Tags_delete() {
		try {
			db.delete(TABLE_NAME_TAGS, null, null);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	//читаем данные таблицы тегов
	public Cursor Tags_select(Boolean sort) {
		Cursor c = null;
		try {
			String query = "SELECT * FROM " + TABLE_NAME_TAGS;
			if(sort)
				query = query
						+ " ORDER BY " + Tags_COLUMN_NAME + " DESC";
			else
				query = query
						+ " ORDER BY " + Tags_COLUMN_NAME;

			c = db.rawQuery(query, null);
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
		}
		return c;
	}

	//Проверяем существует ли колонка времени обновления записи в таблице записей
	public Boolean Update_Time_Column_Exist() {
		Boolean r = false;
		// Same substring check as the guid ones, for upd_time in the records table.
		String query = "select * from sqlite_master where name = '" + TABLE_NAME_RECORDS + "'" +
				" and sql like '%" +  Records_COLUMN_UPDATEUTCTIME + "%' ";
		Cursor c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()) {
			r = true;
		}
		c.close();
		return r;
	}

	// Закрываем БД
	public void close() {
		// Cursors still open on this database cannot be read after it closes.
		db.close();
	}

	/**
	 * Returns _id and date of every record, already on the first row. It returns null if the query
	 * fails.
	 */
	public Cursor records_select_forupdate() {
		Cursor c = null;
		try {
			String query = "SELECT " + Records_COLUMN_ID + ", "+ Records_COLUMN_DATE + " FROM " + TABLE_NAME_RECORDS ;

			c = db.rawQuery(query, null);
			c.moveToFirst();
		} catch (Exception e) {

			e.printStackTrace();
			c.close();
			c = null;
		}
		return c;
	}




	//обновляем данные в таблице категорий добавляем поле guid
	public Boolean updateTableCategories_GUID() {
		Boolean r = true;
		try {
			// ADD COLUMN gives existing rows the default ''. If the column is already there SQLite
			// raises an error, which lands here and makes the method return false.
			String query = "ALTER TABLE " + TABLE_NAME_CATEGORIES
					+ " ADD COLUMN " + Categories_COLUMN_GUID + " TEXT DEFAULT ''";



			db.execSQL(query);


		} catch (Exception e) {

			e.printStackTrace();
			r = false;
		}
		return r;
	}

	//обновляем данные в таблице записей добавляем поле guid
	public Boolean updateTableRecords_GUID() {
		Boolean r = true;
		try {
			String query = "ALTER TABLE " + TABLE_NAME_RECORDS
					+ " ADD COLUMN " + Records_COLUMN_GUID + " TEXT DEFAULT ''";



			db.execSQL(query);


		} catch (Exception e) {

			e.printStackTrace();
			r = false;
		}
		return r;
	}

	//обновляем данные в таблице записей добавляем поле UPDATETIME
	public Boolean updateTableRecords_UPDATEUTCTIME() {
		Boolean r = true;
		try {
			String query = "ALTER TABLE " + TABLE_NAME_RECORDS
					+ " ADD COLUMN " + Records_COLUMN_UPDATEUTCTIME + " INTEGER DEFAULT 0";



			db.execSQL(query);


		} catch (Exception e) {

			e.printStackTrace();
			r = false;
		}
		return r;
	}

	//обновляем данные в таблице тегов добавляем поле guid
	public Boolean updateTableTags_GUID() {
		Boolean r = true;
		try {
			String query = "ALTER TABLE " + TABLE_NAME_TAGS
					+ " ADD COLUMN " + Tags_COLUMN_GUID + " TEXT DEFAULT ''";



			db.execSQL(query);


		} catch (Exception e) {

			e.printStackTrace();
			r = false;
		}
		return r;
	}
}
