// Stand-in for the paulscode SoundSystem: paulscode.sound.libraries.ChannelLWJGLOpenAL (no registry serves it); only what this mod uses.
package paulscode.sound.libraries;

import java.nio.IntBuffer;
import paulscode.sound.Channel;

public class ChannelLWJGLOpenAL extends Channel {
    public IntBuffer ALSource;
    public int ALformat;
    public int sampleRate;
    private float millisPreviouslyPlayed;

    float millisInBuffer(int bid) { return 0.0F; }
    public int feedRawAudioData(byte[] buffer) { return 0; }
}
