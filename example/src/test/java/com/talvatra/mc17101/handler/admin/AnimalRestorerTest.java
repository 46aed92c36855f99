/*
 * Writes a compressed NBT backup of four animals into the btb_restore folder of the world save
 * before any test runs, spawns only Thunder, and drives /btb restoreanimals against that backup.
 * The tests run in a fixed order because the second one restores Gone, which changes what later
 * previews list. The third test copies the backup to a second file to check that an animal found
 * in both is put back once.
 */
package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLiving;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.WorldServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** /btb restoreanimals over a made-up backup: Thunder is still in the world, Gone, Rex and Smith are missing. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnimalRestorerTest {
    private static final String OWNER = "RestorerAlice";

    @BeforeAll
    static void backup() throws Exception {
        // The owner's UUID is stored on Rex, which lets the owner's name select him later.
        String alice = ModFixture.console().player(OWNER).func_110124_au().toString();
        NBTTagList animals = new NBTTagList();
        animals.func_74742_a(animal("EntityHorse", "Thunder", ""));
        animals.func_74742_a(animal("EntityHorse", "Gone", ""));
        animals.func_74742_a(animal("Wolf", "Rex", alice));
        animals.func_74742_a(animal("Villager", "Smith", ""));
        NBTTagCompound backup = new NBTTagCompound();
        backup.func_74782_a("Animals", animals);
        WorldServer world = ModFixture.console().server().field_71305_c[0];
        File dir = new File(world.func_72860_G().func_75765_b(), "btb_restore");
        dir.mkdirs();
        // The stream is closed before the tests run, so the backup file is complete when the
        // command reads it.
        try (OutputStream out = new FileOutputStream(new File(dir, "AnimalRestorerTest.dat"))) {
            CompressedStreamTools.func_74799_a(backup, out);
        }
        // Thunder stands in the world as it is now.
        world.func_72838_d(EntityList.func_75615_a(animal("EntityHorse", "Thunder", ""), world));
    }

    private static NBTTagCompound animal(String id, String name, String owner) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("id", id);
        tag.func_74778_a("CustomName", name);
        // The UUID comes from the name, so the backed-up and spawned Thunder share one, and a
        // copied backup repeats the same UUIDs.
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
        tag.func_74772_a("UUIDMost", uuid.getMostSignificantBits());
        tag.func_74772_a("UUIDLeast", uuid.getLeastSignificantBits());
        NBTTagList pos = new NBTTagList();
        // Every animal sits at 10.5, 64, -3.5, which the restore output shows as 10, 64, -4.
        for (double d : new double[] {10.5, 64, -3.5}) pos.func_74742_a(new NBTTagDouble(d));
        tag.func_74782_a("Pos", pos);
        // An empty owner means none, so only Rex gets an OwnerUUID.
        if (!owner.isEmpty()) tag.func_74778_a("OwnerUUID", owner);
        tag.func_74778_a("btb_dim", "");
        return tag;
    }

    private static String restore(String words) {
        return ModFixture.runUntil("/btb restoreanimals " + words, " animals");
    }

    /** Which of the four animals the preview names, e.g. "Gone Rex". */
    private static String listed(String text) {
        StringBuilder names = new StringBuilder();
        for (String name : new String[] {"Thunder", "Gone", "Rex", "Smith"}) {
            // A name counts only when followed by "\" at", the form of a preview entry, and names
            // are joined with single spaces in the fixed order.
            if (text.contains("\"" + name + "\" at")) names.append(names.length() == 0 ? "" : " ").append(name);
        }
        return names.toString();
    }

    @Test
    @Order(1)
    void eachAnchorSelectsWhatItNames() {
        // "*" and "named" list the three missing animals; Thunder is still in the world and is
        // left out.
        assertEquals("Gone Rex Smith", listed(restore("*")));
        assertEquals("Gone Rex Smith", listed(restore("named")));
        // "Horse" yields only Gone because Thunder is present; "mit" below matches part of a name,
        // and "thund" matches only the present horse, giving the all-present message.
        assertEquals("Gone", listed(restore("Horse")));
        assertEquals("Smith", listed(restore("Villager")));
        assertEquals("Rex", listed(restore(OWNER)));
        String part = restore("mit");
        assertEquals("Smith", listed(part), part);
        String clear = restore("thund");
        assertTrue(clear.contains("All 1 animals in the backup are still in the world"), clear);
    }

    @Test
    @Order(2)
    void applyBringsTheSelectedAnimalBack() {
        // Restoring Gone reports 10, 64, -4, the floored backup position.
        String applied = restore("apply Gone");
        assertTrue(applied.contains("Horse \"Gone\" at 10, 64, -4 (Overworld) - restored"), applied);
        assertTrue(applied.contains("Put back 1 animals; 0 failed."), applied);
        boolean back = false;
        for (Object entity : ModFixture.console().server().field_71305_c[0].field_72996_f) {
            back |= entity instanceof EntityLiving && "Gone".equals(((EntityLiving) entity).func_94057_bL());
        }
        assertTrue(back, "Gone is in the world again");
        // After the restore, "*" lists only Rex and Smith.
        assertEquals("Rex Smith", listed(restore("*")));
    }

    @Test
    @Order(3)
    void anAnimalInTwoBackupsComesBackOnce() throws Exception {
        File dir = new File(ModFixture.overworld().func_72860_G().func_75765_b(), "btb_restore");
        // The second file holds the same animals with the same UUIDs, so Smith is counted as
        // missing once and put back once.
        Files.copy(new File(dir, "AnimalRestorerTest.dat").toPath(), new File(dir, "AnimalRestorerTest2.dat").toPath());
        String listed = restore("Smith");
        assertTrue(listed.contains("1 animals are missing"), listed);
        String applied = restore("apply Smith");
        assertTrue(applied.contains("Put back 1 animals; 0 failed."), applied);
        assertEquals(1, ModFixture.entitiesOf(ModFixture.overworld(), EntityLiving.class).stream()
                .filter(e -> "Smith".equals(((EntityLiving) e).func_94057_bL())).count());
    }
}
