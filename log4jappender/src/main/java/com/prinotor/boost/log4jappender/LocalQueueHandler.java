package com.prinotor.boost.log4jappender;

import com.prinotor.boost.exceptions.InvalidLogEntryException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Daemon thread that drains the persistent queue through the appender. The constructor starts it,
 * so it runs as soon as it is built.
 */
public class LocalQueueHandler extends Thread {
	private static Logger log = Logger.getLogger(LocalQueueHandler.class);

	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	private ActiveMQAppender appender = null;
	private PersistentQueue<LoggingEvent> queue = null;
	private int sleep_interval;

	public LocalQueueHandler(PersistentQueue<LoggingEvent> pq, ActiveMQAppender app, int sleep) {
		this.setDaemon(true);
		this.setName("Boost:LocalQueueHandler[Global]");
		this.queue = pq;
		this.appender = app;
		this.sleep_interval = sleep;
		// start() comes last so that run() sees every field already set.
		this.start();
	}

	public void run() {
		/* Sleep for 30 seconds to allow for all other services to
		 * stabilize.
		 */
		sleeper(30000);

		// A stop request is seen at the latest after one work() round and one sleep. The queue is
		// closed only after this loop ends.
		while (! stopRequested.get()){
			work();

			/* Hint that works this would be nice to do right now.
			 * No promises.
			 */
			yield();

			/* Let's sleep for a bit to avoid a busy loop.
			 */
			sleeper(sleep_interval);
		}

		queue.close();
	}

	public void requestStop() {
		stopRequested.set(true);
	}

	private void work() {
		PersistentQueueIterator<LoggingEvent> iterator = queue.retrieve();
		boolean dispatched;

		while (iterator.hasNext()) {
			LoggingEvent le = iterator.next();

			// Checked after next(), so stopping leaves the entry just fetched in the queue.
			if (stopRequested.get()) {
				iterator.close();
				return;
			}

			dispatched = false;
			try {
				dispatched = dispatch(le);
			} catch (InvalidLogEntryException e){
				try {
					iterator.remove();
					log.error("Found invalid log entry, removing from queue!");
				} catch (Exception er) {
					log.error(er, er);
				}
			} catch (Exception e) {
				log.fatal(e, e);
				iterator.close();
				return;
			}
			// Any failed dispatch ends the round and leaves the remaining entries for the next
			// one. This includes an invalid entry, which has already been removed.
			if (dispatched == false) {
				/* Give up on empty the queue.
				 */
				iterator.close();
				return;
			}

			try {
				// Removed only after a successful dispatch, so a failure never drops an entry.
				iterator.remove();
			} catch(Exception e) {
				log.error(e, e);
			}

			/* Give a little pause so we don't expend ALL
			 * of the cycles.
			 */
			yield();
			sleeper(100);
		}
		iterator.close();
	}

	private void sleeper(Integer howLong) {
		try {
			Thread.sleep(howLong);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Any error other than InvalidLogEntryException is logged and counts as not dispatched.
	 */
	protected boolean dispatch(LoggingEvent le) throws InvalidLogEntryException {
		boolean success = false;
		try {
			success = appender.dispatch(le);
		} catch (InvalidLogEntryException e) {
			throw e;
		} catch (Exception e) {
			log.error(e, e);
		}
		return success;
	}
}
