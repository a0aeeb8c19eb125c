/*
 * Collects analytics records for the products of every room and posts them in one request. Rooms
 * come from RoomRepository, each room's products are mapped through productData, and the whole
 * list is sent as the request body.
 */
package com.brarorex.barista.analytics

import com.brarorex.barista.domain.product.ProductRepository
import com.brarorex.barista.domain.room.RoomRepository
import java.time.Duration
import mu.KotlinLogging
import org.springframework.boot.restclient.RestTemplateBuilder
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Service

@Service
class ProductsDataUploader(
  restTemplateBuilder: RestTemplateBuilder,
  private val roomRepository: RoomRepository,
  private val productRepository: ProductRepository,
) {

  private val log = KotlinLogging.logger {}

  /**
   * All requests go to paths under URL, with a 60-second read timeout.
   */
  private val restTemplate = restTemplateBuilder.rootUri(URL)
    .readTimeout(Duration.ofMillis(60 * 1000))
    .build()

  fun upload(organizationId: String) {
    val products: List<ProductData> = roomRepository.find().flatMap { room ->
      productRepository.findByRoom(room.id).map { productData(organizationId, room, it) }
    }
    if (products.isEmpty()) {
      log.info("No products available for uploading.")
      return
    }
    // By default RestTemplate throws on error statuses, so the check below mainly catches other
    // non-200 codes, which are only logged and never raised.
    val response = restTemplate.postForEntity("/", products, String::class.java)
    if (response.statusCode != HttpStatus.OK) {
      log.warn("Unable to upload products data. Response status code: ${response.statusCode}")
    }
  }

}

private const val URL = "https://functions.example/products-data"
