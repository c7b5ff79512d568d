/*
 * Runs the inherited query execution inside a Spring-managed transaction. The transaction manager
 * is injected, and the optional transaction definition sets the template's behaviour. The
 * inherited run() result is returned unchanged from the transaction callback.
 */
package com.beldetia.dif.query.impl.executor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Executor that runs the query inside a local transaction.
 *
 */
class LocalQueryExecutor extends Executor {

    @Autowired(required = true)
    private PlatformTransactionManager txMan;
    private TransactionDefinition txDef;

    public LocalQueryExecutor() {
    }

    public TransactionDefinition getTxDef() {
        return txDef;
    }

    public void setTxDef(final TransactionDefinition txDef) {
        this.txDef = txDef;
    }

    public PlatformTransactionManager getTxMan() {
        return txMan;
    }

    public void setTxMan(final PlatformTransactionManager txMan) {
        this.txMan = txMan;
    }

    @Override
    public List<?> run() {
        final TransactionTemplate tt;
        // A null txDef falls back to the template's default transaction settings; txMan must be
        // set either way, by injection or through setTxMan.
        if (txDef != null) {
            tt = new TransactionTemplate(txMan, txDef);
        } else {
            tt = new TransactionTemplate(txMan);
        }
        return tt.execute(new TransactionCallback<List<?>>() {
            public List<?> doInTransaction(TransactionStatus status) {
                // The qualified super call reaches Executor.run() from inside the anonymous
                // callback; a plain run() here would re-enter this override and open another
                // transaction.
                return LocalQueryExecutor.super.run();
            }
        });
    }
}
