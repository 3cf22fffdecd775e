// Stand-in for Create: the entity of a train carriage, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Plain: a carriage turned about Y by {@link #yaw} (degrees) and then about its X by {@link #pitch}. */
public class CarriageContraptionEntity extends AbstractContraptionEntity {
    public float yaw;
    public float pitch;
    private Carriage carriage;

    public CarriageContraptionEntity(Level level) {
        super(level);
    }

    public Carriage getCarriage() {
        return carriage;
    }

    public void setCarriage(Carriage carriage) {
        this.carriage = carriage;
    }

    @Override
    public CarriageContraption getContraption() {
        return (CarriageContraption) contraption;
    }

    @Override
    public Vec3 applyRotation(Vec3 localPos, float partialTicks) {
        return localPos.xRot((float) Math.toRadians(pitch)).yRot((float) Math.toRadians(yaw));
    }

    @Override
    public Vec3 reverseRotation(Vec3 localPos, float partialTicks) {
        return localPos.yRot((float) -Math.toRadians(yaw)).xRot((float) -Math.toRadians(pitch));
    }

    /** The id of the train the carriage belongs to (as synced to the client). */
    public java.util.UUID trainId;

    /** The way the carriage faced when it was assembled. */
    public net.minecraft.core.Direction getInitialOrientation() {
        return getContraption() == null ? net.minecraft.core.Direction.WEST : getContraption().getAssemblyDirection();
    }
}
