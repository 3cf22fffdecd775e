// Stand-in for Create: a block that drives a contraption, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

public interface IControlContraption {
    boolean isAttachedTo(AbstractContraptionEntity contraption);
}
