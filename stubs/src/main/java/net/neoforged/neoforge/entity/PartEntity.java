// Stand-in for NeoForge: a part of a multi-part entity, written from this project's calls; not the real API.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent) {
        super(parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
