/*
 * Posts a notification when a scheduled alarm broadcast arrives. onReceive reads the title, body,
 * package name, tag and telemetry key from the broadcast extras and builds a launch intent for
 * that package, marked as coming from a notification. It wraps that intent as the tap action of a
 * high-priority notification. It looks up icons by resource name in that package and, on Android
 * 8.0 and later, makes sure the channel exists. It then posts the notification under the tag, so a
 * new alarm with the same tag replaces the one already shown.
 */
package com.pritarix.rumblenativebridgelibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class RNBAlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "RNBAlarmReceiver";

    /**
     * Every notification goes on this one channel; on Android 8.0+ it is created with this id
     * before each post.
     */
    public static final String channelId = "default_channel_id";
    /**
     * Extra names shared with RNBNotificationManager, which sets TITLE, BODY, TELEMETRY,
     * PACKAGENAME and TAG on the alarm broadcast; FROM_NOTIF and TELEMETRY go on the intent that
     * launches the app.
     */
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String BODY_KEY = "BODY_KEY";
    public static final String TAG_KEY = "TAG_KEY";
    public static final String PACKAGENAME_KEY = "PACKAGENAME_KEY";
    public static final String FROM_NOTIF_KEY= "FROM_NOTIF_KEY";
    /**
     * Used by RNBNotificationManager as both the notification id and the telemetry key for push
     * messages.
     */
    public static final String PUSH_NOTIF_KEY= "PUSH_NOTIF_KEY";
    public static final String TELEMETRY_KEY = "TELEMETRY_KEY";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String title = intent.getStringExtra( TITLE_KEY );
        String msg = intent.getStringExtra( BODY_KEY );
        String packageName = intent.getStringExtra( PACKAGENAME_KEY );
        String tag = intent.getStringExtra( TAG_KEY );
        String telemetryKey = intent.getStringExtra( TELEMETRY_KEY );

        Log.d(TAG,"RNBAlarmReceiver - onReceive " + tag);

        PackageManager packManager = context.getPackageManager();
        // The extras let the launched activity tell that it was opened from this notification and
        // which telemetry key it carried.
        Intent activityIntent = packManager.getLaunchIntentForPackage( packageName );
        activityIntent.putExtra( FROM_NOTIF_KEY, true );
        activityIntent.putExtra( TELEMETRY_KEY, telemetryKey );
        // The tag's hash code is the request code, so FLAG_CANCEL_CURRENT replaces only the tap
        // intent of the notification this one replaces.
        PendingIntent contentIntent = PendingIntent.getActivity( context, tag.hashCode(), activityIntent, PendingIntent.FLAG_CANCEL_CURRENT );


        // Auto-cancel removes the notification once tapped; DEFAULT_ALL and high priority apply
        // sound, vibration and heads-up display where the channel does not govern them.
        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, channelId )
                .setContentTitle( title )
                .setContentText( msg )
                .setContentIntent( contentIntent )
                .setAutoCancel( true )
                .setDefaults( Notification.DEFAULT_ALL )
                .setPriority( NotificationCompat.PRIORITY_HIGH )
                .setWhen( System.currentTimeMillis() );

        int iconId = 0;

        // From Android 5.0 the status bar draws small icons by their alpha only, so a silhouette
        // drawable is looked up there instead of the launcher icon.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            iconId = context.getResources().getIdentifier( "icon_silhouette", "drawable", packageName );
        }
        else
        {
            iconId = context.getResources().getIdentifier( "ic_launcher", "drawable", packageName );
        }

        // getIdentifier returns 0 when no drawable of that name exists in the package, which
        // triggers the app_icon fallback.
        if ( iconId == 0 )
        {
            iconId = context.getResources().getIdentifier( "app_icon", "drawable", packageName );
        }

        if ( iconId != 0 )
        {
            builder.setSmallIcon( iconId );
            // The large icon is looked up by the app_icon name, whichever name supplied the small
            // icon.
            Bitmap iconBitmap = BitmapFactory.decodeResource( context.getResources(), context.getResources().getIdentifier("app_icon", "drawable", packageName ) );
            builder.setLargeIcon( iconBitmap );
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

        // Add a default notification channel for android 26+, example: Oreo
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Creating the channel on every alarm does no harm, because creating a channel whose
            // id already exists keeps the existing one.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel d_channel = new NotificationChannel( channelId, "default", importance);
            builder.setChannelId( channelId );
            notificationManager.createNotificationChannel( d_channel );
        }

        // The tag together with the fixed id 0 identifies the notification, so alarms for one
        // notification id replace each other's notification rather than stacking up.
        notificationManager.notify( tag, 0, builder.build() );
    }
}
