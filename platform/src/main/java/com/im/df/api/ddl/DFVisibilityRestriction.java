package com.im.df.api.ddl;

/**
 * The roles an item is visible to.
 */
public interface DFVisibilityRestriction extends DFItem {
}
