/*
 * Runs a Callable on another thread with the MDC values and Spring request attributes that were
 * captured when it was built. Both are cleared in finally once the call ends, whether it returns
 * or throws.
 */
package com.lc.ibps.cloud.feign.hystrix.strategy.concurrency;

import com.lc.ibps.base.core.util.LogUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class WrappedCallable<T> implements Callable<T> {

	private final Callable<T> target;
	private final RequestAttributes requestAttributes;
	private final Map<String, String> contextMap;

	public WrappedCallable(Callable<T> target, RequestAttributes requestAttributes, Map<String, String> contextMap) {
		this.target = target;
		this.requestAttributes = requestAttributes;
		this.contextMap = contextMap;
	}

	@Override
	public T call() throws Exception {
		try {
			LogUtil.setMDC(contextMap);
			// Code inside target that calls RequestContextHolder, such as a Feign request
			// interceptor, sees the captured request instead of null.
			RequestContextHolder.setRequestAttributes(requestAttributes);
			return target.call();
		} finally {
			// Cleared so a reused pool thread does not keep this request's attributes and MDC.
			RequestContextHolder.resetRequestAttributes();
			LogUtil.setMDC(null);
		}
	}

}
