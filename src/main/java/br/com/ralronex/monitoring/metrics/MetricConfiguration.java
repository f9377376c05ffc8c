/*
 * Defines a SimpleMeterRegistry bean and a customizer that adds common tags to a registry: the
 * active profiles and the application name.
 */
package br.com.ralronex.monitoring.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class MetricConfiguration {

  public static final String PROFILES = "profiles";
  public static final String APPLICATION = "application";

  @Bean
  public MeterRegistry meterRegistry(){
    return new SimpleMeterRegistry();
  }

  @Bean
  public MeterRegistryCustomizer<MeterRegistry> metricsCommonTags(Environment environment) {
    // The environment is read each time the customizer runs, not when the bean is created. With no
    // active profiles the profiles tag is an empty string, and the name tag falls back to an empty
    // string as well.
    return registry -> {
      var profiles = Stream.of(environment.getActiveProfiles()).collect(Collectors.joining(","));
      var name = environment.getProperty("spring.application.name", "");
      registry.config().commonTags(PROFILES, profiles, APPLICATION, name);
    };
  }

}
