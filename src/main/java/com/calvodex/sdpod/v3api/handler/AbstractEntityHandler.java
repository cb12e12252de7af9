package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The base of entity handlers.
 */
public abstract class AbstractEntityHandler implements APIHandler, EntityHandler {
    /**
     * A hook to set further values in a collection row written for the field; nothing by default.
     */
    public void setAdditionalValuesInRow(Row row, Field field) {
    }
}
