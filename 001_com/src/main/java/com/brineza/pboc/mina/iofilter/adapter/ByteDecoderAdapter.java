/*
 * Splits the accumulated stream into frames in one of two ways, chosen per frame. If the first two
 * bytes read as a negative short, such as FF FF, those two bytes are skipped and a 4-byte int
 * gives the body length. Otherwise the two bytes are a big-endian length. The choice is cached in
 * a per-session Context until a frame is written out, then cleared so the next frame is checked
 * again.
 */
package com.brineza.pboc.mina.iofilter.adapter;

import cn.com.brineza.common.array.ByteArrayUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/***
 * 数据解码器
 */
public class ByteDecoderAdapter extends CumulativeProtocolDecoder {

	private final AttributeKey CONTEXT = new AttributeKey(getClass(), "context");
	/**
	 * 执行解码操作。
	 *
	 * @see org.apache.mina.filter.codec.CumulativeProtocolDecoder#doDecode(org.apache.mina.core.session.IoSession, org.apache.mina.core.buffer.IoBuffer, org.apache.mina.filter.codec.ProtocolDecoderOutput)
	 */
	@SuppressWarnings("unused")
    @Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {

		if (in.remaining() < 2) {
			return false;
		}

		if (in.remaining() > 1) {
			// Marks the start of the frame so the multi-package path can rewind when the body is
			// still incomplete.
			in.mark();

			if ( isMultiPackage(session, in) ) {
				return doDecodeMultiPackage(session,in,out);
			}else{
				return doDecodeOnePackage(session,in,out);
			}
		}else{
			return false;
		}
	}

	private boolean doDecodeOnePackage(IoSession session, IoBuffer in, ProtocolDecoderOutput out){

		// Waits until the 2-byte length and the full body are buffered. For "00 03 61 62 63" it
		// writes the three bytes "abc".
		if( in.prefixedDataAvailable(2) ) {
			byte[] lengthBytes = new byte[2];
			in.get(lengthBytes);
			int length = ByteArrayUtil.BigEndian.toInt(lengthBytes);
			byte[] data = new byte[length];
			in.get(data);
			out.write(data);
			resetContext(session);
			return true;
		}
		return false;
	}

	private boolean doDecodeMultiPackage(IoSession session, IoBuffer in, ProtocolDecoderOutput out){

		in.skip(2);
		if (in.remaining() < 4) {
			in.reset();
			return false;
		}
		// Peeks at the length without moving the position. For "FF FF 00 00 00 05" followed by 5
		// bytes, 9 bytes remain after the skip and 5 ≤ 9 − 4, so the frame is emitted.
		int length = in.getInt(in.position());

		if( length > (in.remaining()-4) ) {
			in.reset();
			return false;
		}

		length = in.getInt();
		byte[] data = new byte[length];
		in.get(data,0,length);
		out.write(data);
		resetContext(session);
		return true;
	}


	private boolean isMultiPackage(IoSession session, IoBuffer in){

		Context context = getContext(session,in);
		return context.isFFFFPrefix;
	}

	private class Context {
		private Boolean isFFFFPrefix = null;
		private void setFFFFPrefix(Boolean FFFFPrefix) {
			isFFFFPrefix = FFFFPrefix;
		}
	}

	private Context getContext( IoSession session, IoBuffer in){

		Context context = (Context) session.getAttribute(CONTEXT);

		if (null == context) {
			context = new Context();
			context.setFFFFPrefix(isFFFFPrefix(in));
			session.setAttribute(CONTEXT, context);
		}

		// A context cleared after the previous frame is detected again from the bytes now at the
		// buffer position.
		if(null == context.isFFFFPrefix){
			context.setFFFFPrefix(isFFFFPrefix(in));
			session.setAttribute(CONTEXT, context);
		}

		return context;
	}

	private boolean isFFFFPrefix(IoBuffer in){
		try{
			// The short is read in place without consuming. Any read failure is treated as the
			// 2-byte framing.
			int length = in.getShort(in.position());
			return (length < 0) ;
		}catch(Exception e){
			return false;
		}
	}

	private void resetContext(IoSession session){
		Context context = (Context) session.getAttribute(CONTEXT);
		if(null != context) {
			context.setFFFFPrefix(null);
		}
	}
}
