/*
 * Turns a PapercutUser into a PapercutUserResource that carries a self link built from
 * UsersController's mapping and the user's id.
 */
package com.brarorex.barista.web.users;

import com.brarorex.barista.integration.PapercutUser;

import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport;
import org.springframework.stereotype.Component;

@Component
public class PapercutUserResourceAssembler extends RepresentationModelAssemblerSupport<PapercutUser, PapercutUserResource> {

    public PapercutUserResourceAssembler() {
        super(UsersController.class, PapercutUserResource.class);
    }

    @Override
    protected PapercutUserResource instantiateModel(PapercutUser entity) {
        return new PapercutUserResource(entity);
    }

    @Override
    public PapercutUserResource toModel(PapercutUser entity) {
        // createModelWithId calls instantiateModel above, then adds the self link using the given
        // id.
        return createModelWithId(entity.getId(), entity);
    }
}
