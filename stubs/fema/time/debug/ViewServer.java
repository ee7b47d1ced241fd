// Stand-in for the SDK hierarchy viewer's window server (a desktop tool that isn't here): it only
// keeps the list of windows it is told about.
package fema.time.debug;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ViewServer {
	private static ViewServer instance;

	private final List<Activity> windows = new ArrayList<Activity>();
	private Activity focusedWindow;

	private ViewServer() {
	}

	public static synchronized ViewServer get(Context context) {
		if (instance == null)
			instance = new ViewServer();
		return instance;
	}

	public synchronized void addWindow(Activity activity) {
		if (!windows.contains(activity))
			windows.add(activity);
	}

	public synchronized void removeWindow(Activity activity) {
		windows.remove(activity);
		if (focusedWindow == activity)
			focusedWindow = null;
	}

	public synchronized void setFocusedWindow(Activity activity) {
		focusedWindow = activity;
	}
}
