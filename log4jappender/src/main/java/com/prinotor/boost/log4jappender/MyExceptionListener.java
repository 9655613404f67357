/*
 * Logs each JMS exception passed to this listener with its stack trace, and takes no other action.
 */
package com.prinotor.boost.log4jappender;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.log4j.Logger;

class MyExceptionListener implements ExceptionListener {
	private static Logger log = Logger.getLogger(MyExceptionListener.class);

	public void onException(JMSException e) {
		log.error(e, e);
	}
}
