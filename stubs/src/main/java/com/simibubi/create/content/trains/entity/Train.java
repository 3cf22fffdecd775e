// Stand-in for Create: a train, its carriages in order, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;

public class Train {
    public UUID id;
    public List<Carriage> carriages = new ArrayList<>();
    public Component name = Component.literal("Train");
    public double speed;
    public double targetSpeed;
    public boolean derailed;
    public boolean manualTick;

    public Train(UUID id) {
        this.id = id;
    }
}
