/*
 * Declares a single method, btb$setParent, for replacing an Achievement's parent.
 */
package com.talvatra.mc17101.access;

import net.minecraft.stats.Achievement;

public interface AchievementParentAccess {
    void btb$setParent(Achievement newParent);
}
