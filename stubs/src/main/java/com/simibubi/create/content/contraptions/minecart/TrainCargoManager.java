// Stand-in for Create: a train carriage's storage manager, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions.minecart;

public class TrainCargoManager extends com.simibubi.create.content.contraptions.MountedStorageManager {
    public int changes;

    void changeDetected() {
        changes++;
    }
}
