/*
 * Names threads by a fixed prefix plus a counter starting at 1, so the prefix p- gives p-1, then
 * p-2.
 */
package cn.lansatec.event.handler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以前缀和序号命名线程
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;

    /**
     * Atomic, so concurrent calls never get the same number.
     */
    private final AtomicInteger number = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, prefix + number.getAndIncrement());
    }
}
