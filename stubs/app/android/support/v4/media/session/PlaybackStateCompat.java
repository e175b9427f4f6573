// Stand-in for the support library's PlaybackStateCompat (served only from Google's repository):
// just the members ServicioMusica calls, handing on to PlaybackState.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public class PlaybackStateCompat {
    public static final long ACTION_PLAY = PlaybackState.ACTION_PLAY;
    public static final long ACTION_PAUSE = PlaybackState.ACTION_PAUSE;
    public static final long ACTION_PLAY_PAUSE = PlaybackState.ACTION_PLAY_PAUSE;
    public static final long ACTION_SKIP_TO_NEXT = PlaybackState.ACTION_SKIP_TO_NEXT;
    public static final long ACTION_SKIP_TO_PREVIOUS = PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    public static final long ACTION_SEEK_TO = PlaybackState.ACTION_SEEK_TO;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;
    public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;

    /**
     * The support class exposes the framework state through getPlaybackState(), not as a public
     * field.
     */
    public final PlaybackState marco;

    private PlaybackStateCompat(PlaybackState marco) { this.marco = marco; }

    public static class Builder {
        private final PlaybackState.Builder b = new PlaybackState.Builder();

        public Builder setActions(long acciones) { b.setActions(acciones); return this; }
        public Builder setState(int estado, long pos, float velocidad) { b.setState(estado, pos, velocidad); return this; }
        public PlaybackStateCompat build() { return new PlaybackStateCompat(b.build()); }
    }
}
