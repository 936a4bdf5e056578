package com.brineza.pboc.mina.filter;

import com.brineza.pboc.mina.handler.ApiKeepAliveRequestTimeoutHandler;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class  ApiKeepAliveFilter extends KeepAliveFilter {

	// Send keep-alive or deem connection broken after 30 seconds.
	private static final int IDEL_TIME_OUT = 30;

	@SuppressWarnings("deprecation")
	public ApiKeepAliveFilter(KeepAliveMessageFactory messageFactory) {
		// With BOTH_IDLE, a keep-alive request goes out after 30 s with no reads or writes. If no
		// reply comes within another 30 s, the timeout handler runs.
		super(messageFactory, IdleStatus.BOTH_IDLE, new ApiKeepAliveRequestTimeoutHandler(),IDEL_TIME_OUT, IDEL_TIME_OUT);

		// Do not forward idle events to the next filter
		this.setForwardEvent(false);
	}
}
