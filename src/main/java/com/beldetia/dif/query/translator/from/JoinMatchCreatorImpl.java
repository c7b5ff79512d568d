/*
 * Maps a JoinType to a fresh inner or left join match built by the injected appender factory.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SelectAppender;
import com.google.common.base.Preconditions;

final class JoinMatchCreatorImpl implements JoinMatchCreator {

    public static JoinMatchCreatorImpl create(AppenderFactory appenderFactory) {
        return new JoinMatchCreatorImpl(appenderFactory);
    }
    
    private final AppenderFactory appenderFactory;
    /**
     * A null factory is rejected at construction with NullPointerException, so create never checks
     * it.
     */
    private JoinMatchCreatorImpl(AppenderFactory appenderFactory) {
        this.appenderFactory = Preconditions.checkNotNull(
                appenderFactory, "The appender factory cannot be null.");
    }
    
    @Override
    public SelectAppender.JoinMatch create(JoinType type) {
        // INNER and LEFT each call their own factory method, so each call returns a new match.
        switch (type) {
            case INNER:
                return appenderFactory.createInnerJoin();
            case LEFT:
                return appenderFactory.createLeftJoin();
            default:
                return null;
        }
    }
}
