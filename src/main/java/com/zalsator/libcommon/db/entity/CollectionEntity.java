package com.zalsator.libcommon.db.entity;

import com.zalsator.libcommon.model.CollectionItem;

/**
 * A row of the collections table: the fields of model.CollectionItem plus the user_voted and
 * user_fav columns.
 */
public class CollectionEntity extends CollectionItem {

    public String userVoted;
    /**
     * Kept as text: favourites are the rows whose userFav is "true".
     */
    public String userFav;
}
