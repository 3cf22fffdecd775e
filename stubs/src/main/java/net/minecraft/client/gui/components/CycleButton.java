// Stand-in for Minecraft client: a button that cycles through values, its label showing the current one, written from this project's calls; not the real API.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toString;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, Function<T, Component> toString,
            OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = values.get(index);
        this.toString = toString;
        this.onValueChange = onValueChange;
        setMessage(label());
    }

    private Component label() {
        return name.copy().append(": ").append(toString.apply(value));
    }

    @Override
    public void onPress() {
        // Minecraft steps backward when Shift is held; this stub always steps forward.
        index = (index + 1) % values.size();
        value = values.get(index);
        setMessage(label());
        onValueChange.onValueChange(this, value);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        int found = values.indexOf(value);
        // Minecraft takes a value missing from the list anyway; this stub ignores it.
        if (found >= 0) {
            index = found;
            this.value = value;
            setMessage(label());
        }
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }
}
