/*
 * Writes an already-framed byte[] message as one buffer of exact size. flip sets the limit to the
 * end of the data and the position to 0, so all bytes are sent. A message that is not a byte[]
 * throws ClassCastException.
 */
package com.brineza.pboc.mina.iofilter.adapter;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/***
 * 数据编码器：发送的数据已由指令组好帧(含长度头)，原样写出
 * */
public class ByteEncoderAdapter extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
		byte[] data = (byte[]) message;
		IoBuffer buffer = IoBuffer.allocate(data.length);
		buffer.put(data);
		buffer.flip();
		out.write(buffer);
	}

}
