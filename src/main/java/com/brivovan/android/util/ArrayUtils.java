package com.brivovan.android.util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ArrayUtils {

	/**
	 * Joins the items in list order with the separator between them, for example ["a","b"] with
	 * "&" gives "a&b".
	 */
	public static String implode(ArrayList<String> array, String separator) {
		return StringUtils.join(array, separator);
	}
}
