/*
 * WHERE condition that stands for a preceding non-SQL search, identified by its UUID. As a
 * fragment source it renders a placeholder token holding that UUID, and appending it adds itself
 * to the statement's WHERE conditions.
 */
package com.beldetia.dif.query.translator.where;

import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.google.common.annotations.VisibleForTesting;

import java.util.UUID;

final class NonSqlMatch implements SelectAppender, FragmentSource {

    private final UUID uuid;

    NonSqlMatch(UUID uuid) {
        this.uuid = uuid;
    }

    @VisibleForTesting
    UUID getUuid() {
        return uuid;
    }

    @Override
    public String createFragment(SymbolProvider stmt) {
        // The symbol provider is not used, so the token depends only on the UUID, and its
        // remaining four fields are always underscores.
        return String.format("${nonSql:%s:_:_:_:_}", uuid.toString());
    }

    @Override
    public void appendStatement(SQLSelectStatement stmt) {
        stmt.addWhereCondition(this);
    }
}
