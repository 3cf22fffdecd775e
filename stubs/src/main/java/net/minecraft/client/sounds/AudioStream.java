// Stand-in for Minecraft client: a source of PCM audio the sound engine reads from, written from this project's calls; not the real API.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends AutoCloseable {
    AudioFormat getFormat();

    /** Up to size bytes of PCM, or null at the end. */
    ByteBuffer read(int size) throws IOException;

    @Override
    void close() throws IOException;
}
