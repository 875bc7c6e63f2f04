package tallavex;

import javax.microedition.lcdui.Image;

/** The program's version (major.minor, shown on the splash screen) and the update icon. */
public class VersionInfo {
    /**
     * Read together as major.minor, so 1 and 0 show as 1.0.
     */
    static int major = 1;
    static int minor = 0;
    static Image updateIcon;
}
