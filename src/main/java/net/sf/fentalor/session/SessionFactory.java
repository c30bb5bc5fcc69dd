/*
 * TCP gives a SocketSession; since only TCP is tested for, UDP and null both give a
 * DatagramSession.
 */
package net.sf.fentalor.session;

import net.sf.fentalor.Session;
import net.sf.fentalor.SessionType;
import net.sf.fentalor.session.bio.DatagramSession;
import net.sf.fentalor.session.bio.SocketSession;

public class SessionFactory {

	public static Session createSession(SessionType type) {
		return type == SessionType.TCP ? new SocketSession() : new DatagramSession();
	}
}
