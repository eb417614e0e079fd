package com.zalsator.libcommon.db.entity;

import com.zalsator.libcommon.model.Category;

/**
 * A row of the categories table. It holds the same fields as model.Category.
 */
public class CategoryEntity extends Category {
}
