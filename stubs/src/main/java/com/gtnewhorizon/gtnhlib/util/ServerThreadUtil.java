// Stand-in for GTNHLib: com.gtnewhorizon.gtnhlib.util.ServerThreadUtil (no registry serves it); only what this mod uses.
package com.gtnewhorizon.gtnhlib.util;

public class ServerThreadUtil {
}
