// Stand-in for Minecraft: what a mob's brain is doing, written from this project's calls; not the real API.
package net.minecraft.world.entity.schedule;

public final class Activity {
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
    public static final Activity WORK = new Activity("work");
    public static final Activity REST = new Activity("rest");
    public static final Activity MEET = new Activity("meet");

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
