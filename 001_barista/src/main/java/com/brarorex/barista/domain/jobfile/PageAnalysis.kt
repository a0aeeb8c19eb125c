/*
 * Embeddable page-analysis result: a status plus color and grayscale page counts, which default to
 * zero, mapped onto columns of the owning entity's table.
 */
package com.brarorex.barista.domain.jobfile

import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

@Embeddable
data class PageAnalysis(
  @Enumerated(EnumType.STRING)
  @Column(name = "page_analysis_status")
  var status: Status,

  @Column(name = "page_analysis_color_pages")
  var colorPages: Int = 0,

  @Column(name = "page_analysis_grayscale_pages")
  var grayscalePages: Int = 0
) {

  /**
   * Stored by constant name, so renaming a constant would leave existing rows unreadable.
   */
  enum class Status {
    NOT_SUPPORTED,
    ERROR,
    SUCCESS
  }
}
