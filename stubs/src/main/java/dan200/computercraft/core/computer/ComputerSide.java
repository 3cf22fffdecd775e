// Stand-in for CC: Tweaked: the six sides of a computer, where peripherals attach, written from this project's calls; not the real API.
package dan200.computercraft.core.computer;

public enum ComputerSide {
    BOTTOM, TOP, BACK, FRONT, RIGHT, LEFT
}
