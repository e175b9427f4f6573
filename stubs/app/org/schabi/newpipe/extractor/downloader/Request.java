// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/**
 * Holds the four constructor arguments and returns each one unchanged.
 */
public class Request {
    private final String metodo, url;
    private final Map<String, List<String>> cabeceras;
    private final byte[] datos;

    public Request(String metodo, String url, Map<String, List<String>> cabeceras, byte[] datos) {
        this.metodo = metodo; this.url = url; this.cabeceras = cabeceras; this.datos = datos;
    }

    public String httpMethod() { return metodo; }
    public String url() { return url; }
    public Map<String, List<String>> headers() { return cabeceras; }
    public byte[] dataToSend() { return datos; }
}
