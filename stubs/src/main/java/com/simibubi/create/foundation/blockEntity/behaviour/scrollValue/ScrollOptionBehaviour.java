// Stand-in for Create: a block entity setting chosen among an enum's constants, written from this project's calls; not the real API.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.network.chat.Component;

public class ScrollOptionBehaviour<E extends Enum<E>> extends ScrollValueBehaviour {
    private final E[] options;

    public ScrollOptionBehaviour(Class<E> type, Component label, SmartBlockEntity be) {
        super(label, be);
        options = type.getEnumConstants();
        between(0, options.length - 1);
    }

    public E get() {
        return options[value];
    }
}
