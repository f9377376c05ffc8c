/*
 * Once the application environment is prepared, this class looks up the ECS container metadata
 * variable. When it is set, it asks two metadata endpoints for the host's private IP and for the
 * host port the container is mapped to. It then adds these as properties, together with the Spring
 * Boot Admin client service base URL. One RestTemplate is shared by both requests. HTTP status
 * errors and any other exceptions are logged and swallowed, so startup goes on without the
 * properties.
 */
package br.com.ralronex.monitoring.admin;

import br.com.ralronex.monitoring.admin.ecs.ContainerInfo;
import br.com.ralronex.monitoring.admin.ecs.ContainerPort;

import java.time.Duration;
import java.util.Objects;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Configuration
public class SpringBootAdminConfiguration implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

  /**
   * This is the default for the ec2.metadata.uri property. The request expects the private IPv4
   * address back as a plain-text body.
   */
  public static final String EC2_METADATA_IPV4_URI = "http://169.254.169.254/latest/meta-data/local-ipv4";
  public static final String ECS_CONTAINER_METADATA_URI = "ECS_CONTAINER_METADATA_URI_V4";
  public static final int PORTA_PADRAO = 8080;
  private final RestTemplate restTemplate;

  /**
   * The 5-second connect timeout bounds the wait when a metadata endpoint cannot be reached.
   */
  public SpringBootAdminConfiguration() {
    restTemplate = new RestTemplateBuilder()
        .setConnectTimeout(Duration.ofSeconds(5L))
        .build();
  }

  @Override
  public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
    // The status-code exception is caught before the generic one, so its status and response body
    // are logged.
    try {
      discoverECSMetadataForSpringBootAdmin(event);
    } catch (HttpStatusCodeException ex) {
      log.error("Erro ao fazer requisição para os metadados do container: \n  Status Code: {}\n  Response body: {}",
          ex.getRawStatusCode(), ex.getResponseBodyAsString(), ex);
    } catch (Exception ex) {
      log.error("Erro ao buscar informação do ECS: {}", ex.getMessage(), ex);
    }
  }

  /**
   * Obtém o IP privado e a porta do container no ECS e registra a URL base do serviço
   * para o Spring Boot Admin.
   * @param event evento
   */
  private void discoverECSMetadataForSpringBootAdmin(ApplicationEnvironmentPreparedEvent event) {
    String ecsContainerMetadataUri = event.getEnvironment().getProperty(ECS_CONTAINER_METADATA_URI);
    // The second argument is used only when the ec2.metadata.uri property is absent.
    var ec2MetadataIPV4Uri = event.getEnvironment().getProperty("ec2.metadata.uri", EC2_METADATA_IPV4_URI);

    log.info("Extracting ECS metadata from URI: {}", ecsContainerMetadataUri);
    // A blank or absent variable skips both HTTP requests, and no property is added.
    if (StringUtils.isNotBlank(ecsContainerMetadataUri)) {
      // The IP is fetched before the port, so an exception here means the port request is never
      // made.
      var privateIpAddress = getHostPrivateIpAddress(ec2MetadataIPV4Uri);
      var port = getContainerHostPort(ecsContainerMetadataUri);
      log.info("Detected private IP address: {}", privateIpAddress);
      log.info("Detected container port: {}", port);

      if (StringUtils.isNotBlank(privateIpAddress) && Objects.nonNull(port)) {
        Properties properties = new Properties();
        var servicePrivateBaseUrl = String.format("http://%s:%d", privateIpAddress, port);
        log.info("Configuring service base url: {}", servicePrivateBaseUrl);

        properties.put("oxy.ecs.ip", privateIpAddress);
        properties.put("oxy.ecs.port", port);
        properties.put("spring.boot.admin.client.instance.service-base-url", servicePrivateBaseUrl);

        var propertySource = new PropertiesPropertySource("oxy-spring-boot-admin", properties);
        // addLast gives this source the lowest precedence, so any existing source defining the
        // same keys wins.
        event.getEnvironment().getPropertySources().addLast(propertySource);
      }
    }
  }

  private String getHostPrivateIpAddress(String ec2MetadataUri) {
    return restTemplate.getForObject(ec2MetadataUri, String.class);
  }

  /**
   * Returns null when the response is not 2xx, when the body is missing, or when the port list is
   * null or empty. It also returns null when there are several ports and none maps container port
   * 8080. A single port is returned whatever its container port. For the mappings 80→32768 and
   * 8080→32769, it returns 32769.
   */
  private Integer getContainerHostPort(String ecsContainerMetadataUri) {
    var request = RequestEntity.get(ecsContainerMetadataUri).accept(MediaType.APPLICATION_JSON).build();
    ResponseEntity<ContainerInfo> response = restTemplate.exchange(request, ContainerInfo.class);
    log.info("Response for ECS Metadata: {} {}", response.getStatusCodeValue(), response.getBody());

    if (response.getStatusCode().is2xxSuccessful() && Objects.nonNull(response.getBody())) {

      ContainerInfo containerInfo = response.getBody();
      if (Objects.nonNull(containerInfo.getPorts()) && !containerInfo.getPorts().isEmpty()) {
        if (containerInfo.getPorts().size() == 1) {
          return containerInfo.getPorts().get(0).getHostPort();
        }
        // Com várias portas, usa a porta do host mapeada para a porta padrão do container
        for (ContainerPort port : containerInfo.getPorts()) {
          if (PORTA_PADRAO == port.getContainerPort()) {
            return port.getHostPort();
          }
        }
      }
    }
    return null;
  }

}
