package com.calvodex.sdpod.v3api.entity;

/**
 * Values per data type (Field.getType).
 */
public class FieldTypes {
    /**
     * The value a field of the data type takes when none is given: 0 for numbers and date-times,
     * false for booleans, "" for text.
     */
    public static Object getDefaultValue(String type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case "LONG":
            case "INTEGER":
            case "DOUBLE":
            case "DATETIME":
                return 0;
            case "BOOLEAN":
                return false;
            default:
                return "";
        }
    }
}
