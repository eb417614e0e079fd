/*
 * Seeds a database through the shared DatabaseHelper with a three-level-free category tree of one
 * root and two children, plus two collection items, then reads them back through the helper's
 * query methods and prints each result. The helper comes from getInstance with the Robolectric
 * application context, and every save runs before any read. closeDatabase runs last, after all
 * queries.
 */
package com.zalsator.libcommon;

import com.zalsator.libcommon.db.DatabaseHelper;
import com.zalsator.libcommon.db.entity.CategoryEntity;
import com.zalsator.libcommon.db.entity.CollectionEntity;
import com.zalsator.libcommon.model.CollectionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Does an app's part: Robolectric hands the application Context, and the library is called as an
 * app would call it. Run with `mvn -q test -Dtest=Example`. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

        // Ids become 1 to 3; index 0 gets parent 0, so "Animals" is the root, and the other two
        // get parent 1, so they are its children; sortWeight equals the index.
        String[] titles = { "Animals", "Cats", "Dogs" };
        for (int i = 0; i < titles.length; i++) {
            CategoryEntity category = new CategoryEntity();
            category.id = (long) i + 1;
            category.parentId = i == 0 ? 0L : 1L;
            category.icon = "icon" + (i + 1);
            category.title = titles[i];
            category.sortWeight = (long) i;
            db.saveCategory(category);
        }
        // Each row is description, answer and the userFav flag.
        String[][] items = { { "Do cats purr?", "Yes", "true" }, { "Do dogs bark?", "Yes", "false" } };
        for (int i = 0; i < items.length; i++) {
            CollectionEntity item = new CollectionEntity();
            item.id = (long) i + 1;
            // categoryId i + 2 puts the first item under Cats (2) and the second under Dogs (3);
            // up votes become 0 and 10.
            item.categoryId = (long) i + 2;
            item.descr = items[i][0];
            item.answer = items[i][1];
            item.totalUpVote = (long) i * 10;
            item.totalDownVote = 0L;
            item.userFav = items[i][2];
            db.saveCollection(item);
        }

        System.out.println("categories: " + db.countCategories());
        List<CategoryEntity> children = db.getChildCategories(1);
        for (CategoryEntity child : children) {
            System.out.println("child of Animals: " + child.title);
        }
        System.out.println("Animals has children: " + db.hasChildren(db.getAllCategories().get(0)));
        // cat_pos is read from the listing map; DatabaseHelperTest asserts it holds the chosen
        // category's index within the returned sibling list.
        System.out.println("Dogs cat_pos: " + db.getCategoryListing(children.get(1)).get("cat_pos"));
        // DatabaseHelperTest shows this list ordered by up votes, highest first, so the 10-vote
        // dog item prints before the cat item.
        for (CollectionEntity item : db.getTopCollections(10)) {
            System.out.println("top: " + item.descr + " (" + item.totalUpVote + " up)");
        }
        // Only a userFav of "true" counts as a favourite, so just the cat item prints.
        for (CollectionEntity item : db.getFavoriteCollections()) {
            System.out.println("favourite: " + item.descr);
        }
        // The two-argument form loads the description, and its flag decides whether the answer is
        // loaded too; the id is passed as a String.
        CollectionItem first = db.getCollection("1", true);
        System.out.println("item 1: " + first.descr + " -> " + first.answer);

        db.closeDatabase();
    }
}
