/*
 * Tags an audio source as system or in-game sound, from a code or a flag; MusicEngineType holds
 * numeric and name constants for audio engines.
 */
package com.tencent.pandora.srp.media.info;

public class AudioSource {
    public static final int SYSTEM = 1;
    public static final int IN_GAME_AUDIO = 2;
    public int type;

    public AudioSource(int type) {
        this.type = type;
    }

    public AudioSource(boolean isAudioInGame) {
        type = isAudioInGame ? IN_GAME_AUDIO : SYSTEM;
    }

    public static class MusicEngineType {
        public static final int TYPE_UNKNOWN = 0x01;
        public static final int TYPE_WWISE = 0x02;

        public static final String FMOD = "Fmod";
        public static final String WWISE = "Wwise";
    }
}
