// Stand-in for Create: the shapes a track block takes, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.track;

import net.minecraft.util.StringRepresentable;

public enum TrackShape implements StringRepresentable {
    NONE, ZO, XO, PD, ND, AN, AS, AE, AW, CR_O, CR_D;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
