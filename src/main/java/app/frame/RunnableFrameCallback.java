/*
 * Adapts a Runnable to a Choreographer frame callback, running the task on each frame it is posted
 * for and ignoring the frame time.
 */
package app.frame;

import android.view.Choreographer;

public final class RunnableFrameCallback implements Choreographer.FrameCallback {
    private final Runnable task;

    public RunnableFrameCallback(Runnable task) {
        this.task = task;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        task.run();
    }
}
