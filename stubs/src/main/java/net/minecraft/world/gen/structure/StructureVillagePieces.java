// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.structure.StructureVillagePieces (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.structure;

public class StructureVillagePieces {
    public static class Path extends StructureVillagePieces.Road {
    }

    public static class Road extends StructureVillagePieces.Village {
    }

    public static class Village extends StructureComponent {
    }

    public static class Well extends StructureVillagePieces.Village {
    }

}
