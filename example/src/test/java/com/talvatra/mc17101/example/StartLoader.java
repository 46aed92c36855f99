package com.talvatra.mc17101.example;

import org.junit.platform.launcher.LauncherInterceptor;

/**
 * Runs the tests in a loader of the start ({@link ForgeStart#prepare}), so that the mod the tests drive through
 * {@link ModFixture} is loaded with its mixins applied, as the start loads it. Enabled in junit-platform.properties.
 */
public final class StartLoader implements LauncherInterceptor {
    private final ClassLoader loader;

    public StartLoader() {
        try {
            // The client tests' JVM (-Dbtb.client=true) takes the client side's mixins.
            loader = ForgeStart.prepare(Boolean.getBoolean("btb.client"));
        } catch (Exception e) {
            throw new IllegalStateException("the start's loader could not be made", e);
        }
    }

    @Override
    public <T> T intercept(Invocation<T> invocation) {
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return invocation.proceed();
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    @Override
    public void close() {
    }
}
