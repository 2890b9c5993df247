package com.lc.ibps.cloud.feign.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * <pre>
 * 描述：Feign客户端方法的Hystrix Command配置
 * </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceConsume {

	IsolationStrategy isolationStrategy() default IsolationStrategy.DEFAULT;

	int timeoutMills() default 0;

	int semaphoreMaxConcurrentRequests() default 0;

	/**
	 * THREAD and SEMAPHORE are written as Hystrix's own strategy names; DEFAULT writes nothing.
	 */
	enum IsolationStrategy {
		DEFAULT, THREAD, SEMAPHORE
	}

}
