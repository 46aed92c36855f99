// Stand-in for the paulscode SoundSystem: paulscode.sound.ICodec (no registry serves it); only what this mod uses.
package paulscode.sound;

import java.net.URL;
import javax.sound.sampled.AudioFormat;

public interface ICodec {
    boolean initialize(URL url);
    SoundBuffer read();
    void cleanup();
    AudioFormat getAudioFormat();
}
