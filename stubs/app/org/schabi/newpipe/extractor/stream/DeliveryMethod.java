// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor.stream;

public enum DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }
