// Stand-in for CC: Tweaked: a speaker peripheral (notes, sounds and PCM audio; the stand-in plays nothing), written from this project's calls; not the real API.
package dan200.computercraft.shared.peripheral.speaker;

import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaTable;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import java.util.Optional;

public abstract class SpeakerPeripheral implements IPeripheral {
    /** The most samples one playAudio call may hand over. */
    public static final int SAMPLES = 128 * 1024;
    private final java.util.Set<IComputerAccess> computers = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Override
    public String getType() {
        return "speaker";
    }

    protected abstract SpeakerPosition getPosition();

    @Override
    public void attach(IComputerAccess computer) {
        computers.add(computer);
    }

    @Override
    public void detach(IComputerAccess computer) {
        computers.remove(computer);
    }

    /** Runs once a tick (sends queued sounds; the stand-in has none). */
    public void update() {
    }

    /** Stops what the speaker plays. */
    public void stop() {
    }

    public boolean playNote(ILuaContext context, String instrument, Optional<Double> volume, Optional<Double> pitch) throws LuaException {
        if (volume.orElse(1.0) < 0 || volume.orElse(1.0) > 3) throw new LuaException("Volume must be between 0 and 3");
        return true;
    }

    public boolean playSound(ILuaContext context, String name, Optional<Double> volume, Optional<Double> pitch) throws LuaException {
        if (net.minecraft.resources.ResourceLocation.tryParse(name) == null) throw new LuaException("Malformed sound name '" + name + "'");
        return true;
    }

    /** Checks the samples (whole numbers in -128..127, at most SAMPLES of them) and accepts them. */
    public boolean playAudio(ILuaContext context, LuaTable<?, ?> audio, Optional<Double> volume) throws LuaException {
        if (audio.size() > SAMPLES) throw new LuaException("Too many audio samples");
        for (Object value : audio.values()) {
            if (!(value instanceof Number number) || number.doubleValue() < -128 || number.doubleValue() > 127
                    || number.doubleValue() != Math.floor(number.doubleValue())) throw new LuaException("Invalid audio sample");
        }
        return true;
    }
}
