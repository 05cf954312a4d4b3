// Stand-in for ThreadPoster's BackgroundThreadPoster (not served here): runs runnables on a thread
// pool (daemon threads, so an idle pool does not keep the process alive).
package com.techyourchance.threadposter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundThreadPoster {
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundThreadPoster");
        thread.setDaemon(true);
        return thread;
    });

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
