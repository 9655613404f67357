/*
 * Makes one forward-only pass over a queue result set. Each BLOB is deserialized into an object,
 * and the caller may delete the current row. next moves the cursor and reads, remove deletes that
 * row, and close releases the result set and commits. iterator returns this same object, so it can
 * be consumed only once.
 */
package com.prinotor.boost.log4jappender;

import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PersistentQueueIterator<T> implements Iterator<T>, Iterable<T> {

	private T current = null;
	private ResultSet results = null;
	private boolean hasNext = false;
	private Logger log = null;
	private Connection hsqldb = null;

	/**
	 * With two rows, isBeforeFirst sets hasNext true. The first next reads row one and !isLast
	 * keeps hasNext true; the second reads row two and sets it false. A null connection or result
	 * set makes this block throw, which leaves an empty iterator.
	 */
	PersistentQueueIterator(Logger logger, Connection db, ResultSet res) {
		results = res;
		log = logger;
		hsqldb = db;
		try {
			synchronized (hsqldb) {
				hasNext = results.isBeforeFirst();
			}
		} catch (Exception e) {
			results = null;
			current = null;
			hasNext = false;
		}
	}

	private void fetch() {
		try {
			boolean next;
			synchronized (hsqldb) {
				next = results.next();
			}
			if (!next) {
				results = null;
				current = null;
				hasNext = false;
			} else {
				synchronized (hsqldb) {
					Blob data = results.getBlob("data");
					ObjectInputStream is = new ObjectInputStream(
							data.getBinaryStream());
					current = (T) is.readObject();
					is.close();
					hasNext = !results.isLast();
				}
			}
		} catch (Exception e) {
			log.error("PersistentQueueIterator: Error on fetching of item.");
			log.error(e);
			// On a read or deserialization failure next returns null and iteration ends, while the
			// row stays in the table.
			current = null;
			hasNext = false;
		}
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public T next() {
		this.fetch();
		return current;
	}

	public void close() {
		// No result set to close, e.g. if the queue could not be read
		if (results == null) {
			return;
		}
		try {
			synchronized (hsqldb) {
				results.close();
				hsqldb.commit();
				Runtime.getRuntime().gc();
			}
		} catch (SQLException e) {
			log.error(e, e);
		} finally {
			synchronized (hsqldb) {
				try {
					results.close();
					hsqldb.commit();
					Runtime.getRuntime().gc();
				} catch (SQLException e) {
					log.error(e, e);
				}
			}
		}
	}

	@Override
	public void remove() throws IllegalStateException {
		try {
			synchronized (hsqldb) {
				results.deleteRow();
			}
		} catch (Exception e) {
			log.error("PersistentQueueIterator: Error on deletion of object.");
			log.error(e, e);
			throw new IllegalStateException("Unable to remove row.");
		}
	}

	@Override
	public PersistentQueueIterator<T> iterator() {
		return this;
	}
}
