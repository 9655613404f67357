/*
 * Persists serialized objects as BLOB rows in an embedded HSQLDB file database under the given
 * directory. The constructor opens the database and makes sure the queue table exists. append
 * serializes one object and commits it as a row. retrieve returns an iterator that shares this
 * connection; the iterator's remove deletes rows and its close commits them. Queue and iterator
 * synchronize every connection use on the shared connection object, and with autocommit off
 * nothing is durable before an explicit commit. close shuts the database down and must be called
 * last.
 */
package com.prinotor.boost.log4jappender;

import java.io.File;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hsqldb.jdbc.JDBCDriver;

public class PersistentQueue<T> {

	private static Logger log = Logger.getLogger(PersistentQueue.class);

	private String queuedir = null;
	private Connection hsqldb = null;
	private String url = null;
	/**
	 * Result set of the latest retrieve. It is kept only to warn when retrieve runs again before
	 * the previous iterator was closed.
	 */
	private ResultSet last = null;

	/**
	 * Opening is tried at most 3 times with a 5 s pause after each failure, so up to about 15 s is
	 * spent before giving up.
	 */
	private static final int RETRY_INTERVAL = 5000;
	private static final int MAX_RETRIES = 3;

	public PersistentQueue(String dir) {
		queuedir = dir;
		activateDatabase();
	}

	/**
	 * After close the connection field is null. Later append calls then log an error and return 0,
	 * and retrieve calls return an empty iterator.
	 */
	public void close() {
		try {
			log.info("Closing database session.");
			PreparedStatement shutdown = hsqldb.prepareStatement("SHUTDOWN");
			shutdown.execute();
			shutdown.close();
			hsqldb.close();
			log.info("Deregistering JDBC driver.");
			Driver jdbc_driver = DriverManager.getDriver(url);
			DriverManager.deregisterDriver(jdbc_driver);
		} catch (SQLException e) {
			log.error("Unable to close database session.");
		} finally {
			hsqldb = null;
		}
	}

	private void activateDatabase() {
		int attempts = 0;
		while (attempts < MAX_RETRIES) {
			try {
				try {
					// Loading the class by name registers the driver with DriverManager, which
					// close later uses to look it up and deregister it. A failure here is only a
					// warning, because the connection is made through a directly constructed
					// driver.
					Class.forName("org.hsqldb.jdbc.JDBCDriver");
				} catch (ClassNotFoundException e) {
					log.warn("Unable to load JDBC driver dynamically.");
				}
				// For the directory /var/q the URL becomes jdbc:hsqldb:file:/var/q/queuedb, and
				// HSQLDB names its files with that prefix.
				File path = new File(queuedir, "queuedb");
				url = "jdbc:hsqldb:file:" + path.getAbsolutePath();

				log.debug("Database path: " + url);
				log.debug("Trying to open database connection.");
				Properties props = new Properties();
				props.put("user", "SA");
				props.put("password", "");
				JDBCDriver driver = new JDBCDriver();
				hsqldb = driver.connect(url, props);
				// Inserts and row deletions become durable only at the commits in append and in
				// the iterator's close.
				hsqldb.setAutoCommit(false);
				verifyTable();
				log.info("Finished setting up database.");
				return;
			} catch (Exception ex) {
				// Fails when another process holds the lock on the same database files. The pause
				// lets a stale lock clear before the next attempt.
				log.error(ex);
				log.error("Unable to setup in-process database.");
				log.error("Will try again in case lock is stale.");
				try {
					Thread.sleep(RETRY_INTERVAL);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
				attempts++;
			}
		}
		// The connection stays null here. append then returns 0 and retrieve returns an empty
		// iterator, both after logging.
		log.error("Unable to open database (seems to be locked). Please make sure that no two processes are using the same database. If you have two instances, configure two different queue directories.");
	}

	private void verifyTable() throws SQLException {
		DatabaseMetaData metaData = hsqldb.getMetaData();
		String[] types = { "TABLE" };
		ResultSet tables = metaData.getTables(null, null, "%", types);
		boolean found = false;
		while (tables.next()) {
			String tableName = tables.getString("TABLE_NAME");
			// HSQLDB stores unquoted identifiers in upper case, which is why the match ignores
			// case.
			if ("queue".equalsIgnoreCase(tableName)) {
				found = true;
			} else {
				log.warn("Found unknown table: " + tableName);
			}
		}
		if (!found) {
			// CACHED keeps rows on disk instead of all in memory. The identity column gives each
			// insert its own id.
			PreparedStatement createTableStmt = hsqldb.prepareStatement("CREATE CACHED TABLE queue (id BIGINT IDENTITY, data BLOB NOT NULL)");
			createTableStmt.execute();
			createTableStmt.close();
		}
	}

	public int append(T obj) {
		ObjectOutputStream os = null;
		int results;
		try {
			synchronized (hsqldb) {
				Blob entryData = hsqldb.createBlob();
				// Java serialization writes into the blob from position 1. A value that is not
				// Serializable at run time makes writeObject throw, and append then returns 0.
				os = new ObjectOutputStream(entryData.setBinaryStream(1));
				os.writeObject(obj);
				os.flush();
				os.close();
				PreparedStatement newEventStmt = hsqldb
						.prepareStatement("INSERT INTO queue (data) VALUES (?)");
				newEventStmt.setBlob(1, entryData);
				results = newEventStmt.executeUpdate();
				newEventStmt.close();
				hsqldb.commit();
			}
			// 1 for the single inserted row, so 0 signals failure to callers.
			return results;
		} catch (Exception e) {
			log.error("Unable to append item to queue.");
			log.error(e);
			return 0;
		}
	}

	public PersistentQueueIterator<T> retrieve() {
		PreparedStatement retStmt = null;
		try {
			if (last != null && !last.isClosed()) {
				log.warn("Detected memory leak: ResultSet was not closed.");
			}
			synchronized (hsqldb) {
				Runtime.getRuntime().gc();
				// Forward-only and updatable, so the iterator reads each row once and can delete
				// the current row with deleteRow.
				retStmt = hsqldb.prepareStatement("SELECT data FROM queue",
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_UPDATABLE);
				last = retStmt.executeQuery();
				retStmt.close();
				return new PersistentQueueIterator<T>(log, hsqldb, last);
			}
		} catch (Exception e) {
			log.error("Unable to retrieve elements from queue.");
			if (hsqldb == null) {
				log.error("It seems we're not connected to the database?");
			}
			log.error(e, e);
			return new PersistentQueueIterator<T>(log, null, null);
		}
	}
}
