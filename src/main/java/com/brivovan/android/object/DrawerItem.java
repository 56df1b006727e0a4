/*
 * Holds one drawer entry and sends its clicks to the listener given at construction. All fields
 * are set once there and have no setters, so an item never changes. The three type checks below
 * each compare the type number, letting a caller pick a layout.
 */
package com.brivovan.android.object;

import com.brivovan.android.callback.OnDrawerItemClickListener;

/**
 * One entry of the navigation drawer. Types: 0 header, 1 row, 2 row with icon, 3 row with text.
 */
public class DrawerItem {
    private long id;
    private int type;
    private String title;
    private String text;
    private String iconUrl;
    private int iconResource;
    private OnDrawerItemClickListener listener;

    public DrawerItem(long id, int type, String title, String text, String iconUrl, int iconResource,
                      OnDrawerItemClickListener listener) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.text = text;
        this.iconUrl = iconUrl;
        this.iconResource = iconResource;
        this.listener = listener;
    }

    /**
     * Hands this item to its listener; an item without a listener does nothing.
     */
    public void onClick() {
        if (listener != null) {
            // The item passes itself, so one listener shared by several items can tell them apart,
            // for example by getId.
            listener.OnClick(this);
        }
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * A type-1 row, or any type outside 0 to 3, gives false here and in the two checks below.
     */
    public boolean isHeader() {
        return type == 0;
    }

    public boolean isRowWithIcon() {
        return type == 2;
    }

    public boolean isRowWithText() {
        return type == 3;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIconResource() {
        return iconResource;
    }
}
