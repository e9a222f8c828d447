/*
 * Base for GL shader programs. Subclasses receive the shader sources and supply onInit,
 * onInitialized and onDestroyed, which init and destroy call in a fixed order. Subclasses can
 * drain queued Runnables on the render thread with runPendingTasks.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import java.util.LinkedList;

/**
 * GL Program
 */
abstract class GlProgram {
    protected final String vertexShader;
    protected String fragmentShader;
    protected boolean initialized = false;
    private final LinkedList pendingTasks;

    public GlProgram(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        pendingTasks = new LinkedList();
    }

    protected abstract void onInit();
    protected abstract void onInitialized();
    protected abstract void onDestroyed();

    /**
     * Re-initializing tears down first; initialized is set only after onInit, so subclasses see it
     * as false while building.
     */
    public final void init() {
        if (initialized) {
            destroy();
        }
        onInit();
        initialized = true;
        onInitialized();
    }

    public final void destroy() {
        initialized = false;
        onDestroyed();
    }

    /**
     * Runs tasks in queue order on the calling thread; a task added while draining also runs.
     */
    protected void runPendingTasks() {
        while (!pendingTasks.isEmpty()) {
            Runnable r = (Runnable)pendingTasks.removeFirst();
            r.run();
        }
    }
}
