/*
 * Combines several AppenderFactory instances into one by asking each in turn and keeping the first
 * usable answer. The constructor builds a fixed, ordered list once. Factories made by the
 * AppenderFactoryProvider instances found for the database type come first, in lookup order, and a
 * DefaultAppenderFactory always comes last. Every override walks that list, so a provider's
 * factory takes precedence over the default only for the calls where it returns a non-null, or
 * non-zero, result.
 */
package com.beldetia.dif.query.appender;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.DbLookup;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SelectAppender;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Map;

public final class AppenderFactoryRegistry extends AppenderFactory {

    /**
     * Ordered, unmodifiable chain read by every override; it is never empty, since the default
     * factory is added in both constructor branches.
     */
    private final List<AppenderFactory> extensions;

    public static AppenderFactoryRegistry create(DBDatabaseInfo dbInfo){
        return new AppenderFactoryRegistry(dbInfo);
    }

    private AppenderFactoryRegistry(DBDatabaseInfo dbInfo) {
        ImmutableList.Builder<AppenderFactory> extensionsBuilder = ImmutableList.builder();
        // Without a database type there is nothing to look providers up by, so only the default
        // factory is used.
        if (dbInfo != null && dbInfo.getDBType() != null){
            List<AppenderFactory.AppenderFactoryProvider> factories  = Lists.newArrayList(DbLookup.getLookup(getDbHandle(dbInfo)).lookupAll(AppenderFactoryProvider.class));
            for ( AppenderFactory.AppenderFactoryProvider afp : factories) {
                extensionsBuilder.add(afp.create(dbInfo));
            }
            // The default goes last so that any provider's factory can override it.
            extensionsBuilder.add(new DefaultAppenderFactory());
        }
        else{
            extensionsBuilder.add(new DefaultAppenderFactory());
        }

        extensions = extensionsBuilder.build();
    }

    private DbHandle getDbHandle(DBDatabaseInfo dbInfo)
    {
        // Builds a bare scheme URI from the lower-cased type name, e.g. a type "MyDb" gives
        // "jdbc:mydb:"; it is used only to pick the lookup for that database.
        String url = "jdbc:"+dbInfo.getDBType().getType().toLowerCase()+":"; //TODO this is a little hackish
        return DbHandle.forUri(url);
    }

    @Override
    public SelectAppender.FieldMatch createFieldOpClause(DFField field, DFOperator operator, Map<String, Object> opts) {
        SelectAppender.FieldMatch result = null;
        for (AppenderFactory f : extensions) {
            result = f.createFieldOpClause(field, operator, opts);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    @Override
    public int getPreferredFetchSize() {
        // Zero means no preference: the first non-zero value wins, and zero is returned if every
        // factory reports zero.
        int result = 0;
        for (AppenderFactory f : extensions) {
            result = f.getPreferredFetchSize();
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    @Override
    public SelectAppender.Sort createSortOrder(SortDirective sd) {
        SelectAppender.Sort result = null;
        for (AppenderFactory f : extensions) {
            result = f.createSortOrder(sd);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    @Override
    public SelectAppender.JoinMatch createInnerJoin() {
        SelectAppender.JoinMatch result = null;
        for (AppenderFactory f : extensions) {
            result = f.createInnerJoin();
            if (result != null) {
                break;
            }
        }
        // DefaultAppenderFactory returns a new InnerJoin, so this holds whenever the chain ends in
        // it.
        assert result != null;
        return result;
    }

    @Override
    public SelectAppender.JoinMatch createLeftJoin() {
        SelectAppender.JoinMatch result = null;
        for (AppenderFactory f : extensions) {
            result = f.createLeftJoin();
            if (result != null) {
                break;
            }
        }
        assert result != null;
        return result;
    }

    @Override
    public SelectAppender.CountMatch createCountMatch() {
        SelectAppender.CountMatch result = null;
        for (AppenderFactory f : extensions) {
            result = f.createCountMatch();
            if (result != null) {
                break;
            }
        }
        // Throws NullPointerException with this message if no factory produced a count match.
        Preconditions.checkNotNull(result, "There should always be an appender factory able to crete appropriate SelectAppender.");

        return result;
    }


}
