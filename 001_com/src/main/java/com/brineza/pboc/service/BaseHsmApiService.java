/*
 * Holds shared helpers that send an HSM command through a Client and parse the reply bytes. Every
 * handler reads byte 0 first. REPLY_SUCCESS means the rest holds the payload in a layout fixed per
 * method. Any other value means bytes 1 and 2 hold a big-endian error code, which is logged and
 * turned into an HSMException. The one exception is baseBooleanHandler, which returns false
 * instead of throwing. Length fields read from a reply are checked against the array size through
 * checkReceivedLength before copying, and the packet size for splitting large data comes from
 * configuration.
 */
package com.brineza.pboc.service;

import cn.com.brineza.common.array.ByteArrayUtil;
import cn.com.brineza.common.array.ByteArrayUtil.BigEndian;

import com.brineza.pboc.hsm.HSMConstant;
import com.brineza.pboc.hsm.HSMException;
import com.brineza.pboc.hsm.command.HSMCommandIC;
import com.brineza.pboc.hsm.command.HSMResponseData;
import com.brineza.pboc.hsm.command.wst.Concrete_D906;
import com.brineza.pboc.hsm.command.wst.Concrete_D907;
import com.brineza.pboc.hsm.command.wst.Concrete_D908;
import com.brineza.pboc.hsm.constants.ErrorMsgEnum;
import com.brineza.pboc.hsm.entity.Configuration;
import com.brineza.pboc.hsm.entity.SM2RefPublicKey;
import com.brineza.pboc.hsm.entity.XYPointEntity;
import com.brineza.pboc.hsm.entity.XYZPointEntity;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.util.CommonUtil;
import com.brineza.pboc.util.PropertyUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHsmApiService {

	private static final Logger logger = LoggerFactory.getLogger(BaseHsmApiService.class);
	
	/**
	 * Status byte that marks a successful reply; it is compared against byte 0 of every response.
	 */
	protected final static byte REPLY_SUCCESS = 0x54;
	
	protected final static String DEFAULT_HSM_PASSWORD = "11111111";
	
	/**
	 * Passed as the last argument to getResponseData by most handlers; the XY and XYZ list methods
	 * pass 4 together with a prefix buffer instead.
	 */
	protected final static int DEFAULT_DATA_LEN = 2;

	/**
	 * 获取错误码
	 * 
	 * @param byteRcv
	 * @return
	 */
	protected static int getErrorCode(byte[] byteRcv) {
		// Bytes 1 and 2 form a big-endian code, e.g. 0x01 0x02 gives 258. A reply shorter than 3
		// bytes makes System.arraycopy throw.
		byte[] errorB = new byte[2];
		System.arraycopy(byteRcv, 1, errorB, 0, 2);
		return BigEndian.toInt(errorB);
	}
	
	protected static int getPacketLength() {
		Configuration configuration = Configuration.getInstance();
		int packetLength ;
		// When the configuration is not initialised, PACKAGESIZE is read from properties with a
		// default of 61440, and a non-numeric value throws NumberFormatException. Otherwise 61440
		// is used directly.
		if(configuration.isInitConfig() == false) {
			packetLength = Integer.parseInt(PropertyUtils.getValue("PACKAGESIZE", "61440"));
		}
		else {
			packetLength = 61440;
		}
		return packetLength;
	}

	private static void checkReceivedLength(byte[] byteRcv, int offset, long len) {
		// len is a long so that callers can pass sums or products of int lengths without overflow.
		// Example: a 10-byte reply with offset 3 and len 8 needs 11 bytes and throws.
		if (len < 0 || offset + len > byteRcv.length) {
			throw new HSMException(ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getCode(), ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getErrorMsg());
		}
	}

	protected String buildExceptionMsg(int errorCode) {
		return "Received data FAILED:" + HSMResponseData.getErrorInfo(errorCode);
	}

	protected void printErrorLog(byte[] byteRcv, HSMResponseData respData) {
		logger.error("Send command :[" + ByteArrayUtil.toHexString(respData.getSendData()) + "]");
		logger.error("Received data :[" + ByteArrayUtil.toHexString(byteRcv) + "]");
	}

	/**
	 * 0x54返回布尔值
	 * 
	 * @param command
	 * @param client
	 * @return
	 * @throws HSMException
	 */
	protected boolean baseBooleanHandler(HSMCommandIC command, Client client) throws HSMException {
		// This handler never throws on a device error: a reply not starting with REPLY_SUCCESS is
		// logged and reported as false.
		HSMResponseData respData = command.getResponseData(client, null, DEFAULT_DATA_LEN);
		byte[] byteRcv = respData.getData();
		if (byteRcv[0] == REPLY_SUCCESS) {
			return true;
		}

		int errorCode = getErrorCode(byteRcv);
		printErrorLog(byteRcv, respData);
		logger.error("Error code :[" + HSMResponseData.getErrorInfo(errorCode) + "]");
		return false;
	}

	protected byte[][] dataPacketed(byte[] encData) {
		Configuration configuration = Configuration.getInstance();
		int packetLength ;
		// Same packet-size choice as getPacketLength; the data is then split into chunks of that
		// size by ByteArrayUtil.
		if(configuration.isInitConfig() == false) {
			packetLength = Integer.parseInt(PropertyUtils.getValue("PACKAGESIZE", "61440"));
		}
		else {
			packetLength = 61440;
		}
		return ByteArrayUtil.dataPacketed(encData, packetLength);
	}

	/**
	 * 0x54返回byte数组
	 * 
	 * @param command
	 * @param client
	 * @return
	 * @throws HSMException
	 */
	protected byte[] baseByteHandler(HSMCommandIC command, Client client) throws HSMException {
		// Success layout is [0x54][len hi][len lo][data]. For example, 54 00 03 AA BB CC gives
		// dataLen 3 and returns AA BB CC. The length is checked before allocation, so a declared
		// length larger than the reply throws HSMException.
		HSMResponseData respData = command.getResponseData(client, null, DEFAULT_DATA_LEN);
		byte[] byteRcv = respData.getData();

		if (byteRcv[0] == REPLY_SUCCESS) {
			byte[] dataLenBuf = new byte[2];
			System.arraycopy(byteRcv, 1, dataLenBuf, 0, 2);
			int dataLen = BigEndian.toInt(dataLenBuf);
			checkReceivedLength(byteRcv, 3, dataLen);

			byte[] data = new byte[dataLen];
			System.arraycopy(byteRcv, 3, data, 0, dataLen);
			return data;
		}

		int errorCode = getErrorCode(byteRcv);
		printErrorLog(byteRcv, respData);
		throw new HSMException(buildExceptionMsg(errorCode));
	}

	protected byte[] baseByteHandler(HSMCommandIC command, int len, Client client) throws HSMException {
		HSMResponseData respData = command.getResponseData(client, null, DEFAULT_DATA_LEN);
		byte[] byteRcv = respData.getData();

		if (byteRcv[0] == REPLY_SUCCESS) {
			// The caller supplies the payload size. There is no length prefix and no
			// checkReceivedLength here, so a short reply surfaces as the IndexOutOfBoundsException
			// thrown by System.arraycopy.
			byte[] data = new byte[len];
			System.arraycopy(byteRcv, 1, data, 0, len);
			return data;
		}

		int errorCode = getErrorCode(byteRcv);
		printErrorLog(byteRcv, respData);
		throw new HSMException(buildExceptionMsg(errorCode));
	}

	protected List<byte[]> baseKeyPairsHandle(HSMCommandIC command, Client client) {
		List<byte[]> result = new ArrayList<byte[]>();
		HSMResponseData respData = command.getResponseData(client, null, DEFAULT_DATA_LEN);
		byte[] byteRcv = respData.getData();

		// Success layout is [0x54][pkLen 2][skLen 2][pk][sk]. The result list holds the public
		// part at index 0 and the private part at index 1.
		if (byteRcv[0] == REPLY_SUCCESS) {
			byte[] pkLenBuf = new byte[2];
			byte[] skLenBuf = new byte[2];
			System.arraycopy(byteRcv, 1, pkLenBuf, 0, 2);
			System.arraycopy(byteRcv, 3, skLenBuf, 0, 2);

			int pkLen = BigEndian.toInt(pkLenBuf);
			int skLen = BigEndian.toInt(skLenBuf);

			// Both lengths must be positive, or RECEIVED_DATA_LENGTH_FAILED is thrown. Their sum
			// is widened to long before the bounds check.
			if (pkLen > 0 && skLen > 0) {
				checkReceivedLength(byteRcv, 5, (long) pkLen + skLen);
				byte[] pk = new byte[pkLen];
				byte[] sk = new byte[skLen];

				System.arraycopy(byteRcv, 5, pk, 0, pkLen);
				System.arraycopy(byteRcv, 5 + pkLen, sk, 0, skLen);

				result.add(pk);
				result.add(sk);
			} 
			else {
				throw new HSMException(ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getCode(), ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getErrorMsg());
			}

		} 
		else {
			int errorCode = getErrorCode(byteRcv);
			throw new HSMException(buildExceptionMsg(errorCode));
		}

		return result;
	}

	protected List<Object> baseByteListHandle(HSMCommandIC command, boolean convert2GB, Client client) {
		List<Object> result = new ArrayList<Object>();
		HSMResponseData respData = command.getResponseData(client, null, DEFAULT_DATA_LEN);
		byte[] byteRcv = respData.getData();

		// Success layout is [0x54][handle 2][keyLen 2][key]. The result holds the raw 2 handle
		// bytes at index 0 and the key data at index 1.
		if (byteRcv[0] == REPLY_SUCCESS) {
			byte[] keyHandle = new byte[2];
			System.arraycopy(byteRcv, 1, keyHandle, 0, 2);
			result.add(keyHandle);

			byte[] keyLenB = new byte[2];
			System.arraycopy(byteRcv, 3, keyLenB, 0, 2);
			int keyLen = BigEndian.toInt(keyLenB);
			checkReceivedLength(byteRcv, 5, keyLen);

			byte[] keyData = new byte[keyLen];
			System.arraycopy(byteRcv, 5, keyData, 0, keyLen);

			// When convert2GB is set, the key bytes are passed through CommonUtil.SM2CipherWSTtoGB
			// before they are stored.
			if (convert2GB) {
				keyData = CommonUtil.SM2CipherWSTtoGB(keyData);
				result.add(keyData);
			} 
			else {
				result.add(keyData);
			}
		} 
		else {
			int errorCode = getErrorCode(byteRcv);
			printErrorLog(byteRcv, respData);
			throw new HSMException(buildExceptionMsg(errorCode));
		}

		return result;
	}

	protected byte[] baseByteHandler(HSMCommandIC command, int offset, int len, Client client) {

		HSMResponseData respData = command.getResponseData(client, null, DEFAULT_DATA_LEN);
		byte[] byteRcv = respData.getData();

		if (byteRcv[0] == REPLY_SUCCESS) {
			byte[] data = new byte[len];
			// Copies len bytes starting at the caller's offset. Bounds are enforced only by
			// System.arraycopy.
			System.arraycopy(byteRcv, offset, data, 0, len);
			return data;
		}

		int errorCode = getErrorCode(byteRcv);
		printErrorLog(byteRcv, respData);
		throw new HSMException(buildExceptionMsg(errorCode));
	}

	protected List<XYPointEntity> hsmXYChangeOrInverseList(int mode, List<XYPointEntity> entityList, Client client) {
		List<XYPointEntity> list = new ArrayList<XYPointEntity>();

		HSMCommandIC command = new Concrete_D907(mode, entityList);

		// This call passes HSMConstant.DRAW_PREFIX_BUF and 4 instead of null and DEFAULT_DATA_LEN.
		HSMResponseData respData = command.getResponseData(client, HSMConstant.DRAW_PREFIX_BUF, 4);

		byte[] byteRcv = respData.getData();
		// Success layout is [0x54][count 4][xLen 2][yLen 2], followed by count entries of x bytes
		// then y bytes. One pair of widths applies to every entry. A count of zero or less returns
		// an empty list.
		if (byteRcv[0] == REPLY_SUCCESS) {
			byte[] totalNumBuf = new byte[4];
			System.arraycopy(byteRcv, 1, totalNumBuf, 0, 4);
			int totalNum = ByteArrayUtil.BigEndian.toInt(totalNumBuf);

			if (totalNum > 0) {
				byte[] xLenBuf = new byte[2];
				System.arraycopy(byteRcv, 5, xLenBuf, 0, 2);
				int xLen = ByteArrayUtil.BigEndian.toInt(xLenBuf);

				byte[] yLenBuf = new byte[2];
				System.arraycopy(byteRcv, 7, yLenBuf, 0, 2);
				int yLen = ByteArrayUtil.BigEndian.toInt(yLenBuf);

				long entryLen = (long) xLen + yLen;
				if (xLen < 0 || yLen < 0 || entryLen <= 0) {
					throw new HSMException(ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getCode(), ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getErrorMsg());
				}
				// Example: count 2 with xLen 8 and yLen 8 gives entryLen 16, so 32 bytes must
				// follow offset 9 and the reply needs at least 41 bytes. The product is computed
				// in long so it cannot overflow.
				checkReceivedLength(byteRcv, 9, entryLen * totalNum);

				// flag is the read cursor. It advances by xLen and then yLen for each point, so
				// every entry starts where the previous one ended.
				int flag = 9;
				for (int i = 0; i < totalNum; i++) {
					XYPointEntity xyPointEntity = new XYPointEntity();

					byte[] xBuf = new byte[xLen];
					byte[] yBuf = new byte[yLen];

					System.arraycopy(byteRcv, flag, xBuf, 0, xLen);
					flag = flag + xLen;
					xyPointEntity.setX(BigEndian.byte2Double(xBuf));

					System.arraycopy(byteRcv, flag, yBuf, 0, yLen);
					xyPointEntity.setY(BigEndian.byte2Double(yBuf));
					flag = flag + yLen;
					list.add(xyPointEntity);
				}
			}
		} else {
			int errorCode = getErrorCode(byteRcv);
			printErrorLog(byteRcv, respData);
			throw new HSMException(buildExceptionMsg(errorCode));
		}

		return list;
	}

	protected List<XYZPointEntity> hsmXYZChangeOrInverseList(int mode, List<XYZPointEntity> entityList, Client client) {
		List<XYZPointEntity> list = new ArrayList<XYZPointEntity>();

		HSMCommandIC command = new Concrete_D908(mode, entityList);

		HSMResponseData respData = command.getResponseData(client, HSMConstant.DRAW_PREFIX_BUF, 4);

		byte[] byteRcv = respData.getData();

		// Same scheme as the XY list, with a third 2-byte width for z. The header therefore ends
		// at offset 11, and each entry is xLen + yLen + zLen bytes.
		if (byteRcv[0] == REPLY_SUCCESS) {
			byte[] totalNumBuf = new byte[4];
			System.arraycopy(byteRcv, 1, totalNumBuf, 0, 4);
			int totalNum = ByteArrayUtil.BigEndian.toInt(totalNumBuf);

			if (totalNum > 0) {
				byte[] xLenBuf = new byte[2];
				byte[] yLenBuf = new byte[2];
				byte[] zLenBuf = new byte[2];
				System.arraycopy(byteRcv, 5, xLenBuf, 0, 2);
				System.arraycopy(byteRcv, 7, yLenBuf, 0, 2);
				System.arraycopy(byteRcv, 9, zLenBuf, 0, 2);
				int xLen = ByteArrayUtil.BigEndian.toInt(xLenBuf);
				int yLen = ByteArrayUtil.BigEndian.toInt(yLenBuf);
				int zLen = ByteArrayUtil.BigEndian.toInt(zLenBuf);

				long entryLen = (long) xLen + yLen + zLen;
				if (xLen < 0 || yLen < 0 || zLen < 0 || entryLen <= 0) {
					throw new HSMException(ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getCode(), ErrorMsgEnum.RECEIVED_DATA_LENGTH_FAILED.getErrorMsg());
				}
				checkReceivedLength(byteRcv, 11, entryLen * totalNum);

				int flag = 11;
				for (int i = 0; i < totalNum; i++) {
					XYZPointEntity xyzPointEntity = new XYZPointEntity();

					byte[] xBuf = new byte[xLen];
					byte[] yBuf = new byte[yLen];
					byte[] zBuf = new byte[zLen];

					System.arraycopy(byteRcv, flag, xBuf, 0, xLen);
					xyzPointEntity.setX(BigEndian.byte2Double(xBuf));
					flag = flag + xLen;

					System.arraycopy(byteRcv, flag, yBuf, 0, yLen);
					xyzPointEntity.setY(BigEndian.byte2Double(yBuf));
					flag = flag + yLen;

					System.arraycopy(byteRcv, flag, zBuf, 0, zLen);
					xyzPointEntity.setZ(BigEndian.byte2Double(zBuf));
					flag = flag + zLen;

					list.add(xyzPointEntity);
				}
			}

		} else {
			int errorCode = getErrorCode(byteRcv);
			printErrorLog(byteRcv, respData);
			throw new HSMException(buildExceptionMsg(errorCode));
		}

		return list;
	}

	protected SM2RefPublicKey buildSM2RefPublicKey(byte[] byteRcv) {
		byte[] x = new byte[32];
		byte[] y = new byte[32];
		SM2RefPublicKey eccPubKey = new SM2RefPublicKey();

		byte[] pubKeyB = new byte[2];
		// Layout read: [status][pubKeyLen 2][modulus length 4][x 32][y 32]. Byte 0 is not checked,
		// and the reply must be at least 71 bytes long.
		System.arraycopy(byteRcv, 1, pubKeyB, 0, 2);

		int nPubKeyLen = BigEndian.toInt(pubKeyB);

		// 设置公钥大小
		eccPubKey.length = (nPubKeyLen - 4) * 2 + 4;

		// 模长度
		byte[] modulLenBuf = new byte[4];
		System.arraycopy(byteRcv, 3, modulLenBuf, 0, 4);
		int modulLen = ByteArrayUtil.BigEndian.toInt(modulLenBuf);

		System.arraycopy(byteRcv, 7, x, 0, 32);

		System.arraycopy(byteRcv, 39, y, 0, 32);

		// Both 32-byte coordinates pass through CommonUtil.SM2Key256to512 before they are stored
		// together with the modulus length.
		eccPubKey.SetValue(modulLen, CommonUtil.SM2Key256to512(x), CommonUtil.SM2Key256to512(y));

		return eccPubKey;
	}

	protected XYZPointEntity hsmXYZChangeOrInverse(int mode, double x, double y, double z, Client client) {

		XYZPointEntity xyzPointEntity = new XYZPointEntity();

		HSMCommandIC command = new Concrete_D906(mode, x, y, z);
		HSMResponseData respData = command.getResponseData(client, null, DEFAULT_DATA_LEN);

		byte[] byteRcv = respData.getData();
		// Success layout is [0x54][xLen 2][yLen 2][zLen 2][x][y][z], so the coordinates start at
		// offset 7. Each next offset adds the widths of the earlier coordinates. There is no
		// checkReceivedLength here, so a short reply surfaces as the exception thrown by
		// System.arraycopy.
		if (byteRcv[0] == REPLY_SUCCESS) {
			byte[] xBuf = new byte[BigEndian.toInt(ByteArrayUtil.copyOfRange(byteRcv, 1, 3))];
			byte[] yBuf = new byte[BigEndian.toInt(ByteArrayUtil.copyOfRange(byteRcv, 3, 5))];
			byte[] zBuf = new byte[BigEndian.toInt(ByteArrayUtil.copyOfRange(byteRcv, 5, 7))];
			System.arraycopy(byteRcv, 7, xBuf, 0, xBuf.length);
			xyzPointEntity.setX(BigEndian.byte2Double(xBuf));

			System.arraycopy(byteRcv, 7 + xBuf.length, yBuf, 0, yBuf.length);
			xyzPointEntity.setY(BigEndian.byte2Double(yBuf));
			
			System.arraycopy(byteRcv, 7 + xBuf.length + yBuf.length, zBuf, 0, zBuf.length);
			xyzPointEntity.setZ(BigEndian.byte2Double(zBuf));
		} else {
			int errorCode = getErrorCode(byteRcv);
			printErrorLog(byteRcv, respData);
			throw new HSMException(buildExceptionMsg(errorCode));
		}

		return xyzPointEntity;
	}
}
