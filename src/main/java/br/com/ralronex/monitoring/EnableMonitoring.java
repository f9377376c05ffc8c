package br.com.ralronex.monitoring;

import br.com.ralronex.monitoring.admin.SpringBootAdminConfiguration;
import br.com.ralronex.monitoring.endpoint.RalronexInfoContributor;
import br.com.ralronex.monitoring.metrics.MetricConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Ative o monitoramento integrado a um serviço.
 * Internamente essa annotation carregará as configurações de métricas, de informações da aplicação
 * e de registro no Spring Boot Admin.
 * Através do endpoint "info/" expoe informações como nome da aplicação e profiles ativos.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({RalronexInfoContributor.class, MetricConfiguration.class, SpringBootAdminConfiguration.class})
public @interface EnableMonitoring {

}
