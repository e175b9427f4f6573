// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
// getInfo fetches the watch page through the Downloader given to NewPipe.init, from the origin in
// the system property "youtube" when set, and reads the audio streams from its JSON answer:
// {"audioStreams": [{"url" or "manifest", "format", "delivery", "bitrate", "itag"}]}; a relative
// url is taken against the watch URL.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public class StreamInfo {
    private final List<AudioStream> audioStreams = new ArrayList<>();

    public List<AudioStream> getAudioStreams() { return audioStreams; }

    public static StreamInfo getInfo(ServiceList servicio, String url) throws IOException, ExtractionException {
        String origen = System.getProperty("youtube");
        if (origen != null) url = url.replace("https://www.youtube.com", origen);
        Response r = NewPipe.getDownloader().execute(new Request("GET", url, Collections.emptyMap(), null));
        if (r.responseCode() != 200) throw new ExtractionException("HTTP " + r.responseCode() + " en " + url);
        StreamInfo info = new StreamInfo();
        try {
            JSONArray arr = new JSONObject(r.responseBody()).getJSONArray("audioStreams");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                boolean esUrl = o.has("url");
                info.audioStreams.add(new AudioStream(
                        esUrl ? URI.create(url).resolve(o.getString("url")).toString() : o.getString("manifest"),
                        esUrl, MediaFormat.valueOf(o.getString("format")),
                        DeliveryMethod.valueOf(o.optString("delivery", "PROGRESSIVE_HTTP")),
                        o.optInt("bitrate"), o.optInt("itag")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new ExtractionException("respuesta ilegible: " + e.getMessage());
        }
        return info;
    }
}
