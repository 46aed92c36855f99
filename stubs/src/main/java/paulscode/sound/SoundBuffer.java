// Stand-in for the paulscode SoundSystem: paulscode.sound.SoundBuffer (no registry serves it); only what this mod uses.
package paulscode.sound;

public class SoundBuffer {
    public byte[] audioData;
}
