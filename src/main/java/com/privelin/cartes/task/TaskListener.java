package com.privelin.cartes.task;

public interface TaskListener {

    public void notifyTaskCompeted(Task task);
    public void notifyTaskError(String type);
}
