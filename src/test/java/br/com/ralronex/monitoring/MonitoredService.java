/*
 * Lets tests boot a full Spring Boot context with auto-configuration and monitoring enabled,
 * passing command-line arguments through start; the tests close the returned context themselves.
 */
package br.com.ralronex.monitoring;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A service as the library's users write one, started with SpringApplication.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableMonitoring
public class MonitoredService {

  public static ConfigurableApplicationContext start(String... args) {
    return SpringApplication.run(MonitoredService.class, args);
  }

}
