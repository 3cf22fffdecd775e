/*
 * Runs a timed job that will later fill an output slot from one container slot. start copies the
 * input stack and stores the slots, an action code and a duration, and each tick checks both slots
 * before it advances progress. The copied stack also serves as the running flag, so the job
 * returns to idle only through cancel, which tick also calls when a check fails.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class TimedItemSlotAction {
    public enum State {
        IDLE,
        RUNNING,
        READY,
        CANCELLED
    }

    private ItemStack input = ItemStack.EMPTY;
    private int inputSlot;
    private int outputSlot;
    private int duration;
    private int progress;
    private int action;

    public boolean start(Container container, int inputSlot, int outputSlot, int action, int duration) {
        if (isActive() || duration < 1 || container.getItem(inputSlot).isEmpty() || !container.getItem(outputSlot).isEmpty()) {
            return false;
        }

        input = container.getItem(inputSlot).copy();
        this.inputSlot = inputSlot;
        this.outputSlot = outputSlot;
        this.action = action;
        this.duration = duration;
        progress = 0;
        return true;
    }

    public State tick(Container container) {
        if (!isActive()) return State.IDLE;

        // The match covers item, components and count, so adding or taking even one item cancels
        // the job.
        if (!ItemStack.matches(input, container.getItem(inputSlot)) || !container.getItem(outputSlot).isEmpty()) {
            cancel();
            return State.CANCELLED;
        }

        progress++;
        // READY does not end the job: it stays active and later ticks keep returning READY until
        // cancel is called. With duration 3 the ticks return RUNNING, RUNNING, READY.
        return progress >= duration ? State.READY : State.RUNNING;
    }

    public boolean isActive() { return !input.isEmpty(); }
    public int action() { return action; }
    public int progress() { return progress; }
    public int duration() { return duration; }
    public void cancel() { input = ItemStack.EMPTY; progress = 0; }
}
