// Stand-in for androidx.media's NotificationCompat.MediaStyle (served only from Google's
// repository): just the members ServicioMusica calls, handing on to Notification.MediaStyle.
package androidx.media.app;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

public class NotificationCompat {
    public static class MediaStyle extends androidx.core.app.NotificationCompat.Style {
        private final Notification.MediaStyle estilo = new Notification.MediaStyle();

        public MediaStyle setMediaSession(MediaSessionCompat.Token token) {
            estilo.setMediaSession(token.marco);
            return this;
        }

        public MediaStyle setShowActionsInCompactView(int... acciones) {
            estilo.setShowActionsInCompactView(acciones);
            return this;
        }

        @Override protected Notification.Style marco() { return estilo; }
    }
}
