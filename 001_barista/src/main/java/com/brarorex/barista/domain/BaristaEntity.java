/*
 * Base mapping for persisted entities. It supplies a generated Long id that subclasses inherit, so
 * they do not declare their own key, and they read it through getId.
 */
package com.brarorex.barista.domain;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.TableGenerator;

@MappedSuperclass
public abstract class BaristaEntity {

    /**
     * Ids come from the row keyed "default" in hibernate_sequences. With allocationSize 1, each
     * new id is taken from that table one value at a time instead of from a preallocated block.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "baristaEntityId")
    @TableGenerator(
            name = "baristaEntityId",
            table = "hibernate_sequences",
            pkColumnName = "sequence_name",
            valueColumnName = "next_val",
            pkColumnValue = "default",
            allocationSize = 1
    )
    private Long id;

    public Long getId() {
        return id;
    }
}
