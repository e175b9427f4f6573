// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends ExtractionException {
    public ReCaptchaException(String mensaje, String url) { super(mensaje); }
}
