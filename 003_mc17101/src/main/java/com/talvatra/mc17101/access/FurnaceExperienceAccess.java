/*
 * Declares banking float smelting experience, checking whether any is banked, and claiming it as
 * an int.
 */
package com.talvatra.mc17101.access;

public interface FurnaceExperienceAccess {
    boolean btb$hasBankedExperience();

    void btb$bankSmeltingExperience(float experience);

    int btb$claimSmeltingExperience();
}
