package com.calvodex.sdpod.v3api;

/**
 * The old and new value of a field that an edit changes.
 */
public class FieldDiff
{
    public final Object oldValue;
    public final Object newValue;

    public FieldDiff(Object oldValue, Object newValue)
    {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
