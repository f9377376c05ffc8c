/*
 * Checks that a monitored service exposes its application name and active profiles both in the
 * info endpoint and as tags on the meters it creates. It also checks that both fall back to empty
 * strings when neither is set.
 */
package br.com.ralronex.monitoring;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.context.ConfigurableApplicationContext;

class EnableMonitoringTest {

  @Test
  void infoAndMeterTagsCarryNameAndProfiles() {
    // Two active profiles are expected to appear joined by a comma, exactly as passed in.
    try (var context = MonitoredService.start("--spring.application.name=orders", "--spring.profiles.active=a,b")) {
      assertInfoAndTags(context, "orders", "a,b");
    }
  }

  @Test
  void infoAndMeterTagsAreEmptyWithoutNameOrProfile() {
    try (var context = MonitoredService.start()) {
      assertInfoAndTags(context, "", "");
    }
  }

  /**
   * The info map and a newly created counter's tags must carry the same values, and the registry
   * must be a SimpleMeterRegistry that is also the bean named meterRegistry.
   */
  private void assertInfoAndTags(ConfigurableApplicationContext context, String application, String profiles) {
    assertThat(context.getBean(InfoEndpoint.class).info())
        .containsEntry("application", application).containsEntry("profiles", profiles);

    var registry = context.getBean(MeterRegistry.class);
    assertThat(registry).isInstanceOf(SimpleMeterRegistry.class).isSameAs(context.getBean("meterRegistry"));
    var id = registry.counter("orders.created").getId();
    assertThat(id.getTag("application")).isEqualTo(application);
    assertThat(id.getTag("profiles")).isEqualTo(profiles);
  }

}
