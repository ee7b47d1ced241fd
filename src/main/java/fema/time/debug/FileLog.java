/*
 * Provides a synchronized event-logging entry point whose body does nothing.
 */
package fema.time.debug;

public class FileLog {
	
	private static final boolean DEBUG = false;
	
	public synchronized static void addEvent(String e){
	}
	
}
