// Stand-in for Minecraft: a kind of chunk ticket (what keeps chunks loaded), with its lifetime, written from this project's calls; not the real API.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<? super T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<? super T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    @Override
    public String toString() {
        return name;
    }
}
