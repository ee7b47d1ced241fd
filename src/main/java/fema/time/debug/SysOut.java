package fema.time.debug;

public class SysOut {
	
	public static final int DEBUGGING_LEVEL_VERBOSE = 3;
	public static final int DEBUGGING_LEVEL_DEBUG = 2;
	public static final int DEBUGGING_LEVEL_RELEASE = 0;

	private static final int DEBUGGING_LEVEL = DEBUGGING_LEVEL_RELEASE;
	
	/**
	 * Writes the given object on System.err if its level is enabled.
	 *
	 * @param what
	 */
	public static void sysOut(Object what,int debuggingLevel){
		if (debuggingLevel <= DEBUGGING_LEVEL) {
			System.err.println(what);
		}
	}
	
	public static int getDEBUGGING_LEVEL() {
		return DEBUGGING_LEVEL;
	}
}
