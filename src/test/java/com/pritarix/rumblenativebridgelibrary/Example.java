/*
 * Runs a narrated scenario under Robolectric that plays the game, the alarm clock and the push
 * service around RNBNotificationManager, printing each step. The game's activity is registered as
 * the app's launcher and published through UnityPlayer.currentActivity. The game then schedules
 * two tagged notifications, fires the earliest alarm and cancels the other. It then clears the
 * activity and hands a push message to a service instance built by Robolectric. printAlarms and
 * fireNextAlarm read the two manager fields, so they work only after run has assigned them.
 */
package com.pritarix.rumblenativebridgelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Map;

/**
 * Plays the library's hosts: the game, Android's alarm clock and the push service.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Test
    public void run() throws Exception
    {
        Activity game = Robolectric.buildActivity( Activity.class ).setup().get();
        IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
        launcher.addCategory( Intent.CATEGORY_LAUNCHER );
        // Registers the activity as the package's launcher so Robolectric's package manager can
        // resolve it as the app's entry activity, which a notification tap is expected to open.
        shadowOf( game.getPackageManager() ).addIntentFilterForActivity( game.getComponentName(), launcher );
        alarmManager = game.getSystemService( AlarmManager.class );
        notificationManager = game.getSystemService( NotificationManager.class );

        System.out.println( "Game: schedules daily_reward in 5 s and energy_full in 60 s" );
        // Publishes the running game where the library reads it; both scheduling calls below
        // depend on it being set first.
        UnityPlayer.currentActivity = game;
        // The delay is a string of seconds, and the tag is what a later CancelAlarm call uses to
        // find this alarm.
        RNBNotificationManager.getInstance().ScheduleNotification( "daily_reward", "Your daily reward is ready", "reward", "5" );
        RNBNotificationManager.getInstance().ScheduleNotification( "energy_full", "Your energy is full", "energy", "60" );
        printAlarms();

        System.out.println( "Android: the first alarm is due" );
        // Fires daily_reward, because at 5 s it is earlier than energy_full at 60 s.
        fireNextAlarm();

        System.out.println( "Game: cancels energy_full before it fires" );
        RNBNotificationManager.getInstance().CancelAlarm( "energy_full" );
        printAlarms();

        System.out.println( "Push service: a message arrives while the game is closed" );
        // Null stands for a closed game, so the push path has to work from the service's own
        // context.
        UnityPlayer.currentActivity = null;
        Robolectric.setupService( RNBNotificationManager.class )
                .onMessageReceived( new RemoteMessage( Map.of( "message", "A new event has started" ), null ) );
        printAlarms();

        System.out.println( "Android: the push alarm is due" );
        fireNextAlarm();
    }

    private void printAlarms()
    {
        if ( shadowOf( alarmManager ).getScheduledAlarms().isEmpty() )
            System.out.println( "  no alarm set" );
        for ( ScheduledAlarm alarm : shadowOf( alarmManager ).getScheduledAlarms() )
        {
            String tag = shadowOf( alarm.operation ).getSavedIntent().getStringExtra( RNBAlarmReceiver.TAG_KEY );
            // The trigger time is converted to seconds from now. Some milliseconds pass after
            // scheduling, so 59 993 ms rounds back to 60.
            long seconds = Math.round( ( alarm.getTriggerAtMs() - System.currentTimeMillis() ) / 1000.0 );
            System.out.println( "  alarm set: " + tag + " in " + seconds + " s" );
        }
    }

    private void fireNextAlarm() throws Exception
    {
        ScheduledAlarm alarm = shadowOf( alarmManager ).getNextScheduledAlarm();
        alarm.operation.send();
        // send() only queues the broadcast. Idling the main looper runs the receiver before the
        // notification is looked up.
        shadowOf( Looper.getMainLooper() ).idle();
        String tag = shadowOf( alarm.operation ).getSavedIntent().getStringExtra( RNBAlarmReceiver.TAG_KEY );
        // The notification is posted under the alarm's tag with id 0. If nothing matched, this
        // would be null and the next statement would throw.
        Notification notification = shadowOf( notificationManager ).getNotification( tag, 0 );
        System.out.println( "  notification posted: " + tag + " \""
                + notification.extras.getString( Notification.EXTRA_TITLE ) + "\" \""
                + notification.extras.getString( Notification.EXTRA_TEXT ) + "\"" );
    }
}
