package com.lc.ibps.cloud.feign.hystrix.strategy.concurrency;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import java.util.concurrent.Callable;

import org.slf4j.MDC;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Hands each Hystrix pool task the submitting thread's request attributes and MDC through
 * {@link WrappedCallable}.
 */
public class WrappedHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {

	@Override
	public <T> Callable<T> wrapCallable(Callable<T> callable) {
		return new WrappedCallable<>(callable, RequestContextHolder.getRequestAttributes(), MDC.getCopyOfContextMap());
	}

}
