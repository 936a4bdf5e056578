/*
 * Decodes with no framing. Whatever bytes are buffered at each call are written out as one message
 * and fully consumed. Any failure is logged with its stack trace and rethrown as an unchecked
 * exception that carries the original message.
 */
package com.brineza.pboc.mina.iofilter.adapter;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 数据解码器
 * */
public class ByteDecoderAdapterIC extends CumulativeProtocolDecoder {

	private static final Logger logger = LoggerFactory.getLogger(ByteDecoderAdapterIC.class);

	/** 
	 * 执行解码操作。
	 *
	 * @see org.apache.mina.filter.codec.CumulativeProtocolDecoder#doDecode(org.apache.mina.core.session.IoSession, org.apache.mina.core.buffer.IoBuffer, org.apache.mina.filter.codec.ProtocolDecoderOutput)
	 */
	@Override
	protected boolean doDecode( IoSession session,IoBuffer in,ProtocolDecoderOutput out ) {
	
		try {
				int dataLength = in.remaining();
				byte[] data = new byte[dataLength];
				in.get(data);
				out.write(data);
				return true;
		} catch (Exception e) {
			logger.error("MINA数据解码器异常。 ", e);
			throw new RuntimeException("MINA数据解码器异常。 " + e.getMessage());
		}
	}

}
