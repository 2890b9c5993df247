/*
 * Reads a named field, private ones included, from a Feign client factory bean by reflection.
 */
package com.lc.ibps.cloud.feign;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 *
 * <pre>
 * 描述：Feign客户端工厂Bean字段读取
 * </pre>
 */
public class FeignClientFactoryBeanAccessor {

	public static Object getFieldValue(Object feignClientFactoryBean, String fieldName) {
		// findField looks in the class and its superclasses.
		Field field = ReflectionUtils.findField(feignClientFactoryBean.getClass(), fieldName);
		ReflectionUtils.makeAccessible(field);
		return ReflectionUtils.getField(field, feignClientFactoryBean);
	}

}
