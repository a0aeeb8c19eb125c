/*
 * Embeddable pair of color and grayscale page counts, both defaulting to zero, stored in
 * page_metadata_ columns.
 */
package com.brarorex.barista.domain.jobfile

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
data class PageMetadata(
  @Column(name = "page_metadata_color_pages")
  var colorPages: Int = 0,

  @Column(name = "page_metadata_grayscale_pages")
  var grayscalePages: Int = 0
)
