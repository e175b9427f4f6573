// Stand-in for the RAID music server and for YouTube, which can't be had here: a JDK HttpServer on
// loopback serving a folder, with byte ranges. As the music server: /audio/ID, /img/ID, /letra/ID
// (files audio/ID, img/ID, letra/ID; the query is ignored). As YouTube: /watch?v=ID answers the file
// watch/ID (the stream list as JSON), and any other path the file of that name (the streams).
// Tests and the README start use it; it is not part of the app.
package com.elsazo.musica.suplente;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServidorSuplente {
    private static final Pattern RANGO = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** Sirve la carpeta y devuelve su origen, http://127.0.0.1:PUERTO. */
    public static String iniciar(File carpeta) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            try (ex) {
                String ruta = ex.getRequestURI().getPath(), q = ex.getRequestURI().getQuery();
                if (ruta.equals("/watch") && q != null && q.startsWith("v=")) ruta = "/watch/" + q.substring(2);
                File f = new File(carpeta, ruta);
                if (ruta.contains("..") || !f.isFile()) { ex.sendResponseHeaders(404, -1); return; }
                long total = f.length(), desde = 0, hasta = total - 1;
                String rango = ex.getRequestHeaders().getFirst("Range");
                Matcher m = rango == null ? null : RANGO.matcher(rango);
                boolean parcial = m != null && m.matches();
                if (parcial) {
                    desde = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) hasta = Math.min(hasta, Long.parseLong(m.group(2)));
                    if (desde > hasta) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                        ex.sendResponseHeaders(416, -1); return;
                    }
                    ex.getResponseHeaders().set("Content-Range", "bytes " + desde + "-" + hasta + "/" + total);
                }
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                ex.sendResponseHeaders(parcial ? 206 : 200, hasta - desde + 1);
                try (RandomAccessFile ent = new RandomAccessFile(f, "r"); OutputStream sal = ex.getResponseBody()) {
                    ent.seek(desde);
                    byte[] buf = new byte[65536];
                    for (long restan = hasta - desde + 1; restan > 0; ) {
                        int n = ent.read(buf, 0, (int) Math.min(buf.length, restan));
                        if (n < 0) break;
                        sal.write(buf, 0, n); restan -= n;
                    }
                }
            }
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }
}
