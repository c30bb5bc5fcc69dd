package net.sf.fentalor;

/**
 * Outcome of a session operation (start, close, send).
 */
public interface Future {

	boolean isSucceeded();
}
