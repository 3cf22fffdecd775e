// Stand-in for Create: a carriage's contraption, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.Direction;

public class CarriageContraption extends Contraption {
    private Direction assemblyDirection = Direction.WEST;

    public CarriageContraption() {
    }

    public CarriageContraption(Direction assemblyDirection) {
        this.assemblyDirection = assemblyDirection;
    }

    public Direction getAssemblyDirection() {
        return assemblyDirection;
    }
}
