// Stand-in for Create: one carriage of a train, on one or two bogeys, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.entity;

public class Carriage {
    public Train train;
    public int bogeySpacing;
    public CarriageBogey[] bogeys = new CarriageBogey[2];

    public Carriage(CarriageBogey bogey1, CarriageBogey bogey2, int bogeySpacing) {
        this.bogeys[0] = bogey1;
        this.bogeys[1] = bogey2;
        this.bogeySpacing = bogeySpacing;
    }

    public CarriageBogey leadingBogey() {
        return bogeys[0];
    }

    public CarriageBogey trailingBogey() {
        return isOnTwoBogeys() ? bogeys[1] : bogeys[0];
    }

    public boolean isOnTwoBogeys() {
        return bogeys[1] != null;
    }

    /** The carriage's own storage (Create keeps one per carriage). */
    public Object storage;

    /** The carriage's presence in a dimension (plain: this carriage). */
    public Object getDimensional(net.minecraft.world.level.Level level) {
        return this;
    }
}
