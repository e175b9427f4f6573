// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public class Response {
    private final int codigo;
    private final String cuerpo;

    public Response(int codigo, String mensaje, Map<String, List<String>> cabeceras, String cuerpo, String urlFinal) {
        this.codigo = codigo; this.cuerpo = cuerpo;
    }

    public int responseCode() { return codigo; }
    public String responseBody() { return cuerpo; }
}
