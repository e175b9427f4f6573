// Stand-in for NewPipe Extractor (served only from JitPack): just the members MotorLocal calls.
package org.schabi.newpipe.extractor;

public enum ServiceList { YouTube }
