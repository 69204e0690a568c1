/*
 * Integer result codes for device-tree edits, with 0 meaning success and 1 to 6 naming a failure.
 * There is also a lookup that turns a failure code into the name of its constant. That lookup
 * returns null for OK and for any code outside 1 to 6.
 */
package com.norteto.cms.core.device;

public final class Consts {

    private Consts(){}

    public static final int OK                      = 0;
    public static final int NO_USER_PERMISSION      = 1;
    public static final int NO_LICENSE              = 2;
    public static final int INVALID_SETTINGS        = 3;
    public static final int UNREACHABLE             = 4;
    public static final int INCOMPATIBLE            = 5;
    public static final int UNAUTHORIZED            = 6;

    /**
     * Package-private, so only classes in this package can call it; DeviceEditException uses it to
     * fill in the code name it carries.
     */
    static String getErrorCodeString(int errorCode) {
        switch (errorCode) {
            case NO_USER_PERMISSION: return "NO_USER_PERMISSION";
            case NO_LICENSE:         return "NO_LICENSE";
            case INVALID_SETTINGS:   return "INVALID_SETTINGS";
            case UNREACHABLE:        return "UNREACHABLE";
            case INCOMPATIBLE:       return "INCOMPATIBLE";
            case UNAUTHORIZED:       return "UNAUTHORIZED";
            default:                 return null;
        }
    }

}
