/*
 * Boots a service whose Feign client calls back into its own endpoints, each echoing the headers
 * it received, so tests can see what a Feign call carried.
 */
package com.lc.ibps.cloud.feign.example;

import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example service: its Feign client calls this service's own endpoints, which answer with the
 * headers they received.
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {

	/**
	 * Uses the service's own port, so each client call lands on this application.
	 */
	@FeignClient(name = "example", url = "http://localhost:${server.port}")
	public interface ExampleClient {

		/**
		 * The 3000 ms timeout leaves room for the 1500 ms sleep at /slow.
		 */
		@ServiceConsume(timeoutMills = 3000)
		@GetMapping("/slow")
		Map<String, String> slow();

		/**
		 * Semaphore isolation with a coded limit of five concurrent requests.
		 */
		@ServiceConsume(isolationStrategy = ServiceConsume.IsolationStrategy.SEMAPHORE, semaphoreMaxConcurrentRequests = 5)
		@GetMapping("/headers")
		Map<String, String> headers();

		/**
		 * No ServiceConsume here, so no coded Hystrix properties are written for this method.
		 */
		@GetMapping("/log/apiInvoke")
		Map<String, String> apiInvoke();
	}

	@Autowired
	private ExampleClient exampleClient;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * Serves both paths, so headers() and apiInvoke() differ only in the path the interceptor
	 * sees.
	 */
	@GetMapping({"/headers", "/log/apiInvoke"})
	public Map<String, String> headers(@RequestHeader Map<String, String> headers) {
		return headers;
	}

	@GetMapping("/slow")
	public Map<String, String> slow(@RequestHeader Map<String, String> headers) throws InterruptedException {
		Thread.sleep(1500);
		return headers;
	}

	/**
	 * Calls through the client, on a Hystrix pool thread, and shows what that call carried.
	 */
	@GetMapping("/call")
	public Map<String, String> call() {
		return exampleClient.apiInvoke();
	}

}
