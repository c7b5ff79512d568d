/*
 * Supplies a new join match object for a given join type.
 */
package com.beldetia.dif.query.translator.from;

import com.beldetia.dif.query.spi.SelectAppender;

interface JoinMatchCreator {
    SelectAppender.JoinMatch create(JoinType type);
}
