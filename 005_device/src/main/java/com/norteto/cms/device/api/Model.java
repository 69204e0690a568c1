package com.norteto.cms.device.api;

/**
 * Common contract for named objects: a name that may change, plus an ID.
 */
public interface Model {

    /**
     * @return Current name of object.
     */
    String getName();

    /**
     * @return ID of object.
     */
    String getId();
}
