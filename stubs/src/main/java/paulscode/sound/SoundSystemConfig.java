// Stand-in for the paulscode SoundSystem: paulscode.sound.SoundSystemConfig (no registry serves it); only what this mod uses.
package paulscode.sound;

public class SoundSystemConfig {
}
