/*
 * A serializable holder for one alarm's weekday, hour and minute, plus the request code stored
 * alongside them. The setters store values as given, without range checks.
 */
package tw.com.renberio.mebookv3;

import java.io.Serializable;

/**
 * One study alarm. AlarmListDialog keeps the list as a serialized ArrayList of these in
 * "alarmlist.ser"; AlarmBroadcastReceiver reads it back after a reboot.
 */
public class AlarmItem implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps a previously written list readable after recompilation, as
	 * long as the fields stay serialization-compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** Request code of the alarm's PendingIntent: day*1440 + hour*60 + minute. */
	private int id;
	/** 0 every day, else Calendar.DAY_OF_WEEK (1 Sunday ... 7 Saturday). */
	private int day;
	private int hour;
	private int minute;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getDay()
	{
		return day;
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}
}
