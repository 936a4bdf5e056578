/*
 * Supplies the heartbeat messages for a MINA keep-alive filter that works on raw byte arrays. The
 * outgoing heartbeat is the send data of a Concrete_02 command, built once and cached in a static
 * field. getRequest and isRequest both use that cached array, so a received message counts as a
 * heartbeat request only when its bytes equal it exactly. A reply counts as a heartbeat response
 * when isKeepAlive accepts its fixed 101-byte layout. getResponse returns null, so no reply is
 * produced for an incoming heartbeat request.
 */
package com.brineza.pboc.mina.iofilter.factory;

import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.command.wst.Concrete_02;
import com.brineza.pboc.hsm.entity.HsmInfoEntity;

import java.util.Arrays;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class ApiKeepAliveMessageFactory implements KeepAliveMessageFactory {
	/**
	 * Filled by getMessage on first use and then shared by every instance of the factory.
	 */
	private static byte[] HEART_COMMAND_MESSAGE = null;

	public boolean isRequest(IoSession session, Object message) {
		return (Arrays.equals((byte[]) (byte[]) message, getMessage()));
	}

	public boolean isResponse(IoSession session, Object message) {
		return isKeepAlive(message);
	}

	public Object getRequest(IoSession session) {
		return getMessage();
	}

	public Object getResponse(IoSession session, Object request) {
		return null;
	}

	private boolean isKeepAlive(Object message) {
		byte[] data = (byte[]) (byte[]) message;
		HsmInfoEntity hsmInfoEntity = new HsmInfoEntity();
		try{
			// A heartbeat reply must start with 0x54 and be exactly 101 bytes long: 1 status byte
			// plus fields of 40, 16, 16, 4, 4, 8, 4, 4 and 4 bytes, which sum to 100. An empty
			// array throws on data[0] and ends in the catch below as false.
			if (data[0] != (byte)0x54 || data.length != 101) {
				return false;
			}
			byte[] issuerName = new byte[40];
			System.arraycopy(data, 1, issuerName, 0, 40);
			String issuerNameStr = new String(issuerName);
			// The 40-byte field at offset 1 must contain a fixed marker substring, decoded with
			// the platform default charset. Every later field is decoded the same way.
			if(!issuerNameStr.contains("brineza")){
				return false;
			}
			hsmInfoEntity.setIssuerName(issuerNameStr);
			
			byte[] deviceName = new byte[16];
			System.arraycopy(data, 41, deviceName, 0, 16);
			hsmInfoEntity.setDeviceName(new String(deviceName));
			
			byte[] deviceSerial = new byte[16];
			System.arraycopy(data, 57, deviceSerial, 0, 16);
			hsmInfoEntity.setDeviceSerial(new String(deviceSerial));
			
			byte[] deviceVersion = new byte[4];
			System.arraycopy(data, 73, deviceVersion, 0, 4);
			hsmInfoEntity.setDeviceVersion(new String(deviceVersion));
			
			byte[] standardVersion = new byte[4];
			System.arraycopy(data, 77, standardVersion, 0, 4);
			hsmInfoEntity.setStandardVersion(new String(standardVersion));
			
			byte[] asymAlgAbility = new byte[8];
			System.arraycopy(data, 81, asymAlgAbility, 0, 8);
			hsmInfoEntity.setAsymAlgAbility(new String(asymAlgAbility));
			
			byte[] symAlgAbility = new byte[4];
			System.arraycopy(data, 89, symAlgAbility, 0, 4);
			hsmInfoEntity.setSymAlgAbility(new String(symAlgAbility));
			
			byte[] hashAlgAbility = new byte[4];
			System.arraycopy(data, 93, hashAlgAbility, 0, 4);
			hsmInfoEntity.setHashAlgAbility(new String(hashAlgAbility));
			
			byte[] bufferSize = new byte[4];
			System.arraycopy(data, 97, bufferSize, 0, 4);
			hsmInfoEntity.setBufferSize(new String(bufferSize));
			
			return true;
			
		}catch(Exception e){
			// Any exception during parsing, such as a message that is not a byte[], means the
			// message does not count as a heartbeat response.
			return false;
		}
	}

	private byte[] getMessage() {
		if (null == HEART_COMMAND_MESSAGE) {
			HSMCommandIC command = new Concrete_02();
			HEART_COMMAND_MESSAGE = command.getSendData();
		}
		return HEART_COMMAND_MESSAGE;
	}
}
