// Stand-in for Catnip: a float that eases towards a target, written from this project's calls; not the real API.
package net.createmod.catnip.animation;

public class LerpedFloat {
    private float previous;
    private float value;

    public static LerpedFloat angular() {
        return new LerpedFloat();
    }

    public static LerpedFloat linear() {
        return new LerpedFloat();
    }

    public float getValue() {
        return value;
    }

    public float getValue(float partialTicks) {
        return previous + (value - previous) * partialTicks;
    }

    public void setValue(double value) {
        this.previous = this.value;
        this.value = (float) value;
    }
    /** Jumps to the value with no easing from the previous one. */
    public LerpedFloat startWithValue(double value) {
        this.previous = (float) value;
        this.value = (float) value;
        return this;
    }
}
