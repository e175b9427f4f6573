// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor.localization;

public class ContentCountry {
    public ContentCountry(String pais) {}
}
