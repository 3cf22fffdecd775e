/*
 * Narrows the instruction and condition choices shown while editing a schedule entry to those that
 * ScheduleEntryScopes.filter allows for the schedule item in the open menu. Reads of the two
 * global type lists inside startEditing and its lambdas are swapped for filtered lists. The label
 * lookup is wrapped so that labels still line up with the shortened list. Every injector uses
 * require = 0, so a missing target is skipped rather than failing to apply.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.create.schedule.ScheduleEntryScopes;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ScheduleScreen.class, remap = false)
public abstract class CreateScheduleEntryScopeMixin {
    /**
     * Applies to every read of INSTRUCTION_TYPES in the listed methods, so startEditing and those
     * lambdas all receive the filtered result.
     */
    @ModifyExpressionValue(
            method = {
                    "startEditing",
                    "lambda$startEditing$4",
                    "lambda$startEditing$5"
            },
            at = @At(value = "FIELD", target = "Lcom/simibubi/create/content/trains/schedule/Schedule;INSTRUCTION_TYPES:Ljava/util/List;"),
            require = 0,
            remap = false)
    private List gadgetsngizmos$scopedInstructions(List types) {
        return ScheduleEntryScopes.filter(types, gadgetsngizmos$schedule());
    }

    @ModifyExpressionValue(
            method = {
                    "startEditing",
                    "lambda$startEditing$4",
                    "lambda$startEditing$5"
            },
            at = @At(value = "FIELD", target = "Lcom/simibubi/create/content/trains/schedule/Schedule;CONDITION_TYPES:Ljava/util/List;"),
            require = 0,
            remap = false)
    private List gadgetsngizmos$scopedConditions(List types) {
        return ScheduleEntryScopes.filter(types, gadgetsngizmos$schedule());
    }

    @WrapOperation(
            method = "startEditing",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/schedule/Schedule;getTypeOptions(Ljava/util/List;)Ljava/util/List;"),
            require = 0,
            remap = false)
    private List gadgetsngizmos$scopedOptions(List types, Operation<List> original) {
        // An unfiltered list, compared by identity, needs no remapping.
        if (types == Schedule.INSTRUCTION_TYPES || types == Schedule.CONDITION_TYPES) return original.call(types);

        // Build labels from the full list, then keep only those whose type survived filtering
        List full = Schedule.INSTRUCTION_TYPES.containsAll(types)
                ? Schedule.INSTRUCTION_TYPES
                : Schedule.CONDITION_TYPES;
        // A list that INSTRUCTION_TYPES fully contains, including an empty one, is treated as
        // instructions, and anything else as conditions. Labels come back in the order of full, so
        // labels[idx] names full.get(idx). The loop stops at the shorter of the two lists.
        List<? extends Component> labels = original.call(full);
        List<Component> res = new ArrayList<>(types.size());
        for (int idx = 0; idx < full.size() && idx < labels.size(); ++idx) {
            // Example: full [A, B, C] with labels [a, b, c] and types [C, A] yields [a, c],
            // ordered as in full rather than as in types.
            if (types.contains(full.get(idx))) res.add(labels.get(idx));
        }
        return res;
    }

    @Unique
    private ItemStack gadgetsngizmos$schedule() {
        // The menu's contentHolder is the schedule item stack passed to the filter.
        return ((ScheduleScreen) (Object) this).getMenu().contentHolder;
    }
}
