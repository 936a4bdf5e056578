/*
 * Holds one string per name attribute in public fields and maps the integer type constants to
 * those fields. Callers can loop from TYPE_BEGIN to TYPE_END, calling getName for each type and
 * getNameMaxLength to find the limit for its value.
 */
package com.brineza.jseapi.base.data.x509;

import com.brineza.jseapi.JseException;

public class X509Name {
	public String _C;
	public String _ST;
	public String _L;
	public String _O;
	public String _OU;
	public String _CN;
	public String _MAIL;
	public String _PMAIL;
	public String _T;
	public String _D;
	public String _G;
	public String _I;
	public String _NAME;
	public String _S;
	public String _QUAL;
	public String _STN;
	public String _PW;
	public String _ADD;

	public static final int		C					= 1;
	public static final int		ST					= 2;
	public static final int		L					= 3;
	public static final int		O					= 4;
	public static final int		OU					= 5;
	public static final int		CN					= 6;
	public static final int		MAIL				= 7;
	public static final int		PMAIL				= 8;
	public static final int		T					= 9;
	public static final int		D					= 10;
	public static final int		G					= 11;
	public static final int		I					= 12;
	public static final int		NAME				= 13;
	public static final int		S					= 14;
	public static final int		QUAL				= 15;
	public static final int		STN				= 16;
	public static final int		PW					= 17;
	public static final int		ADD					= 18;

	/**
	 * These are the lowest and highest constants, 1 and 18, so a loop over that range covers every
	 * attribute.
	 */
	public static final int		TYPE_BEGIN			= C;
	public static final int		TYPE_END			= ADD;
	/**
	 * Returns the field for the given constant, which is null if it was never set. Any value
	 * outside 1 to 18 throws JseException.
	 */
	public String getName(int type) throws JseException {
		switch (type) {
		case C:
			return _C;
		case ST:
			return _ST;
		case L:
			return _L;
		case O:
			return _O;
		case OU:
			return _OU;
		case CN:
			return _CN;
		case MAIL:
			return _MAIL;
		case PMAIL:
			return _PMAIL;
		case T:
			return _T;
		case D:
			return _D;
		case G:
			return _G;
		case I:
			return _I;
		case NAME:
			return _NAME;
		case S:
			return _S;
		case ADD:
			return _ADD;
		case PW:
			return _PW;
		case STN:
			return _STN;
		case QUAL:
			return _QUAL;
		default:
			throw new JseException("not supportt this type");

		}
	}

	/**
	 * G is limited to 46 and every other type to 64, including values outside the known range, so
	 * no value reaches the declared exception.
	 */
	public int getNameMaxLength(int X509ItemType) throws JseException {
		switch (X509ItemType) {
		case G:
			return 46;
		default:
			return 64;
		}
	}
}
