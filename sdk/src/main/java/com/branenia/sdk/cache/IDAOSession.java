package com.branenia.sdk.cache;

/**
 * A cache session. getRaw returns the ORM's own session object.
 */
public interface IDAOSession {

	Object getRaw();

	void runInTx(Runnable r);
}
