/*
 * Holds metrics client settings: enablement, host, port, push period in milliseconds and an allow
 * list, exposed through getters only.
 */
package org.talend.ipaas.engine.observability.property;

import java.util.Collections;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
public final class MetricsClientConfiguration implements MetricsClientConfigurationDefinition {

  @NonNull private boolean enabled;
  private String omcHost;
  private int omcPort;
  private int pushFrequencyMs;
  /**
   * This empty default applies only with the single-argument constructor; the all-arguments
   * constructor overwrites it.
   */
  private Set<String> allowList = Collections.emptySet();

  public String getAllowListAsString() {
      return String.join(",", allowList);
  }

  public MetricsClientConfiguration(@NonNull boolean enabled) {
    this.enabled = enabled;
  }

}
