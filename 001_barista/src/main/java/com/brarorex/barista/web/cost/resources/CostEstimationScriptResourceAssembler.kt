/*
 * Turns a CostEstimationScript into its full resource, building links from
 * CostEstimationScriptController's request mapping.
 */
package com.brarorex.barista.web.cost.resources

import com.brarorex.barista.domain.cost.CostEstimationScript
import com.brarorex.barista.web.cost.CostEstimationScriptController
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport
import org.springframework.stereotype.Component

@Component
class CostEstimationScriptResourceAssembler : RepresentationModelAssemblerSupport<CostEstimationScript, CostEstimationScriptResource>(
  CostEstimationScriptController::class.java,
  CostEstimationScriptResource::class.java
) {

  /**
   * createModelWithId calls instantiateModel, then adds a self link made from the controller's
   * mapping with the entity id appended.
   */
  override fun toModel(entity: CostEstimationScript): CostEstimationScriptResource = createModelWithId(entity.id, entity)

  override fun instantiateModel(entity: CostEstimationScript): CostEstimationScriptResource = CostEstimationScriptResource(entity)
}
