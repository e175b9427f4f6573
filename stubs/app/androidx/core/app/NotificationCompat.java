// Stand-in for androidx.core's NotificationCompat (served only from Google's repository): just the
// members ServicioMusica calls, handing on to the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    public abstract static class Style {
        protected abstract Notification.Style marco();
    }

    public static class Builder {
        private final Notification.Builder b;

        /**
         * Uses the two-argument framework constructor, which exists only from API 26; the support
         * builder works on older versions too.
         */
        public Builder(Context ctx, String canal) { b = new Notification.Builder(ctx, canal); }

        public Builder setSmallIcon(int icono) { b.setSmallIcon(icono); return this; }
        public Builder setContentTitle(CharSequence t) { b.setContentTitle(t); return this; }
        public Builder setContentText(CharSequence t) { b.setContentText(t); return this; }
        public Builder setLargeIcon(Bitmap bmp) { b.setLargeIcon(bmp); return this; }
        public Builder setContentIntent(PendingIntent pi) { b.setContentIntent(pi); return this; }
        public Builder setVisibility(int v) { b.setVisibility(v); return this; }
        public Builder setOnlyAlertOnce(boolean s) { b.setOnlyAlertOnce(s); return this; }
        public Builder setShowWhen(boolean s) { b.setShowWhen(s); return this; }
        public Builder setOngoing(boolean s) { b.setOngoing(s); return this; }
        /**
         * A null style throws NullPointerException here, whereas the support builder accepts null.
         */
        public Builder setStyle(Style s) { b.setStyle(s.marco()); return this; }

        public Builder addAction(int icono, CharSequence titulo, PendingIntent pi) {
            b.addAction(new Notification.Action.Builder(icono, titulo, pi).build());
            return this;
        }

        public Notification build() { return b.build(); }
    }
}
