// Stand-in for the paulscode SoundSystem: paulscode.sound.SoundSystemConfig (no registry serves it); only what this mod uses.
package paulscode.sound;

public class SoundSystemConfig {
    private static int streamingChannels = 8;

    public static int getNumberStreamingChannels() { return streamingChannels; }
    public static void setNumberStreamingChannels(int number) { streamingChannels = number; }
    public static ICodec getCodec(String filename) { return null; }
}
