package net.sf.fentalor.session;

import net.sf.fentalor.Future;
import net.sf.fentalor.Session;

/**
 * A Future that is already complete when made; the session is the one it belongs to.
 */
public class DefaultFuture implements Future {

	private final boolean succeeded;

	public DefaultFuture(Session session, boolean succeeded) {
		this.succeeded = succeeded;
	}

	public boolean isSucceeded() {
		return succeeded;
	}
}
