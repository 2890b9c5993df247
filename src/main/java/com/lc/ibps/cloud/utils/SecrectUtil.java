/*
 * Exposes the service's inner and anonymous secrets statically, reading them from the Spring
 * Environment stored when the bean is created.
 */
package com.lc.ibps.cloud.utils;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 *
 * <pre>
 * 描述：服务间调用的密钥，取自服务配置secrect.inner与secrect.anonymous
 * </pre>
 */
public class SecrectUtil implements EnvironmentAware {

	/**
	 * Stays null until Spring calls setEnvironment on the bean.
	 */
	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		SecrectUtil.environment = environment;
	}

	public static String getInnerSecrectValue() {
		return environment.getProperty("secrect.inner");
	}

	public static String getAnonymousSecrectValue() {
		return environment.getProperty("secrect.anonymous");
	}

}
