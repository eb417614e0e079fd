/*
 * Stores and reads categories and collection entries in a local SQLite database through one shared
 * helper. getInstance creates the single helper and opens a writable database, which is kept in a
 * static field. Every query and write method goes through getDatabase, which reopens that database
 * if the field is null. Reads map cursor columns to model or entity objects by position and close
 * the cursor before returning. Saves try an insert and fall back to an update by _id when the
 * insert returns -1. Table creation and upgrades are handed to DatabaseSchema, and closeDatabase
 * clears both static fields so the next getInstance builds a fresh helper.
 */
package com.zalsator.libcommon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.SimpleArrayMap;

import com.zalsator.libcommon.db.entity.CategoryEntity;
import com.zalsator.libcommon.db.entity.CollectionEntity;
import com.zalsator.libcommon.model.Category;
import com.zalsator.libcommon.model.CollectionItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The constructor is private and the helper and connection live in static fields, so all callers
 * share one helper and one open database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /** Singleton Database Helper */
    private static DatabaseHelper instance = null;

    /** Singleton SQLiteDatabase. */
    private static SQLiteDatabase database = null;

    /**
     * Constructor to instantiate SQLiteOpenHelper. Also see
     * {@link #getInstance(Context)} for the recommended method of getting an
     * instance of this class.
     *
     * @param context
     *            to use while creating the DatabaseHelper instance
     */
    private DatabaseHelper(Context context) {
        // The file is named "my_appdb" and its schema version is 1. When this number is raised,
        // SQLiteOpenHelper calls onUpgrade on the next open.
        super(context, "my_appdb", null, 1);
        // The static field is set during construction, and getInstance assigns the same object to
        // it again.
        instance = this;
    }

    /**
     * Gets the non-null local database.
     *
     * @return the database
     */
    private SQLiteDatabase getDatabase() {
        // When a shared helper already exists, the database is opened from that helper rather than
        // from this object.
        if (instance != null) {
            if (database == null) {
                database = instance.getWritableDatabase();
            }
        } else {
            // instance the static database class attribute
            // this way other methods in the DatabaseHelper class can
            // access the instance via getDatabase()
            instance = this;

            // Instance the static database object used by the DatabaseHelper class
            if (database == null) {
                // Reached only when no shared helper is set, so this object has just become the
                // shared helper before the open.
                database = instance.getWritableDatabase();
            }
        }
        // Makes the method return a non-null database whenever getWritableDatabase succeeds,
        // whichever branch ran above.
        if(database == null) {
            database = instance.getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file has no schema yet.
        DatabaseSchema.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int curr) {
        // SQLiteOpenHelper calls this when the stored version is lower than the constructor's
        // version; old and curr are passed through unchanged.
        DatabaseSchema.upgradeTables(db, old, curr);
    }

    /**
     * Returns null when no row has this _id. Both text columns are always fetched, and the two
     * flags only decide whether they are copied.
     */
    public CollectionItem getCollection(String id, boolean loadDescr, boolean loadAnswer) {

        // The order of this array fixes the indexes 0 to 5 read below. Adding or reordering a
        // column means changing every getLong and getString index to match.
        String[] cols = { "_id",
                "category_id",
                "descr",
                "answer",
                "total_up_vote",
                "total_down_vote"
        };

        Cursor cursor = getDatabase().query("collections", cols,
                "_id = ?", new String[] { String.valueOf(id) }, null, null, null, null);

        CollectionItem item = null;
        // A null cursor or an empty result leaves item null.
        if(cursor != null && cursor.getCount() > 0) {
            // _id is the primary key, so the first row is the only one.
            cursor.moveToFirst();
            item = new CollectionItem();
            item.id = cursor.getLong(0);
            item.categoryId = cursor.getLong(1);
            // When a flag is false the field is set to null, so a null descr or answer means
            // either "not requested" or "stored as NULL".
            if(loadDescr)
                item.descr = cursor.getString(2);
            else
                item.descr = null;
            if(loadAnswer)
                 item.answer = cursor.getString(3);
            else
                item.answer = null;
            item.totalUpVote = cursor.getLong(4);
            item.totalDownVote = cursor.getLong(5);
        }

        // Any exception from close is swallowed, so the item that was already read is still
        // returned.
        try {
            if(cursor != null && !cursor.isClosed()) {
               cursor.close();
            }
        }   catch (Exception e) {

        }

        return item;
    }

    public CollectionItem getCollection(String id, boolean loadAnswer) {
        // Always loads descr; only the answer column is left to the caller.
        return getCollection(id, true, loadAnswer);
    }

    /**
     * Reads one category by _id and returns null when there is no match.
     */
    public Category getCategory(String id) {
        String[] cols = { "_id",
                "parent_id",
                "icon",
                "title",
                "sort_weight" };

        Cursor cursor = getDatabase().query("categories", cols,
                "_id = ?", new String[] { String.valueOf(id) }, null, null, null, null);

        Category category = null;
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Indexes 0 to 4 follow the cols array above, which lines up with the Category
            // constructor's argument order.
            category = new Category(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),cursor.getString(3),cursor.getLong(4));
        }

        try {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }   catch (Exception e) {

        }

        return category;
    }

    /**
     * Saves by insert-or-update keyed on _id, writing all five columns either way.
     */
    public void saveCategory(CategoryEntity category) {
        ContentValues values = new ContentValues();
        values.put("_id", category.id);
        values.put("parent_id", category.parentId);
        values.put("icon", category.icon);
        values.put("title", category.title);
        values.put("sort_weight", category.sortWeight);

        // SQLiteDatabase.insert signals errors by returning -1 instead of throwing, and inserting
        // an _id already stored fails this way. For example, saving id 5 twice inserts the row on
        // the first call and updates it on the second.
        long insertReturn = getDatabase().insert("categories", null, values);
        // the row already exists, so update it instead
        if (insertReturn == -1L)
            getDatabase().update("categories", values, "_id = ?", new String[] { String.valueOf(category.id) });
    }

    /**
     * Returns true when at least one category names this one as its parent.
     */
    public boolean hasChildren(CategoryEntity category) {

        // Only the row count matters, so a single column is selected.
        String[] cols = { "_id" };

        Cursor cursor = getDatabase().query("categories", cols,
                "parent_id = ?", new String[] { String.valueOf(category.id) }, null, null, null, null);

        // The cursor is closed on both return paths.
        if(cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }

        if(cursor != null)
            cursor.close();
        return false;
    }

    /**
     * Returns the direct children ordered by ascending sort_weight, or an empty list, never null.
     */
    public List<CategoryEntity> getChildCategories(long parentCategoryId) {
        List<CategoryEntity> categoryList = new ArrayList<CategoryEntity>();
        // The id is quoted as text. SQLite still matches it, because it applies the INTEGER
        // affinity of parent_id to the literal before comparing.
        String selectQuery = "SELECT  * FROM categories WHERE parent_id = '" + parentCategoryId +
                "' ORDER BY sort_weight ASC";

        // Because of SELECT *, indexes 0 to 4 follow the table definition: _id, parent_id, icon,
        // title, sort_weight.
        Cursor cursor = getDatabase().rawQuery(selectQuery, null);

        if(cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            // The loop runs only after moveToFirst on a non-empty cursor, so the first row is read
            // before moveToNext is first called.
            do {
                CategoryEntity category = new CategoryEntity();
                category.id = cursor.getLong(0);
                category.parentId = cursor.getLong(1);
                category.icon = cursor.getString(2);
                category.title = cursor.getString(3);
                category.sortWeight = cursor.getLong(4);

                categoryList.add(category);
            } while (cursor.moveToNext());
        }

        try {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }   catch (Exception e) {

        }

        return categoryList;
    }

    /**
     * Lists the leaf categories sharing the given category's parent, with the
     * given category's position under "cat_pos".
     */
    public SimpleArrayMap<String, Object> getCategoryListing(CategoryEntity category) {
        SimpleArrayMap<String, Object> results = new SimpleArrayMap<String, Object>();
        List<CategoryEntity> categoryList = new ArrayList<CategoryEntity>();
        // The subquery removes any row that is itself some category's parent, so only leaves under
        // the same parent remain.
        String selectQuery = "SELECT  * FROM categories WHERE parent_id = '" + category.parentId +
                "' AND _id NOT IN (Select DISTINCT parent_id from categories) ORDER BY sort_weight ASC";

        Cursor cursor = getDatabase().rawQuery(selectQuery, null);

        if(cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            // pos_index counts rows in sort_weight order, so it equals the item's index in
            // cat_list. For example, with siblings weighted 1, 3 and 9 and the given category at
            // weight 3, cat_pos is 1.
            int pos_index = 0;
            do {
                CategoryEntity item = new CategoryEntity();
                item.id = cursor.getLong(0);
                item.parentId = cursor.getLong(1);
                item.icon = cursor.getString(2);
                item.title = cursor.getString(3);
                item.sortWeight = cursor.getLong(4);

                categoryList.add(item);

                // Boxed Long ids are compared with equals, which compares values. If the given
                // category is not among the leaves, cat_pos is never put, so callers must allow
                // for its absence.
                if(category.id.equals(item.id)) {
                    results.put("cat_pos", pos_index);
                }

                pos_index++;
            } while (cursor.moveToNext());
        }

        try {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }   catch (Exception e) {

        }

        // cat_list is always present, even when it is empty.
        results.put("cat_list", categoryList);
        return results;
    }


    public List<CategoryEntity> getAllCategories() {
        List<CategoryEntity> categoryList = new LinkedList<CategoryEntity>();
        // There is no ORDER BY, so the rows come back in no guaranteed order.
        String selectQuery = "SELECT  * FROM categories";

        Cursor cursor = getDatabase().rawQuery(selectQuery, null);

        if(cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            do {
                CategoryEntity category = new CategoryEntity();
                category.id = cursor.getLong(0);
                category.parentId = cursor.getLong(1);
                category.icon = cursor.getString(2);
                category.title = cursor.getString(3);
                category.sortWeight = cursor.getLong(4);

                categoryList.add(category);
            } while (cursor.moveToNext());
        }

        try {
            if(cursor != null && !cursor.isClosed()) {
               cursor.close();
            }
        }   catch (Exception e) {

        }

        return categoryList;
    }

    /**
     * Returns 0 when the cursor is null or empty.
     */
    public int countCategories() {
        int total = 0;
        String countQuery = "SELECT COUNT(*) FROM categories";
        Cursor cursor = getDatabase().rawQuery(countQuery, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // COUNT(*) yields one row, and its value is read as a string and parsed to an int.
            total =  Integer.parseInt(cursor.getString(0));
        }
        try {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }   catch (Exception e) {

        }
        return total;
    }

    /**
     * Returns the number of rows changed, which is 0 when the _id is absent and 1 otherwise.
     * parent_id and sort_weight are always written.
     */
    public int updateCategory(CategoryEntity category) {
        ContentValues values = new ContentValues();
        values.put("parent_id", category.parentId);
        // A null or empty icon or title is left out, so an update keeps the stored value instead
        // of blanking it.
        if(category.icon != null && category.icon.length() > 0)
            values.put("icon", category.icon);
        if(category.title != null && category.title.length() > 0)
            values.put("title", category.title);
        values.put("sort_weight", category.sortWeight);

        // updating row
        return getDatabase().update("categories", values, "_id = ?",
                new String[] { String.valueOf(category.id)});
    }

    /**
     * Saves by insert-or-update. The optional text columns are omitted when null or empty: on
     * insert they stay NULL, and on update they keep their stored values. For example, saving
     * userFav "" over a stored "true" leaves "true".
     */
    public void saveCollection(CollectionEntity item) {
        ContentValues values = new ContentValues();
        values.put("_id", item.id);
        values.put("category_id", item.categoryId);
        if(item.descr != null && item.descr.length() > 0)
        values.put("descr", item.descr);
        if(item.answer != null && item.answer.length() > 0)
        values.put("answer", item.answer);
        values.put("total_up_vote", item.totalUpVote);
        values.put("total_down_vote", item.totalDownVote);
        if(item.userVoted != null && item.userVoted.length() > 0)
            values.put("user_voted", item.userVoted);
        if(item.userFav != null && item.userFav.length() > 0)
            values.put("user_fav", item.userFav);

        // An _id that is already stored makes insert return -1, which sends the same values to the
        // update below.
        long insertReturn = getDatabase().insert("collections", null, values);
        // the row already exists, so update it instead
        if(insertReturn == -1L)
        getDatabase().update("collections", values, "_id = ?",
                new String[] { String.valueOf(item.id) });
    }

    /**
     * Returns at most limit rows, highest total_up_vote first. The order among rows with equal
     * votes is not fixed.
     */
    public List<CollectionEntity> getTopCollections(int limit) {
        List<CollectionEntity> collectionList = new LinkedList<CollectionEntity>();

        String selectQuery = "SELECT  * FROM collections"
                + " ORDER BY total_up_vote DESC"
                + " LIMIT " + limit;

        Cursor cursor = getDatabase().rawQuery(selectQuery, null);

        if(cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            do {
                CollectionEntity item = new CollectionEntity();
                // Indexes 0 to 7 follow the collections definition: _id, category_id, descr,
                // answer, total_up_vote, total_down_vote, user_voted, user_fav.
                item.id = cursor.getLong(0);
                item.categoryId = cursor.getLong(1);
                item.descr = cursor.getString(2);
                item.answer = cursor.getString(3);
                item.totalUpVote = cursor.getLong(4);
                item.totalDownVote = cursor.getLong(5);
                item.userVoted = cursor.getString(6);
                item.userFav = cursor.getString(7);

                collectionList.add(item);
            } while (cursor.moveToNext());
        }

        try {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }   catch (Exception e) {

         }

        return collectionList;
    }

    public List<CollectionEntity> getFavoriteCollections() {
        // -200 is the sentinel that selects favorites.
        return queryCollections(-200L);
    }

    public List<CollectionEntity> getCollectionsByCategory(long category) {
        // Any value other than -100 or -200 is treated as a category id, so categories with those
        // two ids cannot be listed here.
        return queryCollections(category);
    }

    public List<CollectionEntity> getAllCollections() {
        // -100 is the sentinel that selects every row.
        return queryCollections(-100L);
    }

    /**
     * Queries collections: -100 for all, -200 for favorites, otherwise by
     * category id.
     */
    private List<CollectionEntity> queryCollections(long mode) {
        List<CollectionEntity> collectionList = new LinkedList<CollectionEntity>();

        String selectQuery = null;
        // Each branch sorts by total_up_vote in descending order; they differ only in the WHERE
        // filter.
        if(mode == -100L) {
            selectQuery = "SELECT  * FROM collections"
                    + " ORDER BY total_up_vote DESC";
        } else if(mode == -200L) {
            // Only rows whose user_fav text is exactly 'true' match.
            selectQuery = "SELECT  * FROM collections"
                    + " WHERE user_fav = 'true'"
                    + " ORDER BY total_up_vote DESC";
        } else {
            // Here mode is the category id, quoted and matched through the INTEGER affinity of
            // category_id.
            selectQuery = "SELECT  * FROM collections WHERE category_id = '" + mode
                    +  "' ORDER BY total_up_vote DESC";
        }

        Cursor cursor = getDatabase().rawQuery(selectQuery, null);

        if(cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            do {
                CollectionEntity item = new CollectionEntity();
                item.id = cursor.getLong(0);
                item.categoryId = cursor.getLong(1);
                item.descr = cursor.getString(2);
                item.answer = cursor.getString(3);
                item.totalUpVote = cursor.getLong(4);
                item.totalDownVote = cursor.getLong(5);
                item.userVoted = cursor.getString(6);
                item.userFav = cursor.getString(7);

                collectionList.add(item);
            } while (cursor.moveToNext());
        }

        try {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }   catch (Exception e) {

        }

        return collectionList;
    }

    /**
     * Returns 0 or 1 rows changed. Null or empty text fields are skipped, so stored values
     * survive, while the category and vote counts are always overwritten.
     */
    public int updateCollection(CollectionEntity item) {
        ContentValues values = new ContentValues();
        values.put("category_id", item.categoryId);
        if(item.descr != null && item.descr.length() > 0)
            values.put("descr", item.descr);
        if(item.answer != null && item.answer.length() > 0)
            values.put("answer", item.answer);
        values.put("total_up_vote", item.totalUpVote);
        values.put("total_down_vote", item.totalDownVote);
        if(item.userVoted != null && item.userVoted.length() > 0)
            values.put("user_voted", item.userVoted);
        if(item.userFav != null && item.userFav.length() > 0)
            values.put("user_fav", item.userFav);

        // updating row
        return getDatabase().update("collections", values, "_id = ?",
                new String[] { String.valueOf(item.id)});
    }

    /**
     * Returns a singleton instance of DatabaseHelper.
     *
     * @param context
     *            the Android {@link Context} to use.
     * @return the DatabaseHelper object
     */
    public static DatabaseHelper getInstance(Context context) {

        // Only the first call constructs the helper; later calls return it and ignore their
        // context.
        if (instance == null) {
            // Opening right after construction runs onCreate or onUpgrade during this first call.
            instance = new DatabaseHelper(context);

            // Instance the static database object used by the DatabaseHelper class
            initDatabase();
        }
        return instance;
    }

    /**
     * If {@link #database} is null, open a writable version
     */
    private static void initDatabase() {
        // Relies on instance already being set, which getInstance does before calling this.
        if (database == null) {
            database = instance.getWritableDatabase();
        }
    }

    /**
     * Close any open database object.
     */
    public synchronized void closeDatabase() {
        // Does nothing when no helper exists, so a second call is harmless.
        if (instance != null) {
            instance.close();
            // While both static fields are still set, getDatabase returns the stored database
            // object rather than opening a new one.
            getDatabase().close();
            instance = null;
            // Clearing both fields makes the next getInstance build a new helper and reopen the
            // file.
            database = null;
        }
    }
}
