package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 *
 * <pre>
 * 描述：日志工具
 * </pre>
 */
public class LogUtil {

	/**
	 * Makes the map the current thread's MDC; null clears it.
	 */
	public static void setMDC(Map<String, String> contextMap) {
		if (contextMap == null) {
			MDC.clear();
		} else {
			MDC.setContextMap(contextMap);
		}
	}

}
