/*
 * Callback given one Feign client's factory bean and the bean factory before that client is built.
 */
package com.lc.ibps.cloud.feign;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 *
 * <pre>
 * 描述：Feign客户端工厂Bean处理器
 * </pre>
 */
public interface FeignClientBeanProcessor {

	void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory);

}
