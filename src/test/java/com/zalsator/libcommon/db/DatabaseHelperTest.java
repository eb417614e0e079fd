/*
 * Checks DatabaseHelper against Robolectric's application context: table creation and persistence
 * across a reopen, schema upgrade, category save and update, tree browsing, and collection queries
 * and their ordering. @Before fetches the helper and @After closes it, so each test works on one
 * open instance. The category and collection factories build entities, and ids and categoryIds
 * reduce results to id lists so that order can be compared with List.of. readCategories expects
 * zero categories at its start, so the tests depend on starting with an empty table.
 */
package com.zalsator.libcommon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.SimpleArrayMap;

import com.zalsator.libcommon.db.entity.CategoryEntity;
import com.zalsator.libcommon.db.entity.CollectionEntity;
import com.zalsator.libcommon.model.Category;
import com.zalsator.libcommon.model.CollectionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper helper;

    @Before
    public void open() {
        helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        helper.closeDatabase();
    }

    private static CategoryEntity category(long id, long parentId, String icon, String title, long sortWeight) {
        CategoryEntity category = new CategoryEntity();
        category.id = id;
        category.parentId = parentId;
        category.icon = icon;
        category.title = title;
        category.sortWeight = sortWeight;
        return category;
    }

    /**
     * totalDownVote is fixed at 0, and userFav may be null, as several tests pass.
     */
    private static CollectionEntity collection(long id, long categoryId, String descr, String answer, long upVotes, String userFav) {
        CollectionEntity item = new CollectionEntity();
        item.id = id;
        item.categoryId = categoryId;
        item.descr = descr;
        item.answer = answer;
        item.totalUpVote = upVotes;
        item.totalDownVote = 0L;
        item.userFav = userFav;
        return item;
    }

    private static List<Long> ids(List<? extends CollectionItem> items) {
        List<Long> ids = new ArrayList<Long>();
        for (CollectionItem item : items) ids.add(item.id);
        return ids;
    }

    /**
     * Takes Object because the listing map returns its values untyped; each element is cast to
     * Category to read its id.
     */
    private static List<Long> categoryIds(Object categories) {
        List<Long> ids = new ArrayList<Long>();
        for (Object category : (List<?>) categories) ids.add(((Category) category).id);
        return ids;
    }

    @Test
    public void openCreatesTablesAndReopenKeepsRows() {
        // A count of 3 from sqlite_master means all three named tables exist.
        Cursor tables = helper.getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('categories', 'collections', 'myvault')", null);
        assertEquals(3, tables.getCount());
        tables.close();
        helper.saveCategory(category(1, 0, "icon", "title", 1));

        // Closing, then fetching a new instance and still counting 1 row, shows the saved row
        // outlived the closed connection.
        helper.closeDatabase();
        helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

        assertEquals(1, helper.countCategories());
    }

    @Test
    public void upgradeTablesRebuildsCategoriesOnlyWhenNewer() {
        helper.saveCategory(category(1, 0, "icon", "title", 1));
        helper.saveCollection(collection(5, 1, "d", "a", 1, "true"));
        SQLiteDatabase db = helper.getWritableDatabase();

        // Equal old and new versions leave categories alone; going from 1 to 2 empties categories,
        // while the collection row survives.
        DatabaseSchema.upgradeTables(db, 1, 1);
        assertEquals(1, helper.countCategories());

        DatabaseSchema.upgradeTables(db, 1, 2);
        assertEquals(0, helper.countCategories());
        assertEquals(1, helper.getAllCollections().size());
    }

    @Test
    public void updateCategoryWritesFieldsAndCountsRows() {
        helper.saveCategory(category(1, 0, "icon", "title", 1));

        // The return value is the number of rows changed: 1 for stored id 1, and 0 for id 9, which
        // is not inserted.
        assertEquals(1, helper.updateCategory(category(1, 2, "icon2", "title2", 7)));
        assertEquals(0, helper.updateCategory(category(9, 2, "icon2", "title2", 7)));

        Category stored = helper.getCategory("1");
        assertEquals(Long.valueOf(2), stored.parentId);
        assertEquals("icon2", stored.icon);
        assertEquals("title2", stored.title);
        assertEquals(Long.valueOf(7), stored.sortWeight);
    }

    @Test
    public void saveCategoryOverwritesAndUpdateKeepsEmptyText() {
        helper.saveCategory(category(1, 0, "icon", "title", 1));
        // Saving an id that already exists replaces the row, so the count stays 1 and the title
        // becomes title2.
        helper.saveCategory(category(1, 3, "icon2", "title2", 4));
        assertEquals(1, helper.countCategories());
        assertEquals("title2", helper.getCategory("1").title);

        // A null icon and an empty title leave the stored values in place, so update treats both
        // as absent.
        helper.updateCategory(category(1, 3, null, "", 4));
        Category stored = helper.getCategory("1");
        assertEquals("icon2", stored.icon);
        assertEquals("title2", stored.title);
    }

    @Test
    public void readCategories() {
        assertEquals(0, helper.countCategories());
        helper.saveCategory(category(1, 0, "icon", "title", 5));
        helper.saveCategory(category(2, 1, "icon", "child", 1));

        Category category = helper.getCategory("2");
        assertEquals(Long.valueOf(2), category.id);
        assertEquals(Long.valueOf(1), category.parentId);
        assertEquals("child", category.title);
        assertNull(helper.getCategory("9"));
        assertEquals(2, helper.getAllCategories().size());
        assertEquals(2, helper.countCategories());
    }

    @Test
    public void browseCategoryTree() {
        helper.saveCategory(category(1, 0, "icon", "root", 1));
        helper.saveCategory(category(2, 1, "icon", "b", 2));
        helper.saveCategory(category(3, 1, "icon", "a", 1));

        List<CategoryEntity> children = helper.getChildCategories(1);
        // Titles "a" and "b" sort in the same order as weights 1 and 2, so this case cannot tell
        // which field orders the children.
        assertEquals(List.of(3L, 2L), categoryIds(children));
        // A fresh entity with only id and parent set is enough, so the check rests on those fields
        // and not on icon or title.
        assertTrue(helper.hasChildren(category(1, 0, null, null, 0)));
        assertFalse(helper.hasChildren(children.get(0)));

        // For category 2, cat_list is its sibling list [3, 2], and cat_pos is 1, its index there.
        SimpleArrayMap<String, Object> listing = helper.getCategoryListing(children.get(1));
        assertEquals(List.of(3L, 2L), categoryIds(listing.get("cat_list")));
        assertEquals(1, listing.get("cat_pos"));
    }

    @Test
    public void listingKeepsLeavesOnlyAndOmitsPosForParents() {
        // Three roots, with 4 under root 2, so 2 is the only root that has children.
        helper.saveCategory(category(1, 0, "icon", "leaf", 3));
        helper.saveCategory(category(2, 0, "icon", "parent", 1));
        helper.saveCategory(category(3, 0, "icon", "leaf", 2));
        helper.saveCategory(category(4, 2, "icon", "grandchild", 1));

        // cat_list drops 2 because it has a child, leaving 3 (weight 2) and 1 (weight 3). Both are
        // titled "leaf", so the order comes from sortWeight ascending. cat_pos is absent because 2
        // is not in the list.
        SimpleArrayMap<String, Object> listing = helper.getCategoryListing(category(2, 0, null, null, 1));
        assertEquals(List.of(3L, 1L), categoryIds(listing.get("cat_list")));
        assertFalse(listing.containsKey("cat_pos"));
    }

    @Test
    public void saveAndUpdateCollection() {
        helper.saveCollection(collection(5, 1, "descr", "answer", 3, null));

        CollectionEntity changed = collection(5, 2, "descr2", "answer2", 4, "true");
        // As with categories, the result counts changed rows: 1 for stored id 5, and 0 for unknown
        // id 9.
        assertEquals(1, helper.updateCollection(changed));
        assertEquals(0, helper.updateCollection(collection(9, 2, "d", "a", 4, null)));

        CollectionItem stored = helper.getCollection("5", true, true);
        assertEquals(Long.valueOf(2), stored.categoryId);
        assertEquals("descr2", stored.descr);
        assertEquals(Long.valueOf(4), stored.totalUpVote);
    }

    @Test
    public void saveCollectionOverStoredIdKeepsEmptyText() {
        helper.saveCollection(collection(5, 1, "descr", "answer", 3, "true"));
        // Saving over id 5 with an empty description and a null answer and flag keeps the stored
        // text and flag, while up votes change from 3 to 8.
        helper.saveCollection(collection(5, 1, "", null, 8, null));

        List<CollectionEntity> all = helper.getAllCollections();
        assertEquals(1, all.size());
        assertEquals("descr", all.get(0).descr);
        assertEquals("answer", all.get(0).answer);
        assertEquals("true", all.get(0).userFav);
        assertEquals(Long.valueOf(8), all.get(0).totalUpVote);
    }

    @Test
    public void readCollections() {
        helper.saveCollection(collection(1, 10, "d1", "a1", 5, "true"));
        helper.saveCollection(collection(2, 10, "d2", "a2", 9, "false"));
        helper.saveCollection(collection(3, 20, "d3", "a3", 7, null));
        helper.saveCollection(collection(4, 20, "d4", "a4", 1, "true"));

        assertEquals("d3", helper.getCollection("3", true, true).descr);
        // Ordered by up votes, highest first: 2 (9) and 3 (7) for a limit of 2. A limit of -1
        // returns all four: 9, 7, 5, 1.
        assertEquals(List.of(2L, 3L), ids(helper.getTopCollections(2)));
        assertEquals(List.of(2L, 3L, 1L, 4L), ids(helper.getTopCollections(-1)));
        // Only category 20's rows come back, 3 (7 votes) before 4 (1 vote).
        assertEquals(List.of(3L, 4L), ids(helper.getCollectionsByCategory(20)));
        assertEquals(List.of(2L, 3L, 1L, 4L), ids(helper.getAllCollections()));
        // A userFav of "true" counts as a favourite; "false" and null are left out.
        assertEquals(List.of(1L, 4L), ids(helper.getFavoriteCollections()));
    }

    @Test
    public void getCollectionLoadsOnlyWhatIsAsked() {
        helper.saveCollection(collection(5, 1, "descr", "answer", 3, null));

        // In the three-argument form, the first flag controls the description and the second the
        // answer, so false leaves descr null.
        CollectionItem noDescr = helper.getCollection("5", false, true);
        assertNull(noDescr.descr);
        assertEquals("answer", noDescr.answer);
        // The two-argument form always loads the description, and its flag governs only the
        // answer.
        CollectionItem noAnswer = helper.getCollection("5", false);
        assertEquals("descr", noAnswer.descr);
        assertNull(noAnswer.answer);
        assertEquals("answer", helper.getCollection("5", true).answer);
        // An id with no row yields null.
        assertNull(helper.getCollection("6", true));
    }
}
