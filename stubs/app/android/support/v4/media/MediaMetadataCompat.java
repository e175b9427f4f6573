// Stand-in for the support library's MediaMetadataCompat (served only from Google's repository):
// just the members ServicioMusica calls, handing on to MediaMetadata.
package android.support.v4.media;

import android.graphics.Bitmap;
import android.media.MediaMetadata;

public class MediaMetadataCompat {
    public static final String METADATA_KEY_TITLE = MediaMetadata.METADATA_KEY_TITLE;
    public static final String METADATA_KEY_ARTIST = MediaMetadata.METADATA_KEY_ARTIST;
    public static final String METADATA_KEY_DURATION = MediaMetadata.METADATA_KEY_DURATION;
    public static final String METADATA_KEY_ALBUM_ART = MediaMetadata.METADATA_KEY_ALBUM_ART;

    /**
     * The support class exposes the framework object through getMediaMetadata(), not as a public
     * field.
     */
    public final MediaMetadata marco;

    private MediaMetadataCompat(MediaMetadata marco) { this.marco = marco; }

    public static class Builder {
        private final MediaMetadata.Builder b = new MediaMetadata.Builder();

        public Builder putString(String clave, String valor) { b.putString(clave, valor); return this; }
        public Builder putLong(String clave, long valor) { b.putLong(clave, valor); return this; }
        public Builder putBitmap(String clave, Bitmap valor) { b.putBitmap(clave, valor); return this; }
        public MediaMetadataCompat build() { return new MediaMetadataCompat(b.build()); }
    }
}
