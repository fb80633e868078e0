package com.lanvebex.derivedoutput.dointerfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * One converter parameter of a derived output stream or job
 */
public class EnoConverterAttr {
	private final String _attrName;
	private final String _attrValue;

	public EnoConverterAttr(String attrName, String attrValue) {
		_attrName = attrName;
		_attrValue = attrValue;
	}

	public String get_attrName() {
		return _attrName;
	}

	public String get_attrValue() {
		return _attrValue;
	}

	/**
	 * Reads converter parameters written as "name=value;name=value", in that order.
	 * @param converterAttributes may be null or empty
	 */
	public static List<EnoConverterAttr> parse(String converterAttributes) {
		List<EnoConverterAttr> converterAttrs = new ArrayList<EnoConverterAttr>();
		if (converterAttributes != null) {
			for (String param : converterAttributes.split(";")) {
				if (!param.isEmpty()) {
					String[] nameValue = param.split("=", 2);
					converterAttrs.add(new EnoConverterAttr(nameValue[0], nameValue.length > 1 ? nameValue[1] : ""));
				}
			}
		}
		return converterAttrs;
	}
}
