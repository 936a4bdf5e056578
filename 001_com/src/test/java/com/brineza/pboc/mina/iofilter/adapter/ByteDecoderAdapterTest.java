/*
 * Feeds ByteDecoderAdapter a 0x9000-byte payload framed as FF FF, a 4-byte length and the data,
 * first as short prefixes and then whole. This runs twice through the same decoder and session.
 * Incomplete input must return false and emit nothing, and the whole frame must return true and
 * emit exactly the payload.
 */
package com.brineza.pboc.mina.iofilter.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.junit.Test;

/** A long reply (FF FF, a 4-byte length, the data) that arrives in pieces, as the decoder gets it again and again. */
public class ByteDecoderAdapterTest {

	@Test
	public void aLongReplyIsDecodedOnceAllOfItHasArrived() {
		byte[] data = new byte[0x9000];
		new Random(1).nextBytes(data);
		// 0x9000 is 36864 bytes; with the 6 header bytes the frame is 36870 bytes long.
		byte[] frame = ByteBuffer.allocate(6 + data.length).putShort((short) 0xFFFF).putInt(data.length).put(data).array();
		ByteDecoderAdapter decoder = new ByteDecoderAdapter();
		IoSession session = new DummySession();
		AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
			public void flush(NextFilter nextFilter, IoSession session) {
			}
		};
		// The prefixes of 3 and 5, then 4 and 5 bytes, all end inside the 6-byte header.
		for (int[] arrived : new int[][] { { 3, 5 }, { 4, 5 } }) {
			for (int length : arrived) {
				assertFalse(decoder.doDecode(session, IoBuffer.wrap(Arrays.copyOf(frame, length)), out));
				assertTrue(out.getMessageQueue().isEmpty());
			}
			assertTrue(decoder.doDecode(session, IoBuffer.wrap(frame), out));
			assertArrayEquals(data, (byte[]) out.getMessageQueue().poll());
		}
	}
}
