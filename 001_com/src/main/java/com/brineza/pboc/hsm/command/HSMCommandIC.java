/*
 * Base for commands sent to a hardware security module. Each subclass checks its fields in
 * checkParam and lays out its request bytes in getCommand. This class frames those bytes and,
 * through a Client, sends them and wraps the reply. Both getSendData paths call checkParam before
 * getCommand, so a subclass may set up state in checkParam that getCommand then reads. Whether a
 * big-endian length header goes in front of the command is decided on each call by
 * PropertyUtils.getDataHasLength returning "1"; any other value, null included, sends the command
 * bare.
 */
package com.brineza.pboc.hsm.command;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.paramVerification.ParameterChecker;
import com.brineza.pboc.util.PropertyUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HSMCommandIC {
	private static final Logger logger = LoggerFactory
			.getLogger(HSMCommandIC.class);
	/**
	 * The debug logging in both send paths skips frames equal to either of these two fixed
	 * sequences, one with a leading length header and one without.
	 */
	private static final byte[] HEART_SEND_COMMAND_HAS_LEN = ByteArrayUtil.hexString2Bytes("000102");
	private static final byte[] HEART_SEND_COMMAND = ByteArrayUtil.hexString2Bytes("02");
	
	/**
	 * 构建指令
	 * @return
	 */
	public abstract byte[] getCommand();

	protected int getLen(byte[] param) {
		return null == param ? 0 : param.length;
	}

	/**
	 * Adds the given lengths to a base of 100 bytes, so calTotalSize(16, 32) returns 148, and with
	 * no arguments it returns 100.
	 */
	protected int calTotalSize(int... lens) {
		int minLen = 100;
		for (int len : lens) {
			minLen += len;
		}
		return minLen;
	}
	/**
	 * 接收响应数据
	 * @param client
	 * @param prefixBuf
	 * @param dataLen
	 * @return
	 * @throws HSMException
	 */
	public HSMResponseData getResponseData(Client client,byte[] prefixBuf,int dataLen) throws HSMException {
		// Builds the frame with the optional prefix and a dataLen-byte length header, sends it
		// synchronously through the client, and pairs the reply with the bytes that were sent in
		// an HSMResponseData.
		ParameterChecker.checkObjectNotNull(client, "client");
		byte[] sendData = null;
		try {
			sendData = getSendData(prefixBuf,dataLen,client); 
			byte[] receiveData = client.receiveResult(sendData); // 同步发送指令
			if (null == receiveData) {
				logger.error(new StringBuilder("getResponseData error ").append(
						"send command :[").append(
						ByteArrayUtil.toHexString(sendData)).append("]")
						.toString());
				throw new HSMException("getResponseData is null");
			}
			if (logger.isDebugEnabled()) 
				logger.debug("ClientId=["+client.getIoSession().getId()+"],Received ：\n"+ByteArrayUtil.toHexString(receiveData));
 
			HSMResponseData data = new HSMResponseData(receiveData,sendData);
			return data;
		} catch (Exception e) {
			logger.error(
					"getResponseData error "
							+ (null == sendData ? "" : ",send command :["
									+ ByteArrayUtil.toHexString(sendData))
							+ "]", e);
			throw new HSMException("getResponseData error："+e.getMessage());
		}
	}
	/**
	 * Builds the frame with no prefix and always uses a two-byte header. It returns null if
	 * checkParam returns false.
	 */
	public byte[] getSendData() {
		byte[] sendData = null;
		boolean checkParam = checkParam();
		if (checkParam) {
			byte[] command = getCommand();
			String hasLength = PropertyUtils.getDataHasLength();
			// For example, a 13-byte command gets the header 00 0D, which gives a 15-byte frame.
			if("1".equals(hasLength)){
				byte[] headLen = ByteArrayUtil.BigEndian.toByteArray(
						command.length, 2); // 头长度
				sendData = new byte[headLen.length + command.length];
				System.arraycopy(headLen, 0, sendData, 0, headLen.length);
				System.arraycopy(command, 0, sendData, headLen.length,
						command.length);
			}else{
				sendData = new byte[command.length];
				System.arraycopy(command, 0, sendData, 0,
						command.length);
			}
			if ((logger.isDebugEnabled())&&(!Arrays.equals(sendData,HEART_SEND_COMMAND_HAS_LEN))&&(!Arrays.equals(sendData,HEART_SEND_COMMAND)))
				logger.debug("Send command：\n"+ByteArrayUtil.toHexString(sendData));
		}
		return sendData;
	}
	/**
	 * Frame for getResponseData: prefixBuf first, then a big-endian length header dataLen bytes
	 * wide, then the command; flag is the write offset after the prefix.
	 */
	private byte[] getSendData(byte[] prefixBuf, int dataLen, Client client) {
		byte[] sendData = null;
		boolean checkParam = checkParam();
		if (checkParam) {
			byte[] command = getCommand();
			String hasLength = PropertyUtils.getDataHasLength();
			int flag = 0;
			if("1".equals(hasLength)){
				// Here dataLen is the width of the header, not a payload size. For example, a
				// 3-byte prefix, dataLen 2 and a 5-byte command give a 10-byte frame, with the
				// prefix at 0-2, the header at 3-4 and the command at 5-9.
				sendData = new byte[command.length + dataLen];
			}else{
				sendData = new byte[command.length];
			}
			
			// adapter prefixBuf in client
			if (null != prefixBuf && prefixBuf.length > 0) {
				sendData = new byte[sendData.length + prefixBuf.length];
				System.arraycopy(prefixBuf, 0, sendData, 0, prefixBuf.length);
				flag += prefixBuf.length;
			}
			if("1".equals(hasLength)){
				byte[] headLen = ByteArrayUtil.BigEndian.toByteArray(
						command.length, dataLen); // 头长度
				System.arraycopy(headLen, 0, sendData, flag, headLen.length);
				System.arraycopy(command, 0, sendData, flag + headLen.length,
						command.length);
			}else{
				System.arraycopy(command, 0, sendData, flag, command.length);
			}

			if ((logger.isDebugEnabled())&&(!Arrays.equals(sendData,HEART_SEND_COMMAND_HAS_LEN))&&(!Arrays.equals(sendData,HEART_SEND_COMMAND)))
				logger.debug("ClientId=["+client.getIoSession().getId()+"],Send command：\n"+ByteArrayUtil.toHexString(sendData));
		}
		return sendData;
	}

	/**
	 * The default accepts everything. Subclasses override it to check fields or to work out values
	 * that getCommand needs, and they may throw instead of returning false.
	 */
	public boolean checkParam() throws HSMException {
		return true;
	}
	

}
