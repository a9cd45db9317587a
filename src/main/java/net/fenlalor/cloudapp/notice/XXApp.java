/*
 * Keeps a process-wide handle to the Application and a list of registered activities, so
 * finishAllActivities can close each one and exit can also kill the process.
 */
package net.fenlalor.cloudapp.notice;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class XXApp extends Application {

	private static XXApp instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static XXApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	public void finishAllActivities() {
		// Iterates over a copy, so the list can change during the loop without a
		// ConcurrentModificationException.
		for (Activity activity : new LinkedList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}

	public void exit() {
		finishAllActivities();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
