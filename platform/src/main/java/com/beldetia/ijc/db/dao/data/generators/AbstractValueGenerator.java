/*
 * Shared base for generators that create no database objects: the type string serves as getType
 * and toString, the definition is empty, and dropping adds no operations. BaseFactory matches
 * columns by primary-key type and builds generators through create. BaseOptions holds a create-new
 * flag and an error message, and the error message being null is the validity reported to
 * listeners.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.OperationDefinition;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Properties;

/**
 * Base of the generators that use no database objects, with their factory and options.
 */
abstract class AbstractValueGenerator implements DFValueGenerator {

    /**
     * The key returned by both getType and toString.
     */
    private final String type;

    AbstractValueGenerator(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * A new empty Properties on each call, since these generators take no parameters, so a caller
     * may fill it without affecting later calls.
     */
    @Override
    public Properties getDefinition() {
        return new Properties();
    }

    @Override
    public void addDropArtifactsOperations(List<OperationDefinition> ops) {
        // no database objects to drop
    }

    @Override
    public String toString() {
        return type;
    }

    /** Factory of generators for columns of one kind of primary key. */
    abstract static class BaseFactory implements DFValueGenerator.Factory {

        private final String type;
        /**
         * May be null, as NullValueGenerator.Factory passes, and that factory overrides
         * isSuitableForColumn.
         */
        private final DBDatabaseInfo.PKType pkType;

        BaseFactory(String type, DBDatabaseInfo.PKType pkType) {
            this.type = type;
            this.pkType = pkType;
        }

        final String getType() {
            return type;
        }

        /**
         * Builds the generator from the options. createInstance delegates here, and a factory that
         * creates database objects, such as the sequence factory, wraps it.
         */
        abstract DFValueGenerator create(DFValueGenerator.Options options);

        /**
         * The params are ignored, so each call gives fresh BaseOptions that are valid and have
         * createNew false.
         */
        @Override
        public DFValueGenerator.Options createOptions(Properties params) {
            return new BaseOptions(this);
        }

        /**
         * createArtifacts and env are ignored, since there are no database objects to create.
         */
        @Override
        public DFValueGenerator createInstance(DFValueGenerator.Options options, boolean createArtifacts,
                DFEnvironmentRW env) {
            return create(options);
        }

        @Override
        public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType columnType) {
            // A null column type never matches. Otherwise the column's primary key type must be
            // the same constant given to the constructor, e.g. INTEGER for
            // AutoValueGenerator.Factory.
            return columnType != null && columnType.getPrimaryKeyType() == pkType;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    /** Options with the create-new flag and the validity. */
    static class BaseOptions implements DFValueGenerator.Options {

        /**
         * Backs getFactory and getType, so the options report the type of the factory that made
         * them.
         */
        private final BaseFactory factory;
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private boolean createNew;
        /**
         * Null means valid. Set it only through setErrorMessage so that the "valid" event stays in
         * step.
         */
        private String errorMessage;

        BaseOptions(BaseFactory factory) {
            this.factory = factory;
        }

        @Override
        public DFValueGenerator.Factory getFactory() {
            return factory;
        }

        @Override
        public String getType() {
            return factory.getType();
        }

        @Override
        public boolean isCreateNew() {
            return createNew;
        }

        @Override
        public void setCreateNew(boolean createNew) {
            this.createNew = createNew;
        }

        @Override
        public void setBaseName(SchemaQualifiedName tableName) {
            // only generators with database objects name them
        }

        @Override
        public boolean isValid() {
            return errorMessage == null;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Reads the validity before and after so the "valid" event carries both.
         * PropertyChangeSupport sends nothing when they are equal, e.g. when one error message
         * replaces another.
         */
        final void setErrorMessage(String errorMessage) {
            boolean old = isValid();
            this.errorMessage = errorMessage;
            pcs.firePropertyChange("valid", old, isValid());
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            pcs.removePropertyChangeListener(listener);
        }

        @Override
        public String toString() {
            // Invalid options show their message, e.g. "OracleSequence (The sequence has no
            // name.)" for unnamed sequence options.
            return getType() + (isValid() ? "" : " (" + errorMessage + ")");
        }
    }
}
