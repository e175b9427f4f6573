// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
// The client that made a stream URL is read from its c= parameter; each client gets its own UA.
package org.schabi.newpipe.extractor.services.youtube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.schabi.newpipe.extractor.localization.Localization;

public final class YoutubeParsingHelper {
    private static final Pattern CLIENTE = Pattern.compile("[?&]c=([A-Za-z_]+)");

    private static boolean cliente(String url, String nombre) {
        Matcher m = CLIENTE.matcher(url);
        return m.find() && m.group(1).equals(nombre);
    }

    public static boolean isAndroidStreamingUrl(String url) { return cliente(url, "ANDROID"); }
    public static boolean isIosStreamingUrl(String url) { return cliente(url, "IOS"); }
    public static boolean isVisionOsStreamingUrl(String url) { return cliente(url, "VISIONOS"); }

    public static String getAndroidUserAgent(Localization l) { return "com.google.android.youtube (Linux; U; Android 15)"; }
    public static String getIosUserAgent(Localization l) { return "com.google.ios.youtube (iPhone; iOS 18)"; }
    public static String getVisionOsUserAgent(Localization l) { return "com.google.ios.youtube (Apple Vision; visionOS 2)"; }
}
