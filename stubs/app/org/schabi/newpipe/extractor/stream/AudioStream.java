// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * Holds the values that StreamInfo.getInfo passes in and returns them unchanged; only classes in
 * this package can call the constructor.
 */
public class AudioStream {
    private final String content;
    private final boolean url;
    private final MediaFormat format;
    private final DeliveryMethod deliveryMethod;
    private final int averageBitrate, itag;

    AudioStream(String content, boolean url, MediaFormat format, DeliveryMethod deliveryMethod, int averageBitrate, int itag) {
        this.content = content; this.url = url; this.format = format;
        this.deliveryMethod = deliveryMethod; this.averageBitrate = averageBitrate; this.itag = itag;
    }

    public String getContent() { return content; }
    public boolean isUrl() { return url; }
    public MediaFormat getFormat() { return format; }
    public DeliveryMethod getDeliveryMethod() { return deliveryMethod; }
    public int getAverageBitrate() { return averageBitrate; }
    public int getItag() { return itag; }
}
