package fr.nortefen.upnp.constants;

import fr.nortefen.util.StringUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps UPnP data type names to int codes and normalizes values to their string form. Invalid
 * values become a default rather than raising.
 */
public class UPnPDataType {

	/* DataTypes */
	/** UPnP 1.1 DataType extended */
	public static final int extended = 0;
	/** UPnP 1.1 DataType ui1 */
	public static final int ui1 = 1;
	/** UPnP 1.1 DataType ui2 */
	public static final int ui2 = 2;
	/** UPnP 1.1 DataType ui4 */
	public static final int ui4 = 3;
	/** UPnP 1.1 DataType i1 */
	public static final int i1 = 4;
	/** UPnP 1.1 DataType i2 */
	public static final int i2 = 5;
	/** UPnP 1.1 DataType i4 */
	public static final int i4 = 6;
	/** UPnP 1.1 DataType int */
	public static final int Int = 7;
	/** UPnP 1.1 DataType r4 */
	public static final int r4 = 8;
	/** UPnP 1.1 DataType r8 */
	public static final int r8 = 9;
	/** UPnP 1.1 DataType number */
	public static final int number = 10;
	/** UPnP 1.1 DataType fixed.14.4 */
	public static final int fixed_14_4 = 11;
	/** UPnP 1.1 DataType float */
	public static final int Float = 12;
	/** UPnP 1.1 DataType char */
	public static final int Char = 13;
	/** UPnP 1.1 DataType string */
	public static final int string = 14;
	/** UPnP 1.1 DataType date */
	public static final int date = 15;
	/** UPnP 1.1 DataType dateTime */
	public static final int dateTime = 16;
	/** UPnP 1.1 DataType dateTime.tz */
	public static final int dateTime_tz = 17;
	/** UPnP 1.1 DataType time */
	public static final int time = 18;
	/** UPnP 1.1 DataType time.tz */
	public static final int time_tz = 19;
	/** UPnP 1.1 DataType Boolean */
	public static final int Boolean = 20;
	/** UPnP 1.1 DataType bin.base64 */
	public static final int bin_base64 = 21;
	/** UPnP 1.1 DataType bin.hex */
	public static final int bin_hex = 22;
	/** UPnP 1.1 DataType uri */
	public static final int uri = 23;
	/** UPnP 1.1 DataType uuid */
	public static final int uuid = 24;

	/** Array of UPnP Data Type Names */
	private static final String[] DataTypeToString = { "extended", "ui1", "ui2", "ui4", "i1", "i2", "i4", "int", "r4",
			"r8", "number", "fixed.14.4", "float", "char", "string", "date", "dateTime", "dateTime.tz", "time",
			"time.tz", "boolean", "bin.base64", "bin.hex", "uri", "uuid" };

	/**
	 * The reverse map relies on DataTypeToString[i] naming the constant whose value is i. A new
	 * type must take the same position in both.
	 */
	private static final Map/* <String,Integer> */_DataTypeToStringAccelerator = new HashMap/* <String,Integer> */();

	static {
		for (int i = 0; i < DataTypeToString.length; i++) {
			_DataTypeToStringAccelerator.put(DataTypeToString[i], new Integer(i));
		}
	}

	public static int getDataType(String typeName) {
		Integer dataType = (Integer) _DataTypeToStringAccelerator.get(typeName);
		// Unknown or null names map to extended, which accepts any value.
		return dataType != null ? dataType.intValue() : extended;
	}

	public static String toString(int dt) {
		// Throws ArrayIndexOutOfBoundsException outside 0 to 24.
		return DataTypeToString[dt];
	}

	/** Returns the default value. */
	public static String defaultValue(int dt) {
		switch (dt) {
		case ui1:
		case ui2:
		case ui4:
		case i1:
		case i2:
		case i4:
		case Int:
		case r4:
		case r8:
		case number:
		case fixed_14_4:
		case Float:
		case Boolean:
			return "0";
		case Char:
			// The NUL character, not an empty string.
			return Character.toString((char) 0);
		case string:
			return "";
		default:
			return "";
		}
	}

	/** Returns true if the type is an integer */
	public static boolean isInteger(int dt) {
		// Char counts as an integer here and as a number in isNumber.
		switch (dt) {
		case ui1:
		case ui2:
		case ui4:
		case i1:
		case i2:
		case i4:
		case Int:
		case Char:
			return true;
		default:
			return false;
		}
	}

	/** Returns true if the type is an extended one. */
	public static boolean isExtendedType(int dt) {
		return dt == extended;
	}

	/** Returns true if the type is a number */
	public static boolean isNumber(int dt) {
		switch (dt) {
		case ui1:
		case ui2:
		case ui4:
		case i1:
		case i2:
		case i4:
		case Char:
		case Int:
		case r4:
		case r8:
		case number:
		case fixed_14_4:
		case Float:
			return true;
		default:
			return false;
		}
	}

	/** Returns true if the type is a boolean */
	public static boolean isBoolean(int datatype) {
		return datatype == Boolean;
	}

	/** 
	 *  Validation of a value regarding the type
	 */
	public static String validate(int dt, String value) {
		// null is treated as "" before conversion.
		if (value == null) {
			value = "";
		} 
		switch (dt) {
		case ui1:
		case ui2:
		case ui4:
		case i1:
		case i2:
		case i4:
		case Int: {
			long iValue = StringUtils.toLong(value);
			// Out-of-range integers become "0", for example ui1 "256" or i1 "-129".
			return isValid(dt, iValue) ? Long.toString(iValue) : defaultValue(Int);
		}
		case Char:
			char cValue = StringUtils.toChar(value);
			return Character.toString(cValue);
		case Float:
		case r4:
		case r8:
		case number:
		case fixed_14_4: {
			double fValue = StringUtils.toDouble(value);
			// r4 values beyond Float.MAX_VALUE become "0". NaN and infinities are kept.
			return isValid(dt, fValue) ? toString(dt, fValue) : defaultValue(Float);
		}
		case extended:
		case string: {
			return value;
		}
		case Boolean:
			return boolToString(StringUtils.toBoolean(value));

		default:
			return value;
		}
	}

	/* Why not using xsd string type rather than 0 and 1? */
	public static String boolToString(boolean bool) {
		// Boolean values are always written as "1" or "0".
		return (bool) ? "1" : "0";
	}

	/* ... for longs */
	public static boolean isValid(int dt, long lValue) {
		switch (dt) {
		case ui1:
			return lValue >= 0 && lValue < 256;
		case ui2:
			return lValue >= 0 && lValue < 65536L;
		case ui4:
			// The upper bound is exclusive, so 4294967295 is the largest ui4.
			return lValue >= 0 && lValue < 4294967296L;
		case i1:
			return lValue >= Byte.MIN_VALUE && lValue <= Byte.MAX_VALUE;
		case i2:
			return lValue >= Short.MIN_VALUE && lValue <= Short.MAX_VALUE;
		case i4:
			return lValue >= Integer.MIN_VALUE && lValue <= Integer.MAX_VALUE;
		case Int:
			return true;// always valid because long
		default:
			return false;
		}
	}

	/* ... for doubles */
	public static boolean isValid(int dt, double fValue) {
		if (!isExtendedType(dt)) {
			// The range checks below use >= and <=, which are false for NaN. Non-integer number
			// types therefore accept NaN and infinities here first. Integer types never pass this
			// double check.
			if ((Double.isInfinite(fValue) || Double.isNaN(fValue)) && isNumber(dt) && !isInteger(dt)) {
				return true;
			}
			switch (dt) {
			case r4:
				return fValue >= -java.lang.Float.MAX_VALUE && fValue <= java.lang.Float.MAX_VALUE;
			case r8:
			case number:
			case fixed_14_4:
				return fValue >= -Double.MAX_VALUE && fValue <= Double.MAX_VALUE;
			case Float:
				return true;
			default:
				return false;
			}
		}
		return true;
	}

	public static String toString(int dt, boolean value) {
		if (dt == Boolean || dt == string || dt == extended) {
			return boolToString(value);
		}
		// For example, true on a ui1 variable gives "0".
		return defaultValue(dt);
	}

	public static String toString(int dt, double fValue) {
			if (isExtendedType(dt)) {
				return Double.toString(fValue);
			} else if (isValid(dt, fValue)) {
				switch (dt) {
				case r4:
					// Narrowed to float first, so r4 keeps only single precision.
					return java.lang.Float.toString((float)fValue);
				case Float:
				case r8:
				case number:
					return Double.toString(fValue);
				case fixed_14_4:
					return Double.toString(fValue);
				}
			} 
			return defaultValue(dt);
	}

	public static String toString(int dt, long lValue) {
		if (isExtendedType(dt) || isValid(dt, lValue)) {
			return Long.toString(lValue);
		} else {
			return defaultValue(dt);
		}
	}

	public static String validate(int dt, URI uriValue) {
		// Types other than uri, string and extended get their default, for example "0" for ui1. A
		// null URI throws for the accepted types.
		if (dt == uri || dt == string || isExtendedType(dt)) {
			return uriValue.toString();
		}
		return defaultValue(dt);
	}

	public static String validate(int dt, char cValue) {
		if (dt == Char || dt == string || isExtendedType(dt)) {
			return Character.toString(cValue);
		}
		return defaultValue(dt);
	}

	public static void main(String args[]) {
		String str = validate(Float, "2.1");
		System.out.println("Validate = " + str);
	}
}
