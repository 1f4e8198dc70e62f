/*
 * Wraps a greenDAO DaoSession behind IDAOSession, passing transaction runs straight to it.
 */
package com.branenia.sdk.cache.greendao;

import com.branenia.branenia_inc.citi_mobile_challenge.dao.DaoSession;
import com.branenia.sdk.cache.IDAOSession;

class GreenDAOSessionHelper implements IDAOSession {
    private DaoSession session;

    public GreenDAOSessionHelper(final DaoSession session) {
        this.session = session;
    }

    @Override
    public Object getRaw() {
        // Returned as Object, so callers must cast it to DaoSession.
        return session;
    }

    @Override
    public void runInTx(final Runnable r) {
        session.runInTx(r);
    }
}
