// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
