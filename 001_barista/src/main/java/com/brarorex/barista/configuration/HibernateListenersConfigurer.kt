/*
 * Hooks into Hibernate's post-commit insert, update and delete events and turns each committed
 * change to an Order into a Spring OrdersUpdatedEvent tagged with the current user's external id.
 * The bean registers itself in the session factory's listener registry once constructed, and
 * exists only under the production and dev profiles. Other entity types are ignored, and failed
 * commits publish nothing.
 */
package com.brarorex.barista.configuration

import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.order.events.OrdersUpdatedEvent
import com.brarorex.barista.security.BaristaSecurityContext
import jakarta.annotation.PostConstruct
import jakarta.persistence.EntityManagerFactory
import org.hibernate.engine.spi.SessionFactoryImplementor
import org.hibernate.event.service.spi.EventListenerRegistry
import org.hibernate.event.spi.EventType
import org.hibernate.event.spi.PostCommitDeleteEventListener
import org.hibernate.event.spi.PostCommitInsertEventListener
import org.hibernate.event.spi.PostCommitUpdateEventListener
import org.hibernate.event.spi.PostDeleteEvent
import org.hibernate.event.spi.PostInsertEvent
import org.hibernate.event.spi.PostUpdateEvent
import org.hibernate.persister.entity.EntityPersister
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Profile
import org.springframework.stereotype.Component

@Profile("production", "dev")
@Component
class HibernateListenersConfigurer(
    private val entityManagerFactory: EntityManagerFactory,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val securityContext: BaristaSecurityContext,
) : PostCommitInsertEventListener, PostCommitUpdateEventListener, PostCommitDeleteEventListener {
    /**
     * Runs after injection, so the factory is ready; a missing registry or listener group is
     * skipped without failing startup.
     */
    @PostConstruct
    fun registerListeners() {
        val sessionFactory = entityManagerFactory.unwrap(SessionFactoryImplementor::class.java)
        (sessionFactory.serviceRegistry.getService(EventListenerRegistry::class.java))?.let { registry ->
            registry.getEventListenerGroup(EventType.POST_COMMIT_INSERT)?.appendListener(this)
            registry.getEventListenerGroup(EventType.POST_COMMIT_UPDATE)?.appendListener(this)
            registry.getEventListenerGroup(EventType.POST_COMMIT_DELETE)?.appendListener(this)
        }
    }

    /**
     * Post-commit callbacks fire only after the transaction succeeds, so rolled-back changes never
     * reach subscribers.
     */
    override fun onPostInsert(event: PostInsertEvent) {
        if (event.entity is Order) {
            dispatchOrdersUpdated(created = true)
        }
    }

    override fun onPostUpdate(event: PostUpdateEvent) {
        if (event.entity is Order) {
            dispatchOrdersUpdated(created = false)
        }
    }

    override fun onPostDelete(event: PostDeleteEvent) {
        if (event.entity is Order) {
            dispatchOrdersUpdated(created = true)
        }
    }

    /**
     * Commit failures publish no event.
     */
    override fun onPostDeleteCommitFailed(event: PostDeleteEvent) = Unit

    override fun onPostInsertCommitFailed(event: PostInsertEvent) = Unit

    override fun onPostUpdateCommitFailed(event: PostUpdateEvent) = Unit

    /**
     * Returning true for every persister makes Hibernate deliver callbacks for all entities; the
     * Order filter lives in each callback.
     */
    override fun requiresPostCommitHandling(persister: EntityPersister): Boolean = true

    private fun dispatchOrdersUpdated(created: Boolean) {
        // The user is resolved from the security context at callback time, not when the entity
        // changed.
        val event = OrdersUpdatedEvent(userId = securityContext.user().externalId, created = created)
        applicationEventPublisher.publishEvent(event)
    }
}
