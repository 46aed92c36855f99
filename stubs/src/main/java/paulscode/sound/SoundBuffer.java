// Stand-in for the paulscode SoundSystem: paulscode.sound.SoundBuffer (no registry serves it); only what this mod uses.
package paulscode.sound;

import javax.sound.sampled.AudioFormat;

public class SoundBuffer {
    public byte[] audioData;
    public AudioFormat audioFormat;

    public SoundBuffer(byte[] audioData, AudioFormat audioFormat) {
        this.audioData = audioData;
        this.audioFormat = audioFormat;
    }
}
