/*
 * Registers an info contributor built from a sorted map holding the application name and the
 * active profiles. The name is empty when spring.application.name is unset.
 */
package br.com.ralronex.monitoring.endpoint;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.boot.actuate.info.MapInfoContributor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class RalronexInfoContributor {

  public static final String PROFILES = "profiles";
  public static final String APPLICATION = "application";

  @Bean
  public MapInfoContributor ralronexMapInfoContributor(Environment environment) {
    Map<String, Object> info = new TreeMap<>();
    info.put(APPLICATION, environment.getProperty("spring.application.name", ""));
    // The profiles are joined with commas, so dev and aws give "dev,aws". With no active profile
    // the value is an empty string.
    info.put(PROFILES, String.join(",", environment.getActiveProfiles()));
    return new MapInfoContributor(info);
  }

}
