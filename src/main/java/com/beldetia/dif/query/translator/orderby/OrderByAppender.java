/*
 * Appends ORDER BY content to a select statement in two stages. First, each CustomOrderByAppender
 * registered in the default Lookup is offered the statement, and the loop stops at the first one
 * that returns true. Then the appender factory builds a sort object from the sort directive. Each
 * directive item whose field has a DBFieldCapability adds its sort columns, each with its own
 * direction, and the sort object then appends itself to the statement.
 */
package com.beldetia.dif.query.translator.orderby;

import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.CustomOrderByAppender;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;

import org.openide.util.Lookup;

public final class OrderByAppender {

    private final AppenderFactory appenderFactory;

    public static OrderByAppender create(AppenderFactory appenderFactory) {
        return new OrderByAppender(appenderFactory);
    }

    private OrderByAppender(AppenderFactory appenderFactory) {
        this.appenderFactory = appenderFactory;
    }

    public void append(SQLSelectStatement select,
            DFTermExpression expr,
            SortDirective sortDirective) {

        // Custom appenders run before the null-sort check below, so they still get their turn when
        // the factory gives no sort object.
        Collection<? extends CustomOrderByAppender> customAppenders
            = Lookup.getDefault().lookupAll(CustomOrderByAppender.class);
        for (CustomOrderByAppender customAppender : customAppenders) {
            if (customAppender.appendFirstStatement(select, expr)) {
                break;
            }
        }

        // A null sort object ends the method, so nothing but the custom appenders touches the
        // statement.
        SelectAppender.Sort sort = appenderFactory.createSortOrder(sortDirective);
        if (sort == null) {
            return;
        }

        // With a null directive no columns are added, but the sort object still appends itself.
        if (sortDirective != null) {
            for (SortDirective.Item item : sortDirective.getSorts()) {
                DFField field = item.getField();
                DBFieldCapability fcap = DIFUtilities.findCapability(field, DBFieldCapability.class);
                // Fields with no database capability are skipped, and the remaining items still
                // sort.
                if (fcap == null) {
                    continue;
                }
                // One field can expand to several columns, each with its own direction, and both
                // arrays are derived from the item's ascending flag. For example, cols {A, B} with
                // asc {true, false} adds A ascending and then B descending.
                String[] cols = fcap.getSortColumnNames(item.isAscending());
                boolean[] asc = fcap.getSortColumnsAscDesc(item.isAscending());
                assert cols.length == asc.length : "Expecting the same number of elements, but got:  cols = " + Arrays.toString(cols) + " asc = " + Arrays.toString(asc);
                DBTableInfo ti = fcap.getTableInfo();
                for (int i = 0; i < cols.length; i++) {
                    DBColInfo ci = ti.getColumn(cols[i]);
                    // A column name that the table info does not know is skipped. Index i still
                    // keeps cols and asc paired for the columns that follow.
                    if (ci != null) {
                        TableColumn tc
                            = new TableColumn(new TableDefinition(ti), cols[i], Types.OTHER);
                        sort.addSort(tc, asc[i]);
                    }
                }
            }
        }

        sort.appendStatement(select);
    }
}
