// Stand-in for the support library's MediaSessionCompat (served only from Google's repository):
// just the members ServicioMusica calls, handing on to MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;

public class MediaSessionCompat {
    private final MediaSession sesion;

    public MediaSessionCompat(Context ctx, String etiqueta) { sesion = new MediaSession(ctx, etiqueta); }

    public static final class Token {
        public final MediaSession.Token marco;

        Token(MediaSession.Token marco) { this.marco = marco; }
    }

    public abstract static class Callback {
        final MediaSession.Callback marco = new MediaSession.Callback() {
            @Override public void onPlay() { Callback.this.onPlay(); }
            @Override public void onPause() { Callback.this.onPause(); }
            @Override public void onSkipToNext() { Callback.this.onSkipToNext(); }
            @Override public void onSkipToPrevious() { Callback.this.onSkipToPrevious(); }
            @Override public void onStop() { Callback.this.onStop(); }
            @Override public void onSeekTo(long pos) { Callback.this.onSeekTo(pos); }
        };

        public void onPlay() {}
        public void onPause() {}
        public void onSkipToNext() {}
        public void onSkipToPrevious() {}
        public void onStop() {}
        public void onSeekTo(long pos) {}
    }

    /**
     * A null callback throws NullPointerException here, whereas the support class accepts null to
     * clear it.
     */
    public void setCallback(Callback c) { sesion.setCallback(c.marco); }
    public boolean isActive() { return sesion.isActive(); }
    public void setActive(boolean activa) { sesion.setActive(activa); }
    public Token getSessionToken() { return new Token(sesion.getSessionToken()); }
    public void setMetadata(MediaMetadataCompat md) { sesion.setMetadata(md.marco); }
    public void setPlaybackState(PlaybackStateCompat e) { sesion.setPlaybackState(e.marco); }
    public void release() { sesion.release(); }
}
