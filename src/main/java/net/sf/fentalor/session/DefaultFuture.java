package net.sf.fentalor.session;

import net.sf.fentalor.Future;
import net.sf.fentalor.Session;

/**
 * A Future that is already complete when made.
 */
public class DefaultFuture implements Future {

	private final Session session;

	private final boolean succeeded;

	public DefaultFuture(Session session, boolean succeeded) {
		this.session = session;
		this.succeeded = succeeded;
	}

	public Session getSession() {
		return session;
	}

	public boolean isSucceeded() {
		return succeeded;
	}
}
