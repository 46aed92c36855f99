/*
 * Wraps the parent generator so that setSeed, setState and nextLong each lock on this instance, so
 * threads sharing one generator cannot interleave those calls.
 */
package com.talvatra.mc17101.util;

public final class SharedRandomXoshiro256StarStar
        extends RandomXoshiro256StarStar {
    private static final long serialVersionUID = 4127640531125436712L;

    public SharedRandomXoshiro256StarStar() {
    }

    public SharedRandomXoshiro256StarStar(long seed) {
        super(seed);
    }

    @Override
    public synchronized void setSeed(long seed) {
        super.setSeed(seed);
    }

    /**
     * Holds the same lock as nextLong, so a concurrent draw cannot interleave with the four-word
     * state replacement.
     */
    @Override
    public synchronized void setState(long s0, long s1, long s2, long s3) {
        super.setState(s0, s1, s2, s3);
    }

    @Override
    public synchronized long nextLong() {
        return super.nextLong();
    }
}
