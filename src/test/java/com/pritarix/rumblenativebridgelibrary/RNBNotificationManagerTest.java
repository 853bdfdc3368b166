/*
 * Robolectric tests that pin down how RNBNotificationManager and RNBAlarmReceiver behave toward
 * the game, the alarm clock and the push service. Before each test, a fresh activity is made the
 * app's launcher and UnityPlayer.currentActivity. Tests call the singleton's
 * ScheduleNotification(tag, body, telemetry, seconds) and CancelAlarm(tag). They then inspect the
 * shadow AlarmManager's alarms and the extras of each alarm's PendingIntent. Firing sends those
 * PendingIntents and idles the main looper to run the receiver. Push tests clear the activity and
 * call onMessageReceived on a service that Robolectric builds.
 */
package com.pritarix.rumblenativebridgelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.Map;

/** The game's part: its activity is UnityPlayer.currentActivity and the app's launcher. */
@RunWith(RobolectricTestRunner.class)
public class RNBNotificationManagerTest
{
    private Activity game;
    private AlarmManager alarmManager;

    @Before
    public void startGame()
    {
        game = Robolectric.buildActivity( Activity.class ).setup().get();
        IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
        launcher.addCategory( Intent.CATEGORY_LAUNCHER );
        // Without a launcher entry for this activity, the tap intent checked in
        // firedAlarmPostsNotificationThatOpensTheGame would have no game component to compare
        // against.
        shadowOf( game.getPackageManager() ).addIntentFilterForActivity( game.getComponentName(), launcher );
        UnityPlayer.currentActivity = game;
        alarmManager = game.getSystemService( AlarmManager.class );
    }

    /**
     * Queries the shadow each time, so every call reflects the alarms after the latest schedule or
     * cancel.
     */
    private List<ScheduledAlarm> alarms()
    {
        return shadowOf( alarmManager ).getScheduledAlarms();
    }

    private static long secondsAhead( ScheduledAlarm alarm )
    {
        // Rounds milliseconds-ahead to whole seconds so time spent since scheduling doesn't break
        // exact equality. For example, 29 996 ms gives 30.
        return Math.round( ( alarm.getTriggerAtMs() - System.currentTimeMillis() ) / 1000.0 );
    }

    private static Intent broadcast( ScheduledAlarm alarm )
    {
        // Returns the broadcast Intent wrapped inside the alarm's PendingIntent, which is where
        // the notification's extras travel.
        return shadowOf( alarm.operation ).getSavedIntent();
    }

    @Test
    public void scheduleSetsOneExactAlarmCarryingTheNotification()
    {
        RNBNotificationManager.getInstance().ScheduleNotification( "schedule", "Come back", "tk1", "60" );

        assertEquals( 1, alarms().size() );
        ScheduledAlarm alarm = alarms().get( 0 );
        // Together these asserts require a wall-clock wake-up alarm with an exact window that may
        // fire in idle mode.
        assertEquals( AlarmManager.RTC_WAKEUP, alarm.getType() );
        assertEquals( ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs() );
        assertTrue( alarm.isAllowWhileIdle() );
        assertEquals( 60, secondsAhead( alarm ) );
        Intent intent = broadcast( alarm );
        assertEquals( RNBAlarmReceiver.class.getName(), intent.getComponent().getClassName() );
        // The title is fixed to "Native Bridge" whatever the caller passes, while body, telemetry
        // and tag come from the arguments.
        assertEquals( "Native Bridge", intent.getStringExtra( RNBAlarmReceiver.TITLE_KEY ) );
        assertEquals( "Come back", intent.getStringExtra( RNBAlarmReceiver.BODY_KEY ) );
        assertEquals( "tk1", intent.getStringExtra( RNBAlarmReceiver.TELEMETRY_KEY ) );
        assertEquals( game.getPackageName(), intent.getStringExtra( RNBAlarmReceiver.PACKAGENAME_KEY ) );
        assertEquals( "schedule", intent.getStringExtra( RNBAlarmReceiver.TAG_KEY ) );
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheGame() throws Exception
    {
        RNBNotificationManager.getInstance().ScheduleNotification( "fire", "Energy full", "tk2", "5" );
        // A second alarm under another tag checks that posting both doesn't replace the "fire"
        // notification, since each is keyed by its own tag with id 0.
        RNBNotificationManager.getInstance().ScheduleNotification( "fire later", "Chest open", "tk3", "9" );

        for ( ScheduledAlarm alarm : alarms() )
            alarm.operation.send();
        // Both broadcasts only run once the main looper is idled.
        shadowOf( Looper.getMainLooper() ).idle();

        Notification notification = shadowOf( game.getSystemService( NotificationManager.class ) ).getNotification( "fire", 0 );
        assertNotNull( notification );
        assertEquals( "Native Bridge", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Energy full", notification.extras.getString( Notification.EXTRA_TEXT ) );
        assertNotNull( notification.getSmallIcon() );
        assertEquals( RNBAlarmReceiver.channelId, notification.getChannelId() );
        // Tapping must open the game's launcher activity with FROM_NOTIF_KEY set to true and the
        // original telemetry key, and the PendingIntent must still be live.
        Intent tap = shadowOf( notification.contentIntent ).getSavedIntent();
        assertEquals( game.getComponentName(), tap.getComponent() );
        assertTrue( tap.getBooleanExtra( RNBAlarmReceiver.FROM_NOTIF_KEY, false ) );
        assertEquals( "tk2", tap.getStringExtra( RNBAlarmReceiver.TELEMETRY_KEY ) );
        assertFalse( shadowOf( notification.contentIntent ).isCanceled() );
    }

    @Test
    public void cancelRemovesOnlyThatIdsAlarm()
    {
        RNBNotificationManager.getInstance().ScheduleNotification( "cancelled", "a", "tk", "60" );
        RNBNotificationManager.getInstance().ScheduleNotification( "kept", "b", "tk", "90" );

        RNBNotificationManager.getInstance().CancelAlarm( "cancelled" );

        assertEquals( 1, alarms().size() );
        assertEquals( "kept", broadcast( alarms().get( 0 ) ).getStringExtra( RNBAlarmReceiver.TAG_KEY ) );
    }

    @Test
    public void pushMessageBecomesOneSecondAlarmWithoutTheGame() throws Exception
    {
        Intent pushEvent = new Intent( "com.google.firebase.MESSAGING_EVENT" ).setPackage( game.getPackageName() );
        // Checks that the manifest routes the push service's MESSAGING_EVENT for this package to
        // RNBNotificationManager.
        assertEquals( RNBNotificationManager.class.getName(), game.getPackageManager().resolveService( pushEvent, 0 ).serviceInfo.name );
        UnityPlayer.currentActivity = null;
        RNBNotificationManager service = Robolectric.setupService( RNBNotificationManager.class );

        service.onMessageReceived( new RemoteMessage( Map.of( "message", "New event" ), null ) );

        assertEquals( 1, alarms().size() );
        // A push is turned into an alarm one second ahead under the reserved PUSH_NOTIF_KEY tag.
        assertEquals( 1, secondsAhead( alarms().get( 0 ) ) );
        Intent intent = broadcast( alarms().get( 0 ) );
        assertEquals( RNBAlarmReceiver.PUSH_NOTIF_KEY, intent.getStringExtra( RNBAlarmReceiver.TAG_KEY ) );
        assertEquals( "New event", intent.getStringExtra( RNBAlarmReceiver.BODY_KEY ) );

        // Waits past the first push alarm's trigger time. The second message must still replace
        // it, even though for scheduled tags a later time never replaces a pending alarm.
        Thread.sleep( 1100 );
        service.onMessageReceived( new RemoteMessage( Map.of( "message", "Next event" ), null ) );
        assertEquals( "Next event", broadcast( alarms().get( 0 ) ).getStringExtra( RNBAlarmReceiver.BODY_KEY ) );
    }

    @Test
    public void sameIdKeepsTheEarliestTime()
    {
        RNBNotificationManager manager = RNBNotificationManager.getInstance();
        manager.ScheduleNotification( "earliest", "first", "tk", "60" );
        // The later time and the equal time below both leave the first alarm and its body
        // unchanged.
        manager.ScheduleNotification( "earliest", "later", "tk", "120" );
        manager.ScheduleNotification( "earliest", "equal", "tk", "60" );
        assertEquals( "first", broadcast( alarms().get( 0 ) ).getStringExtra( RNBAlarmReceiver.BODY_KEY ) );

        // Only a strictly sooner time replaces the alarm, and the tag still holds a single alarm.
        manager.ScheduleNotification( "earliest", "sooner", "tk", "30" );
        assertEquals( 1, alarms().size() );
        assertEquals( 30, secondsAhead( alarms().get( 0 ) ) );
        assertEquals( "sooner", broadcast( alarms().get( 0 ) ).getStringExtra( RNBAlarmReceiver.BODY_KEY ) );
    }

    @Test
    public void cancelledIdCanBeScheduledAgainLater()
    {
        RNBNotificationManager manager = RNBNotificationManager.getInstance();
        manager.ScheduleNotification( "again", "first", "tk", "30" );
        manager.CancelAlarm( "again" );
        // After a cancel, a later time is accepted again, so CancelAlarm also drops the tag's kept
        // earliest time.
        manager.ScheduleNotification( "again", "second", "tk", "60" );

        assertEquals( 1, alarms().size() );
        assertEquals( 60, secondsAhead( alarms().get( 0 ) ) );
    }

    @Test
    public void nonPositiveDelaySetsNothingAndNonNumericThrows()
    {
        RNBNotificationManager manager = RNBNotificationManager.getInstance();
        // Zero and negative delays are ignored silently rather than firing at once.
        manager.ScheduleNotification( "zero", "m", "tk", "0" );
        manager.ScheduleNotification( "negative", "m", "tk", "-5" );
        assertEquals( 0, alarms().size() );

        // Text that isn't a number isn't caught and reaches the caller as NumberFormatException.
        assertThrows( NumberFormatException.class, () -> manager.ScheduleNotification( "text", "m", "tk", "soon" ) );
    }

    /**
     * Delivers one push to a newly set-up service and returns the body of the next alarm, or null
     * if no alarm is set or it carries no body.
     */
    private String pushedBody( Map<String,String> data, RemoteMessage.Notification notification )
    {
        Robolectric.setupService( RNBNotificationManager.class ).onMessageReceived( new RemoteMessage( data, notification ) );
        ScheduledAlarm alarm = shadowOf( alarmManager ).getNextScheduledAlarm();
        return alarm == null ? null : broadcast( alarm ).getStringExtra( RNBAlarmReceiver.BODY_KEY );
    }

    @Test
    public void pushBodyIsMessageThenAlertAndNotificationOverrides()
    {
        UnityPlayer.currentActivity = null;
        // In the data, "message" beats "alert", which is used only when "message" is absent.
        assertEquals( "m", pushedBody( Map.of( "alert", "a", "message", "m" ), null ) );
        assertEquals( "a", pushedBody( Map.of( "alert", "a" ), null ) );
        // A notification part overrides the data, and its null body still wins, which yields null.
        // An empty "message" also yields null.
        assertEquals( "n", pushedBody( Map.of( "message", "m" ), new RemoteMessage.Notification( "n" ) ) );
        assertEquals( null, pushedBody( Map.of( "message", "m" ), new RemoteMessage.Notification( null ) ) );
        assertEquals( null, pushedBody( Map.of( "message", "" ), null ) );
    }
}
