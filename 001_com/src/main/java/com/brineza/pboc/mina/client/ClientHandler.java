/*
 * Empty MINA handler: Client takes its replies through read futures, not callbacks.
 */
package com.brineza.pboc.mina.client;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class ClientHandler extends IoHandlerAdapter {

	@Override
	public void sessionCreated(IoSession session) {
	}
}
