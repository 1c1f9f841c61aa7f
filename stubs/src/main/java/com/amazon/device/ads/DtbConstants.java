/* Stand-in for the Amazon Publisher Services SDK's DtbConstants (ad SDK): the class the project probes for. */
package com.amazon.device.ads;

public final class DtbConstants {
    private DtbConstants() {
    }
}
