package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.OperationDefinition;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Properties;

/**
 * Makes the id values of the new rows of an entity.
 */
public interface DFValueGenerator {

    /** The key of the factory in the schema, stored with the entity. */
    String getType();

    /** The parameters that, given to the factory's createOptions, give this generator again. */
    Properties getDefinition();

    /** Adds the operations that drop the database objects of this generator. */
    void addDropArtifactsOperations(List<OperationDefinition> ops);

    /**
     * The id of a new row, or null when this generator makes none before the insert (the database
     * assigns it, or the row must bring its own).
     */
    Object nextValue();

    /** Creates generators of one type. */
    interface Factory {

        /**
         * Options made from a generator's getDefinition should give that same generator again.
         */
        Options createOptions(Properties params);

        /**
         * @param createArtifacts whether to create the database objects the generator uses
         */
        DFValueGenerator createInstance(Options options, boolean createArtifacts, DFEnvironmentRW env);

        /**
         * Whether generators of this type can fill an id column of that SQL type.
         */
        boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType columnType);
    }

    /** Settings of a generator to create. Fires "valid" when the validity changes. */
    interface Options {

        Factory getFactory();

        String getType();

        boolean isCreateNew();

        void setCreateNew(boolean createNew);

        /** Names the generator's database objects after the table. */
        void setBaseName(SchemaQualifiedName tableName);

        /**
         * Invalid options carry the reason in getErrorMessage.
         */
        boolean isValid();

        String getErrorMessage();

        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }

    /** Something that has a value generator, such as an entity. */
    interface Provider {

        DFValueGenerator getValueGenerator();
    }

    /** Options of a generator that uses a database sequence. */
    interface Sequence {

        void setSchemaName(String schemaName);
    }
}
