// Stand-in for Simulated Coasters: the centre-beam model of coaster track, written from this project's calls; not the real API.
package dev.silvergold.simulatedcoasters.client.track;

public final class CoasterTrackCenterBeamModel {
    private CoasterTrackCenterBeamModel() {
    }
}
