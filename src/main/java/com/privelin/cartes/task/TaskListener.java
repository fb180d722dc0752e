/*
 * Callbacks a task's listener gets when its task finishes or when its batch reports a failure.
 */
package com.privelin.cartes.task;

public interface TaskListener {

    public void notifyTaskCompleted(Task task);
    public void notifyTaskError(String type);
}
