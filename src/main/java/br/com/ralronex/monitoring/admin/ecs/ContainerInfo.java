package br.com.ralronex.monitoring.admin.ecs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ContainerInfo {

  /**
   * The ports of the ECS container metadata (v4) answer, under the capitalised key "Ports".
   */
  @JsonProperty("Ports")
  private List<ContainerPort> ports;

}
