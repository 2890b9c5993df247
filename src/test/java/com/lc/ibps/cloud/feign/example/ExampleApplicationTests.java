/*
 * Runs the example service on its configured port and checks, end to end, the headers and secrets
 * a Feign call carries, how the interceptor treats an existing header and a missing request, the
 * Hystrix properties written from ServiceConsume, and how the caller's request attributes and MDC
 * reach a pool thread. Tests bind context on the test thread, and unbind() clears it after each
 * one so no test sees another's request or MDC.
 */
package com.lc.ibps.cloud.feign.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.feign.annotation.ServiceConsume;
import com.lc.ibps.cloud.feign.hystrix.FeignHystrixAnnotationProptiesProcessor;
import com.lc.ibps.cloud.feign.hystrix.HystrixCodingPropertySource;
import com.lc.ibps.cloud.feign.hystrix.strategy.concurrency.WrappedCallable;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;

import feign.RequestTemplate;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.FeignClientFactoryBean;
import org.springframework.core.env.Environment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * DEFINED_PORT matches the client's url; the property gives headers() a limit of 7 against its
 * coded 5.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
		properties = "hystrix.command.ExampleClient#headers().execution.isolation.semaphore.maxConcurrentRequests=7")
class ExampleApplicationTests {

	/**
	 * Prefix of a command's execution keys; for "slow" it gives
	 * hystrix.command.ExampleClient#slow().execution.
	 */
	private static final String COMMAND = "hystrix.command.ExampleClient#%s().execution.";

	@Autowired
	private ExampleApplication.ExampleClient exampleClient;
	@Autowired
	private GlobalFeignInterceptor globalFeignInterceptor;
	@Autowired
	private Environment environment;

	@AfterEach
	void unbind() {
		RequestContextHolder.resetRequestAttributes();
		MDC.clear();
	}

	/**
	 * Returns the bound attributes so a test can check that another thread sees that same object.
	 */
	private static ServletRequestAttributes bindRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("X-Authorization-access_token", "token-1");
		request.addHeader("X-Authorization-traceid", "trace-1");
		ServletRequestAttributes attributes = new ServletRequestAttributes(request);
		RequestContextHolder.setRequestAttributes(attributes);
		return attributes;
	}

	@Test
	void feignCallCarriesIncomingHeadersAndSecrects() {
		bindRequest();
		Map<String, String> received = exampleClient.apiInvoke();
		// Keys are checked in lower case, as the echo endpoint returns them; the token and trace
		// id come from the bound request, the two secrets from configuration.
		assertThat(received).containsEntry("x-authorization-access_token", "token-1")
				.containsEntry("x-authorization-traceid", "trace-1")
				.containsEntry("x-authorization-inner", "example-inner-secrect")
				.containsEntry("x-authorization-anonymous", "example-anonymous-secrect");
		// On /headers the test expects the inner secret but not the anonymous one.
		assertThat(exampleClient.headers()).containsKey("x-authorization-inner").doesNotContainKey("x-authorization-anonymous");
	}

	@Test
	void interceptorKeepsHeaderSetInAnotherCaseAndNeedsNoRequest() {
		bindRequest();
		// The lookup in another case still finds only the value set beforehand, so the interceptor
		// leaves an existing header alone.
		RequestTemplate template = new RequestTemplate().uri("/headers").header("x-authorization-traceid", "own");
		globalFeignInterceptor.apply(template);
		assertThat(template.headers().get("X-Authorization-traceid")).containsExactly("own");
		assertThat(template.headers()).containsKey("X-Authorization-access_token");

		// With no request bound, only the inner secret is added.
		RequestContextHolder.resetRequestAttributes();
		RequestTemplate unbound = new RequestTemplate().uri("/headers");
		globalFeignInterceptor.apply(unbound);
		assertThat(unbound.headers()).containsOnlyKeys("X-Authorization-inner");
	}

	@Test
	void serviceConsumeSetsHystrixCommandProperties() {
		// The 1500 ms endpoint finishes inside the coded 3000 ms timeout.
		assertThat(exampleClient.slow()).containsKey("x-authorization-inner");
		assertThat(environment.getProperty(String.format(COMMAND, "slow") + "isolation.thread.timeoutInMilliseconds")).isEqualTo("3000");
		assertThat(environment.getProperty(String.format(COMMAND, "headers") + "isolation.strategy")).isEqualTo("SEMAPHORE");
		// Semaphore isolation comes with the timeout turned off.
		assertThat(environment.getProperty(String.format(COMMAND, "headers") + "timeout.enabled")).isEqualTo("false");
		// The service's own configuration wins over the coded limit of 5.
		assertThat(environment.getProperty(String.format(COMMAND, "headers") + "isolation.semaphore.maxConcurrentRequests")).isEqualTo("7");
	}

	interface CodedClient {
		/**
		 * A timeout of -1 with DEFAULT isolation gives this method no keys at all.
		 */
		@ServiceConsume(timeoutMills = -1)
		void plain();

		@ServiceConsume(isolationStrategy = ServiceConsume.IsolationStrategy.SEMAPHORE, timeoutMills = 50)
		void semaphore();
	}

	@Test
	void serviceConsumeBranches() {
		HystrixCodingPropertySource source = new HystrixCodingPropertySource();
		FeignClientFactoryBean factoryBean = new FeignClientFactoryBean();
		factoryBean.setType(CodedClient.class);
		// The factory bean is built by hand with only its type set, and no bean factory is passed.
		new FeignHystrixAnnotationProptiesProcessor(source).processFeignClientBean(factoryBean, null);
		// DEFAULT and a timeout of zero or less write nothing; SEMAPHORE turns the timeout off,
		// ignores timeoutMills and, with no limit given, writes none.
		assertThat(source.getSource()).containsOnlyKeys("hystrix.command.CodedClient#semaphore().execution.isolation.strategy",
				"hystrix.command.CodedClient#semaphore().execution.timeout.enabled");
	}

	@Test
	void hystrixPoolThreadSeesCallerContext() throws Exception {
		RequestAttributes attributes = bindRequest();
		MDC.put("traceid", "trace-1");
		// A real command runs run() on a Hystrix pool thread, named with the hystrix- prefix.
		String seen = new HystrixCommand<String>(HystrixCommandGroupKey.Factory.asKey("example")) {
			@Override
			protected String run() {
				return Thread.currentThread().getName() + " " + MDC.get("traceid") + " " + (RequestContextHolder.getRequestAttributes() == attributes);
			}
		}.execute();
		assertThat(seen).startsWith("hystrix-").endsWith(" trace-1 true");

		// Called directly on the test thread, the wrapper installs its own MDC map over the one
		// put above.
		String inner = new WrappedCallable<>(() -> MDC.get("traceid"), attributes, Collections.singletonMap("traceid", "trace-2")).call();
		assertThat(inner).isEqualTo("trace-2");
		// Afterwards the thread has no request attributes and no traceid, not the context it had
		// before the call.
		assertThat(RequestContextHolder.getRequestAttributes()).isNull();
		assertThat(MDC.get("traceid")).isNull();
	}

}
