/*
 * Exposes each item's protected updater factory and extended-attribute capability to code outside
 * this package; DBItemAbstractImpl installs one instance as the DBItemAccessor default in its
 * static initializer.
 */
package com.beldetia.dif.db.api.item;

import com.beldetia.dif.db.accessor.DBItemAccessor;
import com.beldetia.dif.db.api.XAttributeCapabilityImpl;

final class DBItemAccessorImpl extends DBItemAccessor {

    @Override
    public DBItemAbstractImpl.AbstractUpdater createUpdater(DBItemAbstractImpl item) {
        return item.createUpdater();
    }

    @Override
    public XAttributeCapabilityImpl getXAttributeCapabilityImpl(DBItemAbstractImpl item) {
        return item.getXAttributesImpl();
    }

}
