package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for the push service's message: its data payload and, when it has one, its
 * notification part, both as given by whoever delivers the message.
 */
public class RemoteMessage
{
    private final Map<String,String> data;
    private final Notification notification;

    /**
     * The real class is built from a Bundle, and its getData is never null. Here both parts are
     * taken exactly as given, including null.
     */
    public RemoteMessage( Map<String,String> data, Notification notification )
    {
        this.data = data;
        this.notification = notification;
    }

    public Map<String,String> getData()
    {
        return data;
    }

    /** Null when the message has no notification part. */
    public Notification getNotification()
    {
        return notification;
    }

    public static class Notification
    {
        private final String body;

        public Notification( String body )
        {
            this.body = body;
        }

        public String getBody()
        {
            return body;
        }
    }
}
