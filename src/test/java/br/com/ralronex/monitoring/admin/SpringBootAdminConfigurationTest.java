/*
 * Each test runs a fresh metadata server on a random local port, points the service at it through
 * command-line properties, and inspects the environment the service ends up with. The server
 * counts every request and returns a fixed private IP for the EC2 path. For any other path it
 * returns a container answer whose Ports array and status code the test sets beforehand. The tests
 * pin down how the discovered address becomes the Spring Boot Admin service base URL, and when
 * discovery is skipped or yields nothing.
 */
package br.com.ralronex.monitoring.admin;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.monitoring.MonitoredService;
import com.sun.net.httpserver.HttpServer;
import de.codecentric.boot.admin.client.registration.ApplicationFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a service against a local HTTP server that answers as the EC2 and ECS metadata endpoints.
 */
@ExtendWith(OutputCaptureExtension.class)
class SpringBootAdminConfigurationTest {

  private static final String BASE_URL = "spring.boot.admin.client.instance.service-base-url";
  /**
   * Counted so a test can prove that no metadata call was made.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private HttpServer metadata;
  private String metadataUrl;
  /**
   * Status and Ports JSON for the container answer, which the handler reads on each request, so
   * tests set them before starting the service.
   */
  private int status = 200;
  private String ports;

  @BeforeEach
  void startMetadata() throws Exception {
    // Port 0 lets the OS pick a free port, which is read back below to build metadataUrl.
    metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    metadata.createContext("/", exchange -> {
      requests.incrementAndGet();
      var ip = exchange.getRequestURI().getPath().equals("/latest/meta-data/local-ipv4");
      var body = (ip ? "10.0.3.7" : "{\"Ports\":[" + ports + "]}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", ip ? "text/plain" : "application/json");
      // The IP path always answers 200, and only the container answer uses the status chosen by
      // the test.
      exchange.sendResponseHeaders(ip ? 200 : status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    metadata.start();
    metadataUrl = "http://127.0.0.1:" + metadata.getAddress().getPort();
  }

  @AfterEach
  void stopMetadata() {
    metadata.stop(0);
  }

  private ConfigurableApplicationContext start(String ecsUri, String... args) {
    List<String> all = new ArrayList<>(List.of(args));
    // The EC2 address always points at the local server, while the ECS variable is added only when
    // given, so null leaves it unset.
    all.add("--ec2.metadata.uri=" + metadataUrl + "/latest/meta-data/local-ipv4");
    if (ecsUri != null) {
      all.add("--ECS_CONTAINER_METADATA_URI_V4=" + ecsUri);
    }
    return MonitoredService.start(all.toArray(String[]::new));
  }

  /**
   * The context is closed before returning, so each call is a separate startup that reads the
   * current ports and status.
   */
  private String discoveredBaseUrl(String... args) {
    try (var context = start(metadataUrl + "/v4/container", args)) {
      return context.getEnvironment().getProperty(BASE_URL);
    }
  }

  private static String port(int container, int host) {
    return String.format("{\"ContainerPort\":%d,\"Protocol\":\"tcp\",\"HostPort\":%d}", container, host);
  }

  @Test
  void registersWithDiscoveredAddress() {
    ports = port(9000, 18080);
    // The admin server URL points at port 1 and auto-registration is off, so the registration data
    // can be checked without registering anywhere.
    try (var context = start(metadataUrl + "/v4/container", "--spring.boot.admin.client.url=http://127.0.0.1:1",
        "--spring.boot.admin.client.auto-registration=false")) {
      var environment = context.getEnvironment();
      assertThat(environment.getProperty("oxy.ecs.ip")).isEqualTo("10.0.3.7");
      assertThat(environment.getProperty("oxy.ecs.port")).isEqualTo("18080");
      assertThat(environment.getProperty(BASE_URL)).isEqualTo("http://10.0.3.7:18080");
      assertThat(context.getBean(ApplicationFactory.class).createApplication().getServiceUrl())
          .startsWith("http://10.0.3.7:18080");
    }
  }

  @Test
  void severalMappingsTakeTheHostPortOfContainerPort8080() {
    // Container port 9090 comes first here, so the pick goes by container port, not by position in
    // the list.
    ports = port(9090, 19090) + "," + port(8080, 18080);
    assertThat(discoveredBaseUrl()).isEqualTo("http://10.0.3.7:18080");
    ports = port(9090, 19090) + "," + port(9091, 19091);
    assertThat(discoveredBaseUrl()).isNull();
  }

  @Test
  void configuredServiceBaseUrlWins() {
    ports = port(8080, 18080);
    assertThat(discoveredBaseUrl("--" + BASE_URL + "=http://configured:8080")).isEqualTo("http://configured:8080");
  }

  @Test
  void failedAnswerIsLoggedAndSetsNothing(CapturedOutput output) {
    status = 500;
    assertThat(discoveredBaseUrl()).isNull();
    assertThat(output).contains("Status Code: 500");
  }

  @Test
  void noRequestWithoutTheVariable() {
    // Both an absent and a blank ECS variable must skip discovery entirely, including the EC2
    // address lookup.
    start(null).close();
    start(" ").close();
    assertThat(requests).hasValue(0);
  }

}
