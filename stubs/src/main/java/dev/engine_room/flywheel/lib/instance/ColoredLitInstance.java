// Stand-in for Flywheel: an instance with a colour and a light value, written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.instance;

public abstract class ColoredLitInstance implements FlatLit {
    public byte red = (byte) 0xFF;
    public byte green = (byte) 0xFF;
    public byte blue = (byte) 0xFF;
    public byte alpha = (byte) 0xFF;
    public int light;
    private boolean deleted;

    public ColoredLitInstance color(int red, int green, int blue, int alpha) {
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
        this.alpha = (byte) alpha;
        return this;
    }

    /** Sets red, green and blue from 0xRRGGBB. */
    public ColoredLitInstance colorRgb(int rgb) {
        return color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha & 0xFF);
    }

    @Override
    public ColoredLitInstance light(int packedLight) {
        light = packedLight;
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
