/*
 * Reads the ServiceConsume annotation on each public method of a Feign client interface and turns
 * it into per-method Hystrix command properties. These are written into the shared
 * HystrixCodingPropertySource. processFeignClientBean takes the interface class from the factory
 * bean's "type" field, then runs readCommandProperties for every method that getMethods returns.
 */
package com.lc.ibps.cloud.feign.hystrix;

import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import java.lang.reflect.Method;
import java.util.stream.Stream;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 *
 * <pre>
 * 描述：Feign属性Hystrix注解处理器
 * </pre>
 */
public class FeignHystrixAnnotationProptiesProcessor implements FeignClientBeanProcessor {

	private HystrixCodingPropertySource hystrixCodingPropertySource;

	public FeignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
		this.hystrixCodingPropertySource = hystrixCodingPropertySource;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lc.ibps.cloud.feign.FeignClientBeanProcessor#
	 * processFeignClientBean(java.lang.Object,
	 * org.springframework.beans.factory.config.ConfigurableListableBeanFactory)
	 */
	@Override
	public void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
		if (feignClientFactoryBean == null) {
			return;
		}
		// The interface class is read reflectively from the factory bean, since the factory bean
		// is only handled as a plain Object here.
		Class<?> targetType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");
		// On an interface, getMethods also returns public methods inherited from superinterfaces,
		// so annotated inherited methods get properties too.
		Stream.of(targetType.getMethods()).forEach(m -> readCommandProperties(targetType, m));
	}

	/**
	 * 读取ServiceConsume并设置Hystrix Command配置项
	 *
	 * @param targetType
	 * @param method
	 */
	private void readCommandProperties(Class<?> targetType, Method method) {
		ServiceConsume serviceConsume = method.getAnnotation(ServiceConsume.class);
		if (serviceConsume == null) {
			return;
		}
		ServiceConsume.IsolationStrategy isolationStrategy = serviceConsume.isolationStrategy();
		// DEFAULT writes no strategy key, leaving the value to whatever other property source or
		// default supplies it.
		if (!isolationStrategy.equals(ServiceConsume.IsolationStrategy.DEFAULT)) {
			hystrixCodingPropertySource.setCommandIsolationStrategy(targetType, method, isolationStrategy);
		}
		int timeoutMills = serviceConsume.timeoutMills();
		// Semaphore isolation turns the timeout off. Forcing timeoutMills to -1 makes the check
		// below skip it, so with SEMAPHORE and 5000 only enabled=false is written.
		if (isolationStrategy.equals(ServiceConsume.IsolationStrategy.SEMAPHORE)) {
			timeoutMills = -1;
			hystrixCodingPropertySource.setCommandTimeoutEnable(targetType, method, false);
			int semaphoreMaxConcurrentRequests = serviceConsume.semaphoreMaxConcurrentRequests();
			// A zero or negative limit writes nothing.
			if (semaphoreMaxConcurrentRequests > 0) {
				hystrixCodingPropertySource.setCommandSemaphoreMaxConcurrentRequests(targetType, method, semaphoreMaxConcurrentRequests);
			}
		}
		// Non-positive timeouts are not written.
		if (timeoutMills > 0) {
			hystrixCodingPropertySource.setCommandTimeoutMills(targetType, method, timeoutMills);
		}
	}

}
