// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** A world: its entity store, and one thread that runs its tasks in order. */
public class World implements Executor {

    private final String name;
    private final EntityStore entityStore;
    private final ExecutorService thread;

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            return t;
        });
        this.entityStore = new EntityStore(this);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    @Override
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                System.out.println("[world " + name + "] task failed: " + t);
                t.printStackTrace(System.out);
            }
        });
    }

    /** Waits until every task queued so far has run. */
    public void drain() {
        CountDownLatch done = new CountDownLatch(1);
        thread.execute(done::countDown);
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
