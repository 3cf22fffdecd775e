// Stand-in for Minecraft: an item or block worn in an equipment slot, written from this project's calls; not the real API.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /** The sound of putting it on (a generic one unless the item says otherwise). */
    default Holder<SoundEvent> getEquipSound() {
        return Holder.direct(SoundEvent.createVariableRangeEvent(net.minecraft.resources.ResourceLocation.withDefaultNamespace("item.armor.equip_generic")));
    }

    /** The stack's item as Equipable, or its block when that is; null when neither is. */
    static Equipable get(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof Equipable equipable) {
            return equipable;
        }
        if (item instanceof BlockItem block && block.getBlock() instanceof Equipable equipable) {
            return equipable;
        }
        return null;
    }
}
