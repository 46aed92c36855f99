// Stand-in for the paulscode SoundSystem: paulscode.sound.Channel (no registry serves it); only what this mod uses.
package paulscode.sound;

public class Channel {
    public int channelType;
}
