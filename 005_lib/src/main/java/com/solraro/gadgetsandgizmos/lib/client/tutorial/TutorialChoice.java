/*
 * An immutable tutorial option that normalises its input: a null value becomes empty, a missing or
 * blank label reuses the value, and a null icon becomes ItemStack.EMPTY.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import net.minecraft.world.item.ItemStack;

public record TutorialChoice(String value, String label, ItemStack icon)
{
    public TutorialChoice
    {
        value = value == null ? "" : value;
        label = label == null || label.isBlank() ? value : label;
        icon = icon == null ? ItemStack.EMPTY : icon;
    }

    public TutorialChoice(String value, String label)
    {
        this(value, label, ItemStack.EMPTY);
    }

    public static TutorialChoice of(String value)
    {
        return new TutorialChoice(value, value, ItemStack.EMPTY);
    }
}
