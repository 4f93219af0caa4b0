/*
 * Abstract int generator with two shared instances: DELEGATING forwards to SECURE, which the
 * platform factory supplies.
 */
package app.random;

import platform.RandomSourceFactory;

public abstract class IntSource {
    public static final DelegatingIntSource DELEGATING = new DelegatingIntSource();
    public static final IntSource SECURE = RandomSourceFactory.INSTANCE.defaultIntSource();

    public abstract int nextInt();
}
