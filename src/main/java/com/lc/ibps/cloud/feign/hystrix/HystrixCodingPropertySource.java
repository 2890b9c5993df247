/*
 * A map-backed Spring property source holding Hystrix command settings for each Feign method,
 * under keys of the form hystrix.command.<configKey>.<property>. The public setters each write one
 * property through setCommandProperty into the backing map. setEnvironment appends the source at
 * the end of the environment's property sources with addLast, which is the lowest priority. Any
 * property with the same name from another source therefore overrides the coded value. Values are
 * stored as their Java objects (enum, Integer, Boolean), not as strings.
 */
package com.lc.ibps.cloud.feign.hystrix;

import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import feign.Feign;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 *
 * <pre>
 * 描述：Hystrix编码配置属性数据源
 * </pre>
 */
public class HystrixCodingPropertySource extends MapPropertySource implements EnvironmentAware {
    /**
     * Hystrix的属性前缀。
     */
    private static final String HYSTRIX_PREFIX = "hystrix";
    /**
     * Hystrix调用超时时间是否启用。
     */
    private static final String HYSTRIX_COMMAND_TIMEOUT_ENABLE = "execution.timeout.enabled";
    /**
     * Hystrix调用超时时间的设置。
     */
    private static final String HYSTRIX_COMMAND_TIMEOUT_MILLS = "execution.isolation.thread.timeoutInMilliseconds";
    /**
     * Hystrix调用隔离策略。
     */
    private static final String HYSTRIX_COMMAND_ISOLATION_STRATEGY = "execution.isolation.strategy";
    /**
     * Hystrix信号量隔离最大的并发数
     */
    private static final String HYSTRIX_COMMAND_SEMAPHORE_MAXCONCURRENTREQUESTS = "execution.isolation.semaphore.maxConcurrentRequests";
    private Environment environment;

    public HystrixCodingPropertySource() {
        // The empty HashMap becomes the inherited source map that the setters fill.
        // MapPropertySource reads that map on each lookup, so entries added after registration are
        // still seen.
        super("hystrixCodingPropertySource", new HashMap<>());
    }

    /**
     * The enum constant itself is stored as the value.
     */
    public void setCommandIsolationStrategy(Class<?> targetType, Method method, ServiceConsume.IsolationStrategy isolationStrategy) {
        setCommandProperty(targetType, method, HYSTRIX_COMMAND_ISOLATION_STRATEGY, isolationStrategy);
    }

    public void setCommandSemaphoreMaxConcurrentRequests(Class<?> targetType, Method method, int semaphoreMaxRequest) {
        setCommandProperty(targetType, method, HYSTRIX_COMMAND_SEMAPHORE_MAXCONCURRENTREQUESTS, semaphoreMaxRequest);
    }

    public void setCommandTimeoutEnable(Class<?> targetType, Method method, boolean enable) {
        setCommandProperty(targetType, method, HYSTRIX_COMMAND_TIMEOUT_ENABLE, enable);
    }

    public void setCommandTimeoutMills(Class<?> targetType, Method method, int timeoutMills) {
        setCommandProperty(targetType, method, HYSTRIX_COMMAND_TIMEOUT_MILLS, timeoutMills);
    }

    /*
     * (non-Javadoc)
     * @see org.springframework.context.EnvironmentAware#setEnvironment(org.
     * springframework.core.env.Environment)
     */
    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
        // Only a ConfigurableEnvironment exposes its property sources. With any other Environment
        // the map is still filled, but it is never registered, so the environment cannot see it.
        if (this.environment instanceof ConfigurableEnvironment) {
            ((ConfigurableEnvironment) this.environment).getPropertySources().addLast(this);
        }
    }

    protected void setCommandProperty(Class<?> targetType, Method method, String propertyKey, Object value) {
        String key = generateCommandKey(targetType, method, propertyKey);
        // A later call for the same method and property replaces the earlier value.
        source.put(key, value);
    }

    /**
     * 生成指定feign类的接口方法的hystrix属性配置的键名称.<br/>
     * 示例：hystrix.command.IUcAppRemote#reindexApp(String).execution.timeout.enabled =
     * true.
     *
     * @param targetType   声明了注解feign类
     * @param method       feign类中的注解方法
     * @param propertyKey  属性的key，自动拼接"hystrix.command."前缀
     * @return
     */
    private String generateCommandKey(Class<?> targetType, Method method, String propertyKey) {
        // Feign.configKey yields SimpleName#method(ParamTypes). For example, a timeout on
        // IUcAppRemote#reindexApp(String) becomes
        // hystrix.command.IUcAppRemote#reindexApp(String).execution.isolation.thread.timeoutInMilliseconds.
        return "hystrix.command." + Feign.configKey(targetType, method) + "." + propertyKey;
    }

}
