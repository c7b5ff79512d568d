/*
 * Runs per-user SQL procedures on database connections when they are activated and deactivated,
 * using scripts stored in a schema's extended attributes. Schemas register under their DataSource.
 * The first lookup for that source builds an Activator, which reads the two scripts, listens for
 * attribute changes to reload them, and is cached in a static map. On activate, the procedure is
 * called with the schema's current user name. A weak map records which user each physical
 * connection was last set up for, so that with the optimization property on, repeat activations
 * for the same user are skipped. Once the schema is garbage collected, both maps drop the data
 * source.
 */
package com.beldetia.dif.db.internal;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.spi.ijc.db.ConnectionActivator;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.MapMaker;
import com.im.commons.db.util.CommonsDbcpNativeJdbcExtractor;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.friend.capabilities.UserContext;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ConnectionActivator.Provider.class)
public final class DbConnectionScripts extends ConnectionActivator.Provider {
    /**
     * Called by the connection layer through the service registration; it returns null when no
     * schema is registered for this data source.
     */
    public ConnectionActivator create(DataSource dataSource) {
        return getActivator(dataSource);
    }

    private static final Logger LOG = Logger.getLogger(DbConnectionScripts.class.getName());

    /**
     * Both maps are keyed by data source, and a schema entry for that source is what allows an
     * Activator to be built.
     */
    private static final ConcurrentHashMap<DataSource, Activator> ACTIVATORS = new ConcurrentHashMap<DataSource, Activator>();
    private static final ConcurrentHashMap<DataSource, DBSchemaImpl> SCHEMAS = new ConcurrentHashMap<DataSource, DBSchemaImpl>();

    public static void registerSchema(DBSchemaImpl schema) {
        DataSource ds = schema.getDatabasePlatform().getDataSource();
        // putIfAbsent keeps the first schema registered for a data source, so a later schema with
        // the same source does not replace it. The Activator is built right away so it starts
        // listening to the schema's attributes.
        SCHEMAS.putIfAbsent(ds, schema);
        getActivator(ds);
    }

    public static void unregisterSchema(DBSchemaImpl schema) {
        DataSource ds = schema.getDatabasePlatform().getDataSource();
        SCHEMAS.remove(ds);
        // Both entries are removed, so later lookups for this source return null until a schema
        // registers again.
        ACTIVATORS.remove(ds);
    }

    static ConnectionActivator getActivator(DataSource dataSource) {
        Activator activator = ACTIVATORS.get(dataSource);
        if (activator != null) {
            LOG.log(Level.FINE, "DataSource: {0}, Activator: {1}", new Object[] { dataSource, activator });
            return activator;
        }
        DBSchemaImpl schema = SCHEMAS.get(dataSource);
        if (schema != null) {
            Activator a = Activator.create(schema);
            ACTIVATORS.putIfAbsent(dataSource, a);
            LOG.log(Level.FINE, "DataSource: {0}, DBSchemaImpl: {1}, New Activator: {2}", new Object[] { dataSource, schema, a });
            return a;
        }
        LOG.log(Level.FINE, "No Activator for DataSource: {0}, DBSchemaImpl: {1}", new Object[] { dataSource, schema });
        return null;
    }

    /**
     * Holds the schema only weakly, so caching the Activator in a static map does not keep the
     * schema alive. The reference sits on the NetBeans active reference queue, which calls run
     * once the schema has been collected.
     */
    private static final class Activator extends WeakReference<DBSchemaImpl>
            implements ConnectionActivator, Runnable, PropertyChangeListener {

        public static Activator create(DBSchemaImpl schema) {
            Activator a = new Activator(Preconditions.checkNotNull(schema, "schema"));
            // Registered through WeakListeners, so the schema's listener list does not hold the
            // Activator strongly either.
            schema.addPropertyChangeListener(WeakListeners.propertyChange(a, schema));
            return a;
        }

        public void activate(Connection c) throws SQLException {
            DBSchemaImpl schema = get();
            if (schema == null) return;
            String s = this.activationScript;
            String u = UserContext.forSchema(schema).getUsername();
            // The previous user for this physical connection is read and replaced in one step. A
            // null user is stored as NULL_MARKER because Guava maps do not accept null values.
            Object cu = this.connectionUsers.put(unwrap(c), u == null ? NULL_MARKER : u);
            // The switch is read from a JVM system property on each call, and it is off unless
            // that property is set to true.
            boolean optimizeActivate = Boolean.getBoolean(PROP_OPTIMIZED);
            if (optimizeActivate && Objects.equal(u, cu)) {
                return;
            }
            LOG.log(Level.FINE, "activate-enter: connection = {0}, script = \"{1}\", username = \"{2}\", previous username = \"{3}\"", new Object[] {c, s, u, cu});
            try {
                // Nothing runs when either the script or the user name is null or empty.
                if (!Strings.isNullOrEmpty(s) && !Strings.isNullOrEmpty(u)) {
                    callProcedure(c, s, u);
                }
            } finally {
                LOG.log(Level.FINE, "activate-exit: connection = {0}, script = \"{1}\", username = \"{2}\", previous username = \"{3}\"", new Object[] {c, s, u, cu});
            }
        }

        public void deactivate(Connection c) throws SQLException {
            DBSchemaImpl schema = get();
            if (schema == null) return;
            boolean optimizeDeactivate = Boolean.getBoolean(PROP_OPTIMIZED);
            // With optimization on, deactivation leaves the recorded user in place, which lets the
            // next activate for the same user skip the call.
            if (optimizeDeactivate) {
                LOG.log(Level.FINE, "deactivate-skipped: connection = {0}", c);
                return;
            }
            String s = this.deactivationScript;
            String u = UserContext.forSchema(schema).getUsername();
            // Resetting the record to NULL_MARKER makes the next activate see a different previous
            // user, so the script runs again.
            Object cu = this.connectionUsers.put(unwrap(c), NULL_MARKER);
            LOG.log(Level.FINE, "deactivate-enter: connection = {0}, script = \"{1}\", username = \"{2}\", previous username = \"{3}\"", new Object[] {c, s, u, cu});
            try {
                if (!Strings.isNullOrEmpty(s) && !Strings.isNullOrEmpty(u)) {
                    callProcedure(c, s, u);
                }
            } finally {
                LOG.log(Level.FINE, "deactivate-exit: connection = {0}, script = \"{1}\", username = \"{2}\", previous username = \"{3}\"", new Object[] {c, s, u, cu});
            }
        }

        @Override
        public void run() {
            // Runs from the reference queue after the schema has been collected, so the entries
            // for its data source do not remain in the static maps.
            SCHEMAS.remove(dataSource);
            ACTIVATORS.remove(dataSource);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            LOG.log(Level.FINE, "propertyChange: {0}", evt.getPropertyName());
            DBSchemaImpl schema = get();
            if (schema == null) return;
            String name = evt.getPropertyName();
            // A null property name is treated as a change to all properties, so the scripts are
            // reloaded in that case too.
            if ((name == null) || "xAttributes".equals(name)) {
                XAttributeCapability xattrs = DIFUtilities.findCapability(schema, XAttributeCapability.class);
                this.activationScript = xattrs.getXAttribute("XATTR_SCHEMA_CONNECTION_ACTIVATION_SCRIPT");
                this.deactivationScript = xattrs.getXAttribute("XATTR_SCHEMA_CONNECTION_DEACTIVATION_SCRIPT");
                // The recorded users are cleared so that each connection runs the new activation
                // script on its next activate, even with the optimization on.
                this.connectionUsers.clear();
            }
        }

        private static final Object NULL_MARKER = new Object();
        private static final String PROP_OPTIMIZED = "db.connection.activation.optimized";
        private final DataSource dataSource;
        /**
         * Weak keys let an entry disappear once its connection is collected, and Guava weak-key
         * maps compare keys by identity.
         */
        private final Map<Connection, Object> connectionUsers = new MapMaker().weakKeys().makeMap();
        private volatile String activationScript;
        private volatile String deactivationScript;

        @SuppressWarnings("LeakingThisInConstructor")
        private Activator(DBSchemaImpl schema) {
            super(schema, Utilities.activeReferenceQueue());
            this.dataSource = schema.getDatabasePlatform().getDataSource();
            Preconditions.checkNotNull(this.dataSource, "Expecting DataSource");
            XAttributeCapability xattrs = DIFUtilities.findCapability(schema, XAttributeCapability.class);
            if (xattrs != null) {
                this.activationScript = xattrs.getXAttribute("XATTR_SCHEMA_CONNECTION_ACTIVATION_SCRIPT");
                this.deactivationScript = xattrs.getXAttribute("XATTR_SCHEMA_CONNECTION_DEACTIVATION_SCRIPT");
            }
        }

        private static void callProcedure(Connection connection, String procedure, String username) throws SQLException {
            final CallableStatement stmt = connection.prepareCall(procedure);
            try {
                // The user name is bound only if the call declares parameters. A procedure with
                // one placeholder receives it as parameter 1, and one with no placeholder runs as
                // it is.
                if (stmt.getParameterMetaData().getParameterCount() > 0) {
                    stmt.setString(1, username);
                }
                stmt.execute();
            } finally {
                stmt.close();
            }
        }

        private static Connection unwrap(Connection c) throws SQLException {
            // Keys the user map on the native connection beneath the DBCP pool wrapper, so the
            // same physical connection is recognised each time it is checked out.
            CommonsDbcpNativeJdbcExtractor extractor = new CommonsDbcpNativeJdbcExtractor();
            return extractor.getNativeConnection(c);
        }
    }
}
