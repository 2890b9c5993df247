/*
 * Sets up Feign calls that carry request headers and service secrets, Hystrix command settings
 * taken from method annotations, and Hystrix pool threads that see the caller's context. The bean
 * methods supply the interceptor, the secret reader, the coded property source and the processor
 * that fills it. A static post-processor hands every Feign client factory bean to each
 * FeignClientBeanProcessor, so annotation-derived properties are written before the clients are
 * built.
 */
package com.lc.ibps.cloud.feign;

import com.lc.ibps.cloud.feign.hystrix.FeignHystrixAnnotationProptiesProcessor;
import com.lc.ibps.cloud.feign.hystrix.HystrixCodingPropertySource;
import com.lc.ibps.cloud.feign.hystrix.strategy.concurrency.WrappedHystrixConcurrencyStrategy;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;
import com.lc.ibps.cloud.utils.SecrectUtil;
import com.netflix.hystrix.strategy.HystrixPlugins;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 *
 * <pre>
 * 描述：Feign与Hystrix的自动配置：请求头传递、方法级Hystrix配置、线程池上下文传递
 * </pre>
 */
@Configuration(proxyBeanMethods = false)
public class FeignHystrixAutoConfiguration {

	/**
	 * FeignClientsRegistrar keeps each client's factory bean on its bean definition under this attribute.
	 */
	private static final String FEIGN_CLIENT_FACTORY_BEAN_ATTRIBUTE = "feignClientsRegistrarFactoryBean";

	public FeignHystrixAutoConfiguration() {
		// HystrixPlugins takes one registration per JVM.
		HystrixPlugins.getInstance().registerConcurrencyStrategy(new WrappedHystrixConcurrencyStrategy());
	}

	@Bean
	public GlobalFeignInterceptor globalFeignInterceptor() {
		return new GlobalFeignInterceptor();
	}

	@Bean
	public SecrectUtil secrectUtil() {
		return new SecrectUtil();
	}

	@Bean
	public HystrixCodingPropertySource hystrixCodingPropertySource() {
		return new HystrixCodingPropertySource();
	}

	@Bean
	public FeignHystrixAnnotationProptiesProcessor feignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
		return new FeignHystrixAnnotationProptiesProcessor(hystrixCodingPropertySource);
	}

	/**
	 * Hands each Feign client's factory bean to every FeignClientBeanProcessor before any client is built.
	 */
	@Bean
	public static BeanFactoryPostProcessor feignClientBeanProcessorInvoker() {
		// The method is static so Spring can build this post-processor without first creating the
		// configuration class.
		return beanFactory -> {
			for (String beanName : beanFactory.getBeanDefinitionNames()) {
				// Only definitions registered for Feign clients carry this attribute; for every
				// other bean it is null and the bean is skipped.
				Object feignClientFactoryBean = beanFactory.getBeanDefinition(beanName).getAttribute(FEIGN_CLIENT_FACTORY_BEAN_ATTRIBUTE);
				if (feignClientFactoryBean != null) {
					// getBeansOfType creates the processor beans here, during post-processing, so
					// they run before any client bean is instantiated.
					beanFactory.getBeansOfType(FeignClientBeanProcessor.class).values()
							.forEach(processor -> processor.processFeignClientBean(feignClientFactoryBean, beanFactory));
				}
			}
		};
	}

}
