// Stand-in for Create: the item holding of a depot, written from this project's calls; not the real API.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.List;

public class DepotBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<DepotBehaviour> TYPE = new BehaviourType<>();
    private TransportedItemStack heldItem;
    private List<TransportedItemStack> incoming = new ArrayList<>();

    public DepotBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public TransportedItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(TransportedItemStack heldItem) {
        this.heldItem = heldItem;
    }

    /**
     * Does nothing in this stub, unlike Create, where each tick moves the held item along and
     * takes in incoming items.
     */
    @Override
    public void tick() {
    }
}
