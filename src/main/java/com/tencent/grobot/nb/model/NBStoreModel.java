/*
 * One stored row: a timestamp used for ordering and paging, and its text value.
 */
package com.tencent.grobot.nb.model;

public class NBStoreModel {

    public long timestamp;
    public String value;
}
