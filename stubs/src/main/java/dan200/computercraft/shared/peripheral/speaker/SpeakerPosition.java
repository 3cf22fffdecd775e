// Stand-in for CC: Tweaked: where a speaker plays (its level and position, or an entity), written from this project's calls; not the real API.
package dan200.computercraft.shared.peripheral.speaker;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record SpeakerPosition(Level level, Vec3 position, Entity entity) {
    public static SpeakerPosition of(Level level, Vec3 position) {
        return new SpeakerPosition(level, position, null);
    }
}
