package com.soltelix.android.phonics;

/**
 * Told by a game view when the player starts a task and when the task is done.
 */
public interface TaskListener {

	public void onTaskStarted();

	public void onTaskCompleted();
}
