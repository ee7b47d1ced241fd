/*
 * Maps exit actions to the preference strings "0" (snooze) and "1" (dismiss). Any other number
 * reads as SNOOZE.
 */
package fema.time.alarm;

public enum ExitAction
{
	SNOOZE,DISMISS;
	public static ExitAction getActionFromPref(String pref)
	{
		switch(Integer.valueOf(pref))
		{
			case 1:
				return DISMISS;
			case 0:
			default:
				return SNOOZE;
		}
	}
	public String getPref()
	{
		switch(this)
		{
			case DISMISS:
				return "1";
			case SNOOZE:
			default:
				return "0";
		}
	}

}
