package com.im.df.api.ddl;

/**
 * An item owned by a user and shared with others (lists, queries, scripts and the like).
 */
public interface DFUserItem extends DFItem {
}
