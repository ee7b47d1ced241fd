/*
 * Maps alarm actions to and from numeric preference strings ("0", "1", "2"). Any other number
 * means DO_NOTHING, and non-numeric text throws NumberFormatException.
 */
package fema.time.alarm;

public enum AlarmAction
{
	DO_NOTHING,SNOOZE,DISMISS;
	public static AlarmAction getActionFromPref(String pref)
	{
		switch(Integer.valueOf(pref))
		{
		case 1:
			return SNOOZE;
		case 2:
			return DISMISS;
		case 0:
		default:
			return DO_NOTHING;
		}
	}
	public String getPref()
	{
		switch(this)
		{
			case DISMISS:
				return "2";
			case SNOOZE:
				return "1";
			case DO_NOTHING:
			default:
				return "0";
		}
	}
}
