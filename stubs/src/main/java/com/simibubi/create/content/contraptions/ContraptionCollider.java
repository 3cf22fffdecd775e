// Stand-in for Create: collisions between contraptions and entities, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions;

public final class ContraptionCollider {
    private ContraptionCollider() {
    }
}
