/*
 * Port mapping bound from the ECS metadata JSON, pairing a container port with its host port and
 * protocol.
 */
package br.com.ralronex.monitoring.admin.ecs;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ContainerPort {

  @JsonProperty("ContainerPort")
  private int containerPort;
  @JsonProperty("Protocol")
  private String protocol;
  @JsonProperty("HostPort")
  private int hostPort;

}
