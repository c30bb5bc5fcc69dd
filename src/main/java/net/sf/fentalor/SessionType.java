/*
 * The two transports that SessionFactory maps to socket and datagram sessions.
 */
package net.sf.fentalor;

public enum SessionType {
	TCP, UDP
}
