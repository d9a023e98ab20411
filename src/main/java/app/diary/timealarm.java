/*
 * A broadcast receiver that handles three kinds of intent. After boot, it sets a one-shot alarm to
 * itself two minutes later and, if a reminder time is saved, schedules the daily reminder through
 * Funcs.SetNotification. An intent whose notify_id equals Funcs.NotifyMeId posts the reminder when
 * today is a chosen weekday, then schedules the next one a day later. Any other intent deletes
 * exported files. The boot alarm carries no notify_id, so it reads as 0 and takes the cleanup path
 * unless that matches Funcs.NotifyMeId.
 */
package app.diary;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;

//Broadcast Receiver for boot, daily reminder notifications and cleanup of exported files

public class timealarm extends BroadcastReceiver {
	
	/**
	 * Static, but reassigned on every onReceive, since each broadcast may get a new receiver
	 * instance.
	 */
	private static SharedPreferences settings;
	private SharedPreferences.Editor PrefEditor;
	/**
	 * Evaluated once at class load from the external storage root.
	 */
	protected static final String exportPath = Environment.getExternalStorageDirectory()+File.separator+"PrivateDiary/Media"+File.separator+".EXPORT";
	private static final String BACKUP_DIR = "PrivateDiary";
	private static final String IMAGE_DIR = BACKUP_DIR + "/" + "Media";
	private static final String ExportToMail_FILE_ZIP = "allentries.zip";
	private File exportdir_;

    @Override
    public void onReceive(Context context, Intent intent) {

    	settings = context.getSharedPreferences("PRIVATEDIARYCONST",Context.MODE_PRIVATE);
	    PrefEditor = settings.edit();
	    
	    exportdir_ = new File(exportPath); //Delete files prom .EXPORT directory
	    
    	// Intents sent by alarms may carry no action, hence the null test before comparing.
    	if (intent.getAction()!=null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) { // Loading operating system
    		
    		// Set the alarm here.
    		Intent alarmReceiverIntent = new Intent(context, timealarm.class);
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmReceiverIntent, 0);
    		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		// 120000 ms is two minutes after boot; RTC_WAKEUP wakes the device. Reusing the same
    		// PendingIntent makes AlarmManager replace any earlier alarm it set.
    		am.set(AlarmManager.RTC_WAKEUP, new Date().getTime() + 120000L, pendingIntent);

    		// Notification Message
    		if (settings.contains("NotifyTimeHours") && settings.contains("NotifyTimeMinutes")) {
				// Get the current time
				Calendar cal = Calendar.getInstance();
				Date currentTime=new Date();
	        	currentTime.setTime(cal.getTimeInMillis());
				//Notify me at ...
	        	int Hours=settings.getInt("NotifyTimeHours", currentTime.getHours());
				int Minutes=settings.getInt("NotifyTimeMinutes", currentTime.getMinutes());

				//Get the calendar already set
				Date alarmTime=new Date();
				alarmTime.setTime(cal.getTimeInMillis());
				// Keeps today's date and milliseconds but takes the saved hour and minute.
				alarmTime.setHours(Hours);
				alarmTime.setMinutes(Minutes);
				alarmTime.setSeconds(0);
				
				//If the requested time has already happened
				//schedule it for tomorrow
				if (alarmTime.getTime()<=currentTime.getTime()) {
					alarmTime.setTime(alarmTime.getTime()+AlarmManager.INTERVAL_DAY);
					Funcs.SetNotification(context, context.getResources().getString(R.string.NotifyMessage), alarmTime.getTime());
				} else {
					Funcs.SetNotification(context, context.getResources().getString(R.string.NotifyMessage), alarmTime.getTime());
				}
    		}
    		
    	} else {
			if (intent.getIntExtra("notify_id", 0)==Funcs.NotifyMeId) {
				// An absent or empty weekday string skips both posting and rescheduling, which
				// ends the daily chain.
				if (settings.contains("NotifyDaysOfWeek") && !settings.getString("NotifyDaysOfWeek", "").equals("")) {
					Calendar calendar = Calendar.getInstance();
			        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a saved "246" matches
			        // Monday, Wednesday and Friday by substring.
			        int DayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
					if (settings.getString("NotifyDaysOfWeek", "").contains(String.valueOf(DayOfWeek))) {
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); //Вызываем службу уведомлений
						CharSequence from = intent.getExtras().getString("alarm_message");
						Intent notificationIntent = new Intent(context, main.class); //Переход в приложение
						// Tapping the notification opens main; FLAG_ONE_SHOT allows that
						// PendingIntent to be used once.
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
						//Set the notification icon & message text
						Notification notification = new Notification(R.drawable.icon, from, System.currentTimeMillis()); //Иконка на статус баре
						notification.icon = R.drawable.new_icon; //Иконка в окне уведомлений

						// AUTO_CANCEL removes the notification once it is tapped.
						notification.flags = Notification.FLAG_AUTO_CANCEL;

						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.defaults |= Notification.DEFAULT_VIBRATE;

						notification.defaults |= Notification.DEFAULT_SOUND;

						try {
							// setLatestEventInfo is looked up by reflection; if it is missing or
							// fails, the error is printed and the notification is still posted
							// without this title and text.
							notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class)
                                    .invoke(notification, new Object[]{context,
									"PrivateDiary",
									from, contentIntent});
						} catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }

						// Reusing the same id makes each new reminder replace the previous one in
						// the panel.
						notificationManager.notify(intent.getExtras().getInt("notify_id"), notification); //Передаем его в панель уведомлений

					}
					// to move on the next day, at the set hour and minute however late this one came
					calendar.set(Calendar.HOUR_OF_DAY, settings.getInt("NotifyTimeHours", calendar.get(Calendar.HOUR_OF_DAY)));
					calendar.set(Calendar.MINUTE, settings.getInt("NotifyTimeMinutes", calendar.get(Calendar.MINUTE)));
					calendar.set(Calendar.SECOND, 0);
					// Runs even on weekdays not chosen. Example: firing at 20:31 with 20:30 saved
					// resets to today 20:30:00, then adds a day, giving tomorrow 20:30.
					Funcs.SetNotification(context, context.getResources().getString(R.string.NotifyMessage), calendar.getTimeInMillis()+AlarmManager.INTERVAL_DAY);
				}
			} else {
				// The zip below is removed only when the .EXPORT directory exists.
				if (exportdir_.exists()) { //Delete files prom .EXPORT directory
					String[] listOfFiles = exportdir_.list();
					for(int i=0;i<listOfFiles.length;i++) {
						// File.delete removes files and empty directories only, and its result is
						// ignored.
						new File(exportdir_, listOfFiles[i]).delete();
					}
					// The zip sits in the PrivateDiary root, outside .EXPORT, so it is deleted
					// separately.
					File file = new File(Environment.getExternalStorageDirectory()+"/" + BACKUP_DIR + "/" + ExportToMail_FILE_ZIP);
			        if (file.exists()) {
			        	file.delete();
			        }
				}
			}
    		
    	}
            

    }
}
