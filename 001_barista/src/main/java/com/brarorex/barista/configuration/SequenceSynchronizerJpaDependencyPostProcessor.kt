/*
 * Forces the JPA entity manager factory to depend on SequenceSynchronizer, so sequences are raised
 * before Hibernate initializes.
 */
package com.brarorex.barista.configuration

import org.springframework.boot.jpa.autoconfigure.EntityManagerFactoryDependsOnPostProcessor
import org.springframework.stereotype.Component

@Component
class SequenceSynchronizerJpaDependencyPostProcessor : EntityManagerFactoryDependsOnPostProcessor(SequenceSynchronizer::class.java)
