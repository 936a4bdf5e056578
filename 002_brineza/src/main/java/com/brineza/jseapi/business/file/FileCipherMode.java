/*
 * Records which steps a file operation performs, as a bit set of hash, sign, symmetric and
 * transport flags, together with the algorithm modes and a block length. FileCipher reads the
 * flags through isCalcSym and isCalcSign and gets the algorithm text through getAlg. Predefined
 * instances cover hash only; hash and sign; hash, sign and symmetric; and transport. The setters
 * change an instance in place and return it, so chained calls build a single object.
 */
package com.brineza.jseapi.business.file;

import com.brineza.jseapi.base.data.algMode.HashAlgMode;
import com.brineza.jseapi.base.data.algMode.SignAlgMode;
import com.brineza.jseapi.base.data.algMode.SymAlgMode;
import com.brineza.jseapi.base.data.algMode.TransAlgMode;
import com.brineza.jseapi.business.CipherMode;

public class FileCipherMode implements CipherMode {

	/**
	 * Flags combine by OR. For example, 7 sets hash, sign and symmetric, while 8 sets only
	 * transport, so all three is-checks return false.
	 */
	private final static int	HAVE_HASH_MASK	= 1;
	private final static int	HAVE_SIGN_MASK	= 2;
	private final static int	HAVE_SYM_MASK	= 4;
	private final static int	TRANSPORT_MSAK	= 8;

	private int					clacMode		= (HAVE_HASH_MASK
														| HAVE_SIGN_MASK | HAVE_SYM_MASK);

	private HashAlgMode			hashMode		= null;
	private SignAlgMode			signMode		= null;
	private SymAlgMode			symMode			= null;
	private TransAlgMode		transMode		= null;
	
	private int                 blockLen        = 1024 ;

	public FileCipherMode(int calcMode) {
		clacMode = calcMode;
	}

	public FileCipherMode setHashAlgMode(HashAlgMode hashMode) {
		this.hashMode = hashMode;
		return this;
	}

	public FileCipherMode setSignAlgMode(SignAlgMode signMode) {
		this.signMode = signMode;
		return this;
	}

	public FileCipherMode setSymAlgMode(SymAlgMode symMode) {
		this.symMode = symMode;
		return this;
	}

	public FileCipherMode setTransAlgMode(TransAlgMode transMode) {
		this.transMode = transMode;
		return this;
	}

	protected int getCalcMode() {
		return clacMode;
	}

	/**
	 * Each set mode's toString is followed by a comma, except for sym. With only hash set, the
	 * result is "{hash:X,}", where X is the mode text. The transport mode is never included.
	 */
	protected String getAlg() {
		StringBuilder alg = new StringBuilder();
		alg.append("{");
		if (hashMode != null) {
			alg.append("hash:");
			alg.append(hashMode);
			alg.append(",");
		}
		if (signMode != null) {
			alg.append("sign:");
			alg.append(signMode);
			alg.append(",");
		}
		if (this.symMode != null) {
			alg.append("sym:");
			alg.append(symMode);
		}
		alg.append("}");
		return alg.toString();
	}

	/**
	 * An unset sign or hash mode gives an empty string, while an unset symmetric mode gives null.
	 */
	protected String getSignAlg() {
		if (this.signMode != null) {
			return signMode.getAlgName();
		} else {
			return "";
		}
	}

	protected String getHashAlg() {
		if (this.hashMode != null) {
			return hashMode.getAlgName();
		} else {
			return "";
		}
	}

	protected String getSymAlg() {
		if (this.symMode != null) {
			return symMode.getAlgName();
		} else {
			return null;
		}
	}

	protected boolean isCalcHash() {
		return (clacMode & HAVE_HASH_MASK) != 0;
	}

	protected boolean isCalcSign() {
		return (clacMode & HAVE_SIGN_MASK) != 0;
	}

	protected boolean isCalcSym() {
		return (clacMode & HAVE_SYM_MASK) != 0;
	}

	/**
	 * These are sums of distinct single bits, so they equal ORs: 1, 3, 7 and 8.
	 */
	private final static int	HASH_MODE			= HAVE_HASH_MASK;
	private final static int	SIGN_HASH_MODE		= HAVE_SIGN_MASK + HASH_MODE;
	private final static int	SIGN_HASH_SYM_MODE	= HAVE_SYM_MASK + SIGN_HASH_MODE;
	private final static int	TRANSPORT_MODE		= TRANSPORT_MSAK;

	/**
	 * The presets are shared static instances and the setters mutate them, so call copy() before
	 * changing one.
	 */
	public final static FileCipherMode	HASH_XZMS7										= new FileCipherMode(
																								HASH_MODE)
																								.setHashAlgMode(HashAlgMode.XZMS7);

	public final static FileCipherMode	HASH_SIGN_XZMS7_XZMS7xzms8						= new FileCipherMode(
																								SIGN_HASH_MODE)
																								.setSignAlgMode(
																										SignAlgMode.XZMS7_XZMS8)
																								.setHashAlgMode(
																										HashAlgMode.XZMS7);

	public final static FileCipherMode	
			HASH_SIGN_SYM_XZMS7_XZMS7xms8_XZMS6ebcPADDING	= new FileCipherMode(
																								SIGN_HASH_SYM_MODE)
																								.setHashAlgMode(
																										HashAlgMode.XZMS7)
																								.setSignAlgMode(
																										SignAlgMode.XZMS7_XZMS8)
																								.setSymAlgMode(
																										SymAlgMode.XZMS6_CBC_PADDING);

	public static final FileCipherMode	TRANSPORT_MEM2TRANS									= new FileCipherMode(
																								TRANSPORT_MODE)
																								.setTransAlgMode(
																										TransAlgMode.MEM_TRANS_CBC_PADDING);

	public FileCipherMode setBlockLen(int len){
		blockLen = len ;
		return	this ;
	}
	
	protected int getBlockLen(){
		return blockLen ;
	}
	
	/**
	 * Makes a new instance with the same flags and block length. The algorithm mode objects are
	 * shared by reference, not duplicated.
	 */
	public FileCipherMode copy() {
		return new FileCipherMode(clacMode).setHashAlgMode(hashMode)
				.setSignAlgMode(signMode).setSymAlgMode(symMode).setTransAlgMode(transMode).setBlockLen(blockLen) ;
	}
}
