/*
 * A collection model that getCollection fills; Firebase mapping ignores unknown properties.
 */
package com.zalsator.libcommon.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class CollectionItem {

    public Long id;
    public Long categoryId;
    public String descr;
    public String answer;
    public Long totalUpVote;
    public Long totalDownVote;
}
