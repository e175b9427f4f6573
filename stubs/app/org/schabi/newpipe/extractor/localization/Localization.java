// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor.localization;

public class Localization {
    public Localization(String idioma, String pais) {}
}
