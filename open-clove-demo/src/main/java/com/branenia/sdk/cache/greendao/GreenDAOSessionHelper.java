/*
 * Adapts a DaoSession to IDAOSession. getRaw returns the wrapped session itself, and runInTx
 * delegates to the session's transaction runner.
 */
package com.branenia.sdk.cache.greendao;

import com.branenia.localhost.open_clove_demo.dao.DaoSession;
import com.branenia.sdk.cache.IDAOSession;

class GreenDAOSessionHelper implements IDAOSession {

    private DaoSession session;

    public GreenDAOSessionHelper(DaoSession session) {
        this.session = session;
    }

    @Override
    public Object getRaw() {
        return session;
    }

    public void runInTx(Runnable r) {
        session.runInTx(r);
    }
    
}
