/*
 * Carries one request: its type, two inputs, the listener to notify and a result the operation may
 * set.
 */
package com.privelin.cartes.task;

public class Task {

    public String type;
    public TaskListener listener;
    public final Object arg1;
    public final Object arg2;
    public Object result;

    public Task(TaskListener listener, String type, Object arg1, Object arg2) {
        super();
        this.listener = listener;
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
