/*
 * When a keep-alive response times out, the session is closed immediately, without waiting for
 * pending writes to flush.
 */
package com.brineza.pboc.mina.handler;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

public class ApiKeepAliveRequestTimeoutHandler implements
KeepAliveRequestTimeoutHandler {

	public void keepAliveRequestTimedOut(KeepAliveFilter filter,
			IoSession session) {
		session.close(true);

	}

}
