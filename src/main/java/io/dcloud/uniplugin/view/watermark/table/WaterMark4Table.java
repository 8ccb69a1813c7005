package io.dcloud.uniplugin.view.watermark.table;

import android.content.Context;

import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;

/**
 * Table (engineering information) panel: a title and rows of key/value, laid out like the project
 * panel but a view of its own beside it, under its own name.
 */
public class WaterMark4Table extends WaterMark4Project {
    protected static WaterMark4Table tableInstance;

    public static WaterMark4Table newInstance(Context context) {
        if (tableInstance == null || tableInstance.getContext() != context) {
            tableInstance = new WaterMark4Table(context);
        }
        return tableInstance;
    }

    protected WaterMark4Table(Context context) {
        super(context);
    }
}
