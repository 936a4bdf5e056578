/*
 * Builds the MINA codec pair for byte-array traffic and picks the decoder from the data-has-length
 * property. Both getters ignore the session and return the instances fixed at construction.
 */
package com.brineza.pboc.mina.iofilter.factory;

import com.brineza.pboc.mina.iofilter.adapter.ByteDecoderAdapter;
import com.brineza.pboc.mina.iofilter.adapter.ByteDecoderAdapterIC;
import com.brineza.pboc.mina.iofilter.adapter.ByteEncoderAdapter;
import com.brineza.pboc.util.PropertyUtils;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class ByteArrayFactory implements ProtocolCodecFactory {
	private ByteEncoderAdapter encoder;
	private ProtocolDecoder decoder;

	public ByteArrayFactory(boolean client) {
		String hasLength = PropertyUtils.getDataHasLength();
		// When client is false neither branch runs, so both fields stay null and the getters
		// return null. A property value of "0" selects ByteDecoderAdapterIC; any other value
		// selects ByteDecoderAdapter.
		if (true == client) {
			if ("0".equals(hasLength)) {
				this.encoder = new ByteEncoderAdapter();
				this.decoder = new ByteDecoderAdapterIC();
			}else {
				this.encoder = new ByteEncoderAdapter();
				this.decoder = new ByteDecoderAdapter();
			}
		}
	}

	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}

	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

}
