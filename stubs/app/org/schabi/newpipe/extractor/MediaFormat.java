// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    M4A("audio/mp4"), WEBMA("audio/webm"), OPUS("audio/ogg");

    private final String mimeType;

    MediaFormat(String mimeType) { this.mimeType = mimeType; }

    public String getMimeType() { return mimeType; }
}
