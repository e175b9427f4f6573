// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader descargador;

    public static void init(Downloader d, Localization idioma, ContentCountry pais) { descargador = d; }

    public static Downloader getDownloader() { return descargador; }
}
