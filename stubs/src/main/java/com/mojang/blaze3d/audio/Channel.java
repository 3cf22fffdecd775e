// Stand-in for Minecraft client: one OpenAL source playing a sound, written from this project's calls; not the real API.
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean looping;
    private float attenuation;

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Fades the sound linearly to silence at this distance. */
    public void linearAttenuation(float distance) {
        this.attenuation = distance;
    }
}
