// Stand-in for Create: a block entity setting the player scrolls through (an int within min..max), written from this project's calls; not the real API.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.network.chat.Component;

public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollValueBehaviour> TYPE = new BehaviourType<>();
    public int value;
    int min = 0;
    int max = 1;
    protected final Component label;

    public ScrollValueBehaviour(Component label, SmartBlockEntity be) {
        super(be);
        this.label = label;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public ScrollValueBehaviour between(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public int getValue() {
        return value;
    }

    /** Sets the value, kept within min..max. */
    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
    }
}
