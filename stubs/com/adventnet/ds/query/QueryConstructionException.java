/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * Thrown when a query cannot be turned into SQL, for example for a value that does not fit its column.
 */
public class QueryConstructionException extends Exception {
	public QueryConstructionException(String message) {
		super(message);
	}
}
