package org.talend.ipaas.rt.flow.container;

/** service to guaranty UE is bootstrap with latest info */
public interface UnifiedEngineAgent {
  /**
   * restore all running execution from socle.
   */
  void restoreOrphanExecutions();
}
