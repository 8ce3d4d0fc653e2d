/*
 * Converts Chinese text between simplified and traditional script by passing it unchanged to
 * opencc4j's ZhConverterUtil, keeping no state.
 */
package com.velterix.lib;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/**
 * 简繁转换: hands the text on to opencc4j.
 */
public class GBK2BIG5 {

	// 简体 -> 繁体
	public static String toTraditional(String str) {
		return ZhConverterUtil.toTraditional(str);
	}

	// 繁体 -> 简体
	public static String toSimplified(String str) {
		return ZhConverterUtil.toSimple(str);
	}
}
