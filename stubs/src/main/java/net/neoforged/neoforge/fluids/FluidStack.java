// Stand-in for NeoForge: an amount of a fluid, written from this project's calls; not the real API.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack((Fluid) null, 0);
    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void grow(int amount) {
        this.amount += amount;
    }

    public void shrink(int amount) {
        this.amount -= amount;
    }

    public boolean isEmpty() {
        return fluid == null || amount <= 0;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    /** Writes the fluid's id and amount. */
    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid)));
        tag.putInt("amount", amount);
        return tag;
    }

    /** An empty stack saves as an empty tag. */
    public net.minecraft.nbt.Tag saveOptional(net.minecraft.core.HolderLookup.Provider registries) {
        return isEmpty() ? new net.minecraft.nbt.CompoundTag() : save(registries);
    }

    /** Reads what save wrote; an empty tag or an unknown fluid reads as the empty stack. */
    public static FluidStack parseOptional(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        if (tag == null || tag.isEmpty() || !tag.contains("id")) return EMPTY;
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id"));
        Fluid fluid = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.FLUID.get(id);
        return fluid == null || tag.getInt("amount") <= 0 ? EMPTY : new FluidStack(fluid, tag.getInt("amount"));
    }

    /** Whether the fluid's id is in the tag (tags are read from the data files on the class path). */
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        if (isEmpty()) return false;
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid);
        return id != null && tag.values().contains(id);
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        return isSameFluid(a, b);
    }

    public static boolean matches(FluidStack a, FluidStack b) {
        return a.isEmpty() && b.isEmpty() || a.getAmount() == b.getAmount() && isSameFluid(a, b);
    }

    @Override
    public String toString() {
        return getAmount() + " mB " + fluid;
    }

    /** The stand-in's fluid stacks carry no components. */
    public net.minecraft.core.component.DataComponentPatch getComponentsPatch() {
        return net.minecraft.core.component.DataComponentPatch.EMPTY;
    }

    /** The fluid's display name, from its fluid type. */
    public net.minecraft.network.chat.Component getHoverName() {
        return isEmpty() ? net.minecraft.network.chat.Component.empty() : fluid.getFluidType().getDescription();
    }
}
