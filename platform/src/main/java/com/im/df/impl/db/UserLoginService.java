package com.im.df.impl.db;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.CapabilityProvider;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.util.DFUser;

import java.util.Collections;

import org.openide.util.lookup.ServiceProvider;

/**
 * The user a schema is opened for, with the role that every user of a schema has (items shared
 * to all are granted to it); its registered provider gives it to each schema.
 */
public final class UserLoginService implements IJCUserLoginService {

    public static final String ROLE_USER = "ROLE_USER";

    private final DBSchemaImpl schema;

    /**
     * Private, so instances come only from Provider.
     */
    private UserLoginService(DBSchemaImpl schema) {
        this.schema = schema;
    }

    @Override
    public DFUser getMe() {
        // The username is read on every call, so a change of the schema manager's authenticated
        // user shows. The roles are always exactly {ROLE_USER}.
        return new DFUser(schema.getDBSchemaManager().getAuthenticatedUsername(), Collections.singleton(ROLE_USER));
    }

    @ServiceProvider(service = CapabilityProvider.class)
    public static final class Provider implements CapabilityProvider {

        @Override
        public DFCapability create(DBItemAbstractImpl item) {
            // Only schemas get this capability; other items get null from this provider.
            return item instanceof DBSchemaImpl schema ? new UserLoginService(schema) : null;
        }
    }
}
