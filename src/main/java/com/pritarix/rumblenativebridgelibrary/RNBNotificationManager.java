/*
 * Schedules local notifications through AlarmManager and turns incoming Firebase push messages
 * into such notifications. ScheduleNotification takes a delay in seconds and checks the map of
 * alarms per id. SetAlarm then registers a broadcast to RNBAlarmReceiver that carries the app
 * label, message, telemetry key, package name and id, and records the alarm. CancelAlarm rebuilds
 * a matching PendingIntent to cancel the alarm and drops the record. The map is an instance field,
 * so the instance the system creates for push messages keeps a map apart from the one getInstance
 * returns.
 */
package com.pritarix.rumblenativebridgelibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class RNBNotificationManager extends FirebaseMessagingService
{
    private static final String TAG = "RNBNotifManager";
    private static RNBNotificationManager _instance = null;
    /**
     * Keyed by notification id; entries remain until cancelled, including alarms that have already
     * fired, but only one still pending holds back a new request for its id.
     */
    private Map<String,Alarm> _scheduledAlarms = new HashMap<String,Alarm>();
    /**
     * Record of one scheduled alarm; msTimeStamp is the absolute wall-clock time in milliseconds
     * when it is due, compared against System.currentTimeMillis().
     */
    private class Alarm
    {
        private String notificationId;
        private String message;
        private String telemetryKey;
        private long msTimeStamp;

        public Alarm( String notificationId, String message, String telemetryKey, long msTimeStamp)
        {
            this.notificationId = notificationId;
            this.message = message;
            this.telemetryKey = telemetryKey;
            this.msTimeStamp = msTimeStamp;
        }
    }

    /**
     Returns the shared RNBNotificationManager instance, creating it on first use.
     */
    public static RNBNotificationManager getInstance()
    {
        if ( null == _instance )
            _instance = new RNBNotificationManager();
        return _instance;
    }


    /**
     * Picks the text from the data key "message" before "alert", and a notification payload body
     * overrides both; if the result is null or empty, nothing is scheduled.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String msgBody = "";

        if (remoteMessage.getData().size() > 0)
        {
            if ( remoteMessage.getData().containsKey("message") )
            {
                msgBody = remoteMessage.getData().get("message");
                Log.d(TAG, "Message data payload: " + msgBody );
            }
            else if ( remoteMessage.getData().containsKey("alert") )
            {
                msgBody = remoteMessage.getData().get("alert");
                Log.d(TAG, "Message data payload: " + msgBody );
            }
        }

        if ( remoteMessage.getNotification() != null)
        {
            msgBody = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Body: " + msgBody );
        }

        // The "1" is a delay of one second, so the push becomes a notification almost at once.
        if ( msgBody != null && !msgBody.isEmpty() )
        {
            // Push messages reuse one id, so a push while the last one's alarm is pending is skipped.
            ScheduleNotification( RNBAlarmReceiver.PUSH_NOTIF_KEY, msgBody, RNBAlarmReceiver.PUSH_NOTIF_KEY, "1" );
        }
    }

    /**
     * timeStampSeconds is a delay from now, not an absolute time; it must parse as a long or
     * Long.parseLong throws NumberFormatException, and zero or less schedules nothing.
     */
    public void ScheduleNotification( String notificationId, String message, String telemetryKey, String timeStampSeconds )
    {
        Log.d(TAG,"ScheduleNotification");

        long timeStampLong = Long.parseLong(timeStampSeconds);

        if ( timeStampLong > 0 )
        {
            long timeStampMilli = timeStampLong*1000;

            Alarm scheduledAlarm = _scheduledAlarms.get( notificationId );
            // Example: now = 1,000,000 ms and "60" give 1,060,000; if this id's pending alarm is
            // due at 1,030,000, the call is dropped, while "10" (1,010,000) would replace it.
            long msTimeStamp = System.currentTimeMillis() + timeStampMilli;
            // An alarm still pending for this id is replaced only by one due earlier; a later or
            // equal time is dropped.
            if ( null != scheduledAlarm && scheduledAlarm.msTimeStamp > System.currentTimeMillis() && msTimeStamp >= scheduledAlarm.msTimeStamp )
            {
                Log.d(TAG,"ScheduleNotification alarm not scheduled " + notificationId);
            }
            else
            {
                SetAlarm( new Alarm(notificationId,message,telemetryKey,msTimeStamp) );
            }
        }
    }

    /**
     * Turns the alarm into a broadcast to RNBAlarmReceiver, registers it, and records it in the
     * map only after the AlarmManager call returns.
     */
    private void SetAlarm( Alarm alarm )
    {
        // The seconds value is only logged; the alarm itself uses the absolute msTimeStamp.
        long seconds = (alarm.msTimeStamp - System.currentTimeMillis()) / 1000;
        Log.d(TAG, "SetAlarm " + alarm.notificationId + " in " + seconds + " seconds");

        Context currentActivity = UnityPlayer.currentActivity;

        // Fall back to the service context when no Unity activity is running
        if(currentActivity == null){
            currentActivity = this;
        }

        Intent intent = new Intent( currentActivity, RNBAlarmReceiver.class);
        // labelRes is 0 when the app label is given as literal text, so nonLocalizedLabel is used;
        // otherwise the string resource is resolved.
        int appNameStringId = currentActivity.getApplicationInfo().labelRes;
        String appname;
        if (appNameStringId == 0) {
            appname = currentActivity.getApplicationInfo().nonLocalizedLabel.toString();
        } else {
            appname = currentActivity.getString(appNameStringId);
        }
        intent.putExtra( RNBAlarmReceiver.TITLE_KEY, appname );
        intent.putExtra( RNBAlarmReceiver.BODY_KEY, alarm.message );
        intent.putExtra( RNBAlarmReceiver.TELEMETRY_KEY, alarm.telemetryKey );
        intent.putExtra( RNBAlarmReceiver.PACKAGENAME_KEY, currentActivity.getPackageName() );
        intent.putExtra( RNBAlarmReceiver.TAG_KEY ,alarm.notificationId);

        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService( Context.ALARM_SERVICE );
        // The id's hash code as request code, with FLAG_UPDATE_CURRENT, gives one PendingIntent
        // per id; scheduling the same id again updates its extras, and AlarmManager replaces an
        // alarm set with an equal PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( currentActivity, alarm.notificationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            // Wakes the device up in Doze Mode
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,  alarm.msTimeStamp, pendingIntent );
        }
        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            // From Android 4.4, plain set() may be delivered late, so setExact keeps the requested
            // time; before that set() is exact.
            alarmManager.setExact( AlarmManager.RTC_WAKEUP, alarm.msTimeStamp, pendingIntent );
        }
        else
        { 
            alarmManager.set( AlarmManager.RTC_WAKEUP, alarm.msTimeStamp, pendingIntent );
        }

        // Any earlier record for this id is overwritten, so the map holds the latest time
        // scheduled.
        _scheduledAlarms.put(alarm.notificationId,alarm);
    }


    /**
     * Extras do not count when PendingIntents are matched, so an intent with the same receiver
     * class and the same request code matches the one SetAlarm registered.
     */
    public void CancelAlarm( String notificationId )
    {
        Log.i(TAG, "CancelAlarm called: "+ notificationId );

        Activity currentActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = ( AlarmManager ) currentActivity.getSystemService(Context.ALARM_SERVICE );

        Intent intent = new Intent( currentActivity, RNBAlarmReceiver.class );
        PendingIntent pendingIntent = PendingIntent.getBroadcast( currentActivity, notificationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try
        {
            alarmManager.cancel( pendingIntent );
            // Dropping the record lets a later ScheduleNotification for this id go ahead whatever
            // its time.
            if ( _scheduledAlarms.containsKey( notificationId) )
                _scheduledAlarms.remove( notificationId );
        }
        catch ( Exception ex)
        {
            // The failure is only logged, and the map record stays in place.
            Log.i( TAG, "AlarmManager update was not canceled. " + notificationId );
        }
    }

}
