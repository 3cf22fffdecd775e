// Stand-in for Create: every train of a side, by id, written from this project's calls; not the real API.
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.entity.Train;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GlobalRailwayManager {
    public Map<UUID, Train> trains = new HashMap<>();
    public int trackSaves;

    public void markTracksDirty() {
        trackSaves++;
    }
}
