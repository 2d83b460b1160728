package dev.ivo.aigateway;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the gateway's threads by kind: 1 io, 2 poller, 3 hub-callbacks, 4 hub-job, 5 timer.
 * Daemon threads, so none of them keeps the process alive.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final byte classId;
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(byte classId) {
        this.classId = classId;
    }

    @Override
    public final Thread newThread(Runnable r) {
        String name;
        switch (this.classId) {
            case 1: name = "io"; break;
            case 2: name = "poller"; break;
            case 3: name = "hub-callbacks"; break;
            case 4: name = "hub-job-" + count.incrementAndGet(); break;
            default: name = "timer"; break;
        }
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
