// Stand-in for the paulscode SoundSystem: paulscode.sound.SoundSystem (no registry serves it); only what this mod uses.
package paulscode.sound;

import javax.sound.sampled.AudioFormat;

public class SoundSystem {
    public void feedRawAudioData(String sourcename, byte[] buffer) {}
    public float millisecondsPlayed(String sourcename) { return 0.0F; }
    public void pause(String sourcename) {}
    public void play(String sourcename) {}
    public void rawDataStream(AudioFormat format, boolean priority, String sourcename, float x, float y, float z, int attModel, float distOrRoll) {}
    public void removeSource(String sourcename) {}
    public void setVolume(String sourcename, float value) {}
}
