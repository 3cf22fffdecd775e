// Stand-in for Simulated Coasters: an instance of a rail bent along a curve, written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters.client.track.bent;

import dev.engine_room.flywheel.api.instance.Instance;

public class BentRailInstance implements Instance {
    public byte red = (byte) 0xFF;
    public byte green = (byte) 0xFF;
    public byte blue = (byte) 0xFF;
    public byte alpha = (byte) 0xFF;
    private boolean deleted;

    public BentRailInstance color(byte red, byte green, byte blue, byte alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        return this;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void delete() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
