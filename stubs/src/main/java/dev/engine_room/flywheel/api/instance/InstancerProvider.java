// Stand-in for Flywheel: gives the instancer of an instance type and model, written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.instance;

import dev.engine_room.flywheel.api.model.Model;

public interface InstancerProvider {
    <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model, int bias);

    default <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
        return instancer(type, model, 0);
    }
}
