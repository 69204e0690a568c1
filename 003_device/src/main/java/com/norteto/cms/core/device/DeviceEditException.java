/*
 * Checked exception carrying one of the Consts result codes, the name of that code, and a separate
 * message that getMessage returns instead of the superclass message. The one-argument constructor
 * uses the code name as the message. The Throwable constructor keeps only the cause's message,
 * which may be null.
 */
package com.norteto.cms.core.device;

public final class DeviceEditException extends Exception {
    private final int errorCode;
    private final String errorMessage;
    private final String message; // nullable

    public DeviceEditException(int errorCode) {
        this(errorCode, Consts.getErrorCodeString(errorCode));
    }

    public DeviceEditException(int errorCode, String message) {
        this.errorCode = errorCode;
        this.errorMessage = Consts.getErrorCodeString(errorCode);
        this.message = message;
    }

    public DeviceEditException(int errorCode, Throwable throwable) {
        this(errorCode, throwable.getMessage());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
