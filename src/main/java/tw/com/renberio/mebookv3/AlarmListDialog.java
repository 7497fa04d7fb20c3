/*
 * Lets the user list, add and delete repeating alarms, each set for one weekday or for every day
 * at a chosen hour and minute. The alarms live in the alarms list and are serialized to a file in
 * the app's data directory. Each alarm is registered with AlarmManager as a repeating broadcast to
 * AlarmBroadcastReceiver, and its id doubles as the PendingIntent request code. onCreateDialog
 * loads the file and fills the adapter before the dialog shows. The Add button and the adapter's
 * delete callback each change the list, save it, then rebuild the adapter rows.
 */
package tw.com.renberio.mebookv3;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.FileUtils;

public class AlarmListDialog extends DialogFragment implements AlarmListAdapter.AlarmDeleteListener
{
	/**
	 * New alarms are inserted at index 0, so the newest is listed first; loadAlarms replaces the
	 * whole list with the one read from the file.
	 */
	private ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();
	/**
	 * Created in onCreateDialog, so refreshAlarmList only works after that point.
	 */
	AlarmListAdapter adapter;
	
	/**
	 * loadAlarms and saveAlarms both use this one path, so they read and write the same file.
	 */
	private String alarmFilePath()
	{
		String filePath = FileUtils.getDataPath(getActivity());
		String filePathNameString = String.format("%s/%s", filePath, "alarmlist.ser");
		
		return filePathNameString;
	}

	/**
	 * dayOfWeek 0 means every day, so the result is today, or tomorrow once the time has passed;
	 * values 1 to 7 are compared directly with Calendar.DAY_OF_WEEK. A time equal to the current
	 * minute counts as not yet passed because the test uses a strict less-than.
	 */
	public static Calendar nextOccurrence(int dayOfWeek, int hour, int min)
	{
	    Calendar rightNow = Calendar.getInstance();
	    if (dayOfWeek == 0) {
	    	if (hour * 60 + min < rightNow.get(Calendar.HOUR_OF_DAY) * 60 + rightNow.get(Calendar.MINUTE))
	    	{
	    		rightNow.add(Calendar.DATE, 1);	
	    	}
	    } else {
		    // Target later this week: move forward by the difference, e.g. today Monday (2) and
		    // target Friday (6) gives +4 days.
		    if (rightNow.get(Calendar.DAY_OF_WEEK) < dayOfWeek) {
		        rightNow.add(Calendar.DATE,
		                     dayOfWeek - rightNow.get(Calendar.DAY_OF_WEEK));
		    } else if (rightNow.get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
		    	if (hour * 60 + min < rightNow.get(Calendar.HOUR_OF_DAY) * 60 + rightNow.get(Calendar.MINUTE))
		    	{
		    		// time already passed today: next occurrence is the same weekday next week
		    		rightNow.add(Calendar.DATE, 7);	
		    	}
		    } else if (rightNow.get(Calendar.DAY_OF_WEEK) > dayOfWeek) {
		        // Target earlier in the week wraps to next week, e.g. today Wednesday (4) and
		        // target Monday (2) gives 7-(4-2) = 5 days.
		        rightNow.add(Calendar.DATE,
		                     (7 - (rightNow.get(Calendar.DAY_OF_WEEK) - dayOfWeek)));
		    }	    	
	    }


	    // The clock fields are set only after the date has moved, and seconds and milliseconds are
	    // zeroed so the alarm lands exactly on the minute.
	    rightNow.set(Calendar.HOUR_OF_DAY, hour);
	    rightNow.set(Calendar.MINUTE, min);
	    rightNow.set(Calendar.SECOND, 0);
	    rightNow.set(Calendar.MILLISECOND, 0);

	    return rightNow;
	}
	
	/**
	 * Builds the same Intent and request code as scheduleAlarm, so the PendingIntent matches the
	 * one already registered and cancel removes that alarm.
	 */
	public static void cancelAlarm(Context context, int requestCode)
	{
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
    	PendingIntent pendingintent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(pendingintent);
	}
	
	
	/**
	 * FLAG_UPDATE_CURRENT means scheduling an existing requestCode again replaces that alarm
	 * rather than adding a second one. RTC_WAKEUP fires at wall-clock time and wakes the device.
	 */
	public static void scheduleAlarm(Context context, int requestCode, int day, int hour, int min)
	{
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
    	PendingIntent pendingintent=PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    Calendar firstTime = nextOccurrence(day, hour, min);
	    // 604,800,000 ms; the trailing L makes the last multiplication long.
	    long perWeek = 7*24*60*60*1000L; // alarm interval for day of week
	    long perDay = 24*60*60*1000L; // alarm interval for everyday
    	long perInterval = (day == 0) ? perDay : perWeek;
	    
	    am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime.getTimeInMillis(), perInterval, pendingintent);
	}
	

	/**
	 * Returns true only when the file exists and deserializes; on a missing file or any read
	 * error, alarms keeps its current contents.
	 */
	private boolean loadAlarms()
	{
		boolean bRet = false;

		String fileNameString = alarmFilePath();
		if (!FileUtils.exists(fileNameString)) {
			return bRet;
		}

		ObjectInputStream in;
	
		// try-with-resources closes the file stream, and the finally block below closes the object
		// stream wrapped around it.
		try (FileInputStream fileIn = new FileInputStream(fileNameString))
		{
			in = new ObjectInputStream(fileIn);
			try 
			{
				// saveAlarms writes alarms, an ArrayList<AlarmItem>, so this cast matches files it
				// produced.
				@SuppressWarnings("unchecked")
				ArrayList<AlarmItem> readObject = (ArrayList<AlarmItem>) in.readObject();
				alarms = readObject;
				
				bRet = true;
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRet;
	}
	
	/**
	 * Rebuilds every row from alarms in list order, so a row position equals its list index, which
	 * onAlarmRemoved relies on. Hours become 12-hour values: 15 gives pm 3, 12 gives pm 12, 0
	 * gives am 0. The minute goes through %d, so 5 prints as 5, not 05. A day index past the array
	 * falls back to the first day name.
	 */
	private void refreshAlarmList()
	{
		adapter.clear();

		String [] arrayOfDays = getResources().getStringArray(R.array.array_of_days);

		for (AlarmItem alarmItem : alarms) 
		{
			int day = alarmItem.getDay();
			int hour = alarmItem.getHour();
			String amPmString;
			
	        if (hour < 12) {
	            amPmString = getResources().getString(R.string.am);
	        } else {
	            amPmString = getResources().getString(R.string.pm);
	            if (hour > 12) {
	                hour -= 12;
	            }
	        }
	        String alarmItemString = String.format("%s%s%d%s%d%s", 
	        		day < arrayOfDays.length ? arrayOfDays[day] : arrayOfDays[0], amPmString,
	        		hour, getResources().getString(R.string.hour),
	                alarmItem.getMinute(), getResources().getString(R.string.minute));
			
			adapter.add(alarmItemString);
		}

		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Overwrites the file with the whole list; an IOException is only printed, so the file can
	 * then differ from memory.
	 */
	private void saveAlarms()
	{
		ObjectOutputStream out;
		
		String fileNameString = alarmFilePath();
		try (FileOutputStream fileOut = new FileOutputStream(fileNameString))
		{
			out = new ObjectOutputStream(fileOut);

			out.writeObject(alarms);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * position must be a valid index into alarms, since get throws otherwise. The system alarm is
	 * cancelled by its stored id before the item leaves the list.
	 */
	@Override
	public void onAlarmRemoved(int position)
	{
		AlarmItem alarmItem = alarms.get(position);
		if (alarmItem == null)
			return;
		
		int id = alarmItem.getId();
		cancelAlarm(getActivity(), id);
		alarms.remove(position);;

		saveAlarms();
		refreshAlarmList();
	}
	
	

    /**
     * Add is given a null listener here and wired inside OnShowListener instead, because getButton
     * returns null before the dialog shows. Replacing the button's own click listener also stops a
     * tap on Add from dismissing the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final RelativeLayout dialogView =
        		(RelativeLayout)inflater.inflate(R.layout.layout_alarm_setting, null);
        builder.setView(dialogView);
        
        String dialogTitleString = getResources().getString(R.string.alarm_notification);
        builder.setTitle(dialogTitleString);
        
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner_day_picker);
        // Apply the adapter to the spinner
        ArrayAdapter<CharSequence> daySpinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.array_of_days, android.R.layout.simple_spinner_item);
        daySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(daySpinnerAdapter);
        
        final TimePicker timePicker = (TimePicker)dialogView.findViewById(R.id.timepicker1);
        
        adapter = new AlarmListAdapter(getActivity());
		ListView listview = (ListView) dialogView.findViewById(R.id.listview1);
        // Without the list view the delete listener is never set, though refreshAlarmList still
        // fills the adapter.
        if (listview != null) 
        {
     		listview.setAdapter(adapter);
     		listview.setEmptyView(dialogView.findViewById(R.id.emptyElement));
     		
     		adapter.setAlarmDeleteListener(this);
         }

		loadAlarms();
		refreshAlarmList();

        // Add action buttons
        String addButtonString = getResources().getString(R.string.add);       
        builder.setPositiveButton(addButtonString, null);

        String closeButtonString = getResources().getString(R.string.close);
        builder.setNegativeButton(closeButtonString, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) 
           {
        	   dialog.dismiss();
           }
        });      
        
        final AlertDialog dialog = builder.create();
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener() 
        {
			@Override
			public void onShow(DialogInterface dialogInterface) 
			{
				
		        Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        
		        addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// The spinner position is the stored day: 0 for every day, and other positions
					// are the weekday values nextOccurrence expects.
					int day = spinner.getSelectedItemPosition();
					int hour = timePicker.getCurrentHour();
					int minute = timePicker.getCurrentMinute();
					
					boolean alreadyExists = false;
					
					// An alarm with the same day, hour and minute makes the click do nothing.
					for (AlarmItem item : alarms) {
						if (day != item.getDay())
							continue;
						
						if (hour != item.getHour())
							continue;
						
						if (minute != item.getMinute())
							continue;
						
						alreadyExists = true;
						break;
					}

					if (alreadyExists == false)
					{
						AlarmItem alarmItem = new AlarmItem();
						alarmItem.setDay(day);
						alarmItem.setHour(hour);
						alarmItem.setMinute(minute);
						
						// Unique because hour < 24 and minute < 60, e.g. day 2 at 8:30 gives
						// 2*1440 + 480 + 30 = 3390. As a request code, it keeps distinct alarms
						// from replacing each other.
						int newAlarmId = day*24*60 + hour*60 + minute;
						
						alarmItem.setId(newAlarmId);
						alarms.add(0, alarmItem);

						saveAlarms();
						refreshAlarmList();
						
						scheduleAlarm(getActivity(), newAlarmId, day, hour, minute);
					}
				}
		        });
			}      	
        });
        

        return dialog;
    }
}
