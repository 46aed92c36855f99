/*
 * Declares two boolean checks that report whether tracked values are accepted: one for position,
 * rotation and a sync flag, one for motion.
 */
package com.talvatra.mc17101.access;

public interface EntityItemTrackerAccess {
    boolean btb$acceptTrackerPosition(double trackedX, double trackedY, double trackedZ, float trackedYaw, float trackedPitch, boolean needsSync);

    boolean btb$acceptTrackerVelocity(double trackedMotionX, double trackedMotionY, double trackedMotionZ);
}
