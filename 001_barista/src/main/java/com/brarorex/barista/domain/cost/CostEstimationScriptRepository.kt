/*
 * Spring Data JPA repository for cost estimation scripts, listing the scripts of one room.
 */
package com.brarorex.barista.domain.cost

import org.springframework.data.domain.Sort
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface CostEstimationScriptRepository : JpaRepository<CostEstimationScript, Long> {

    fun findByRoomId(roomId: Long, sort: Sort): List<CostEstimationScript>
}
