/*
 * A JPA entity for one uploaded job file. It records where the bytes live in the store (storeId),
 * the original name, the size, the uploader and the upload time, plus embedded page analysis and
 * page metadata. Constructor parameters are copied into annotated properties, so all mapped state
 * sits in the class body. The secondary constructor builds an entity straight from the metadata
 * that JobFileStore.save returns, keeping the defaults: upload time now, not deleted, and page
 * analysis NOT_SUPPORTED.
 */
package com.brarorex.barista.domain.jobfile

import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.BaristaEntity
import com.brarorex.barista.domain.user.User
import jakarta.persistence.Basic
import jakarta.persistence.Embedded
import jakarta.persistence.Entity
import jakarta.persistence.ManyToOne
import jakarta.persistence.Transient
import java.time.Instant

@Entity
class JobFile(
    storeId: String,
    name: String,
    size: Long,
    uploadedOn: Instant = Instant.now(),
    uploadedBy: User,
    deletedOn: Instant? = null,
    deletedBy: User? = null,
    pageAnalysis: PageAnalysis = PageAnalysis(PageAnalysis.Status.NOT_SUPPORTED),
    pageMetadata: PageMetadata = PageMetadata()
) : BaristaEntity() {

    constructor(metadata: JobFileMetadata, uploadedBy: User) : this(
        metadata.storeId,
        metadata.fileName,
        metadata.size,
        uploadedBy = uploadedBy
    )

    @Basic
    val name: String = name
    @Basic
    val size: Long = size
    @Basic
    val uploadedOn: Instant = uploadedOn
    @ManyToOne
    val uploadedBy: User = uploadedBy
    @Basic
    var deletedOn: Instant? = deletedOn
        /**
         * Outside the class hierarchy, the deletion fields can change only through softDelete,
         * which always sets both together.
         */
        protected set
    @ManyToOne
    var deletedBy: User? = deletedBy
        protected set

    @Basic
    var storeId: String = storeId

    @Embedded
    var pageAnalysis: PageAnalysis = pageAnalysis

    @Embedded
    var pageMetadata: PageMetadata = pageMetadata

    /**
     * Computed from the deletion fields rather than stored; it is true only when both deletedOn
     * and deletedBy are set.
     */
    @get:Transient
    val deleted: Boolean get() = deletedOn != null && deletedBy != null

    fun softDelete(deletedBy: User) {
        this.deletedBy = deletedBy
        this.deletedOn = Instant.now()
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("storeId", storeId)
            .add("name", name)
            .add("size", size)
            .add("uploadedOn", uploadedOn)
            .add("uploadedBy", uploadedBy)
            .add("deletedOn", deletedOn)
            .add("deletedBy", deletedBy)
            .add("pageAnalysis", pageAnalysis)
            .add("pageMetadata", pageMetadata)
            .toString()
    }

}
