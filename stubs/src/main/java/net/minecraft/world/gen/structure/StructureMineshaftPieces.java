// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.structure.StructureMineshaftPieces (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.structure;

public class StructureMineshaftPieces {
    public static class Room extends StructureComponent {
    }

}
