/*
 * Runs event handle tasks on a thread pool and returns a Future that holds the handled event's
 * message id.
 */
package cn.lansatec.event.handler;

import cn.lansatec.event.task.EventHandleTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 事件分发
 */
public class EventHandlerWorker {

    /** 线程池 */
    private ThreadPoolExecutor poolExecutor;

    /**
     * Must be called before work; nothing here supplies a default pool.
     */
    public void setPoolExecutor(ThreadPoolExecutor poolExecutor) {
        this.poolExecutor = poolExecutor;
    }

    /**
     * An exception thrown by the handler surfaces from Future.get as an ExecutionException.
     */
    public Future<String> work(final EventHandleTask task) {
        return poolExecutor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return task.start();
            }
        });
    }
}
