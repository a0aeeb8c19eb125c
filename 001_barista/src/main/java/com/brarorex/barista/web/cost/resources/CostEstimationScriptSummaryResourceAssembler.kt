/*
 * Builds the summary resource for a CostEstimationScript. Its self link is formed from
 * CostEstimationScriptController and the entity id, so a summary points to the same address as the
 * full resource.
 */
package com.brarorex.barista.web.cost.resources

import com.brarorex.barista.domain.cost.CostEstimationScript
import com.brarorex.barista.web.cost.CostEstimationScriptController
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport
import org.springframework.stereotype.Component

@Component
class CostEstimationScriptSummaryResourceAssembler : RepresentationModelAssemblerSupport<CostEstimationScript, CostEstimationScriptSummaryResource>(
  CostEstimationScriptController::class.java,
  CostEstimationScriptSummaryResource::class.java
) {

  override fun toModel(entity: CostEstimationScript): CostEstimationScriptSummaryResource = createModelWithId(entity.id, entity)

  /**
   * createModelWithId calls this before the link is attached, and the summary constructor drops
   * the script content.
   */
  override fun instantiateModel(entity: CostEstimationScript): CostEstimationScriptSummaryResource = CostEstimationScriptSummaryResource(entity)
}
