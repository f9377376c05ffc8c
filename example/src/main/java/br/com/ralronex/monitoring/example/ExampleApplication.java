/*
 * Boots a Spring Boot application with the EnableMonitoring annotation added, so the library's
 * monitoring setup applies to it.
 */
package br.com.ralronex.monitoring.example;

import br.com.ralronex.monitoring.EnableMonitoring;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableMonitoring
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

}
