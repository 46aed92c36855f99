package com.talvatra.mc17101.util;

/**
 * Decides where a closed trapdoor sits, from its raw metadata.
 *
 * Bit 4 marks an open trapdoor, bit 8 one in the upper half of its cell.
 * Plain ints and no Minecraft types.
 */
public final class TrapDoorFaces {

    private TrapDoorFaces() {
    }

    /** A closed trapdoor (bit 4 clear) in the upper half of its cell (bit 8 set). */
    public static boolean closedTop(int meta) {
        // Example: meta 8 is closed top, while 12 is open and matches neither test.
        return (meta & 8) != 0 && (meta & 4) == 0;
    }

    /** A closed trapdoor in the lower half of its cell (bits 4 and 8 clear). */
    public static boolean closedBottom(int meta) {
        // Meta 0 to 3 all count as closed bottom, because the low two bits are ignored.
        return (meta & 8) == 0 && (meta & 4) == 0;
    }
}
