package com.pp.sdk.bean;

/**
 * A click: the event fields and the page trail (frameTrac) the click came from.
 */
public class PPClickLog extends PPEventLog {
    public String frameTrac;

    @Override
    protected String getLogType() {
        return "click";
    }

    @Override
    protected String[] getFields() {
        String[] fields = super.getFields();
        String[] all = java.util.Arrays.copyOf(fields, fields.length + 1);
        all[fields.length] = frameTrac;
        return all;
    }
}
