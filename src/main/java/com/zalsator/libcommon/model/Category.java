/*
 * A plain category model with public boxed fields. The no-argument constructor lets Firebase
 * mapping create instances, and unknown properties are ignored.
 */
package com.zalsator.libcommon.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties public class Category {

    public Long id;
    public Long parentId;
    public String icon;
    public String title;
    public Long sortWeight;

    public Category() {

    }

    public Category(Long id, Long parentId, String icon, String title, Long sortWeight) {
        this.id = id;
        this.parentId = parentId;
        this.icon = icon;
        this.title = title;
        this.sortWeight = sortWeight;
    }
}
