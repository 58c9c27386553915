// Stand-in for the Hivex location SDK (com.hivex.smartposition.SmartPosition), not served: the
// positioning modes.
package com.hivex.smartposition;

public final class SmartPosition {

    public enum Mode {
        LOW_POWER,
        BALANCED,
        HIGH_ACCURACY
    }

    private SmartPosition() {
    }
}
