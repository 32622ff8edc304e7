package com.ixririx.pruksa.DrawerNew;

/**
 * One drawer or menu entry: a fixed menu id (where given), its title, icon and badge count, and
 * whether it is highlighted or has unread items.
 */
public class NavDrawerItemNew {
    private int id;
    private String title;
    private int icon;
    private int count = 0;
    private boolean read = true;
    private boolean selected = false;

    public NavDrawerItemNew(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public NavDrawerItemNew(String title, int icon, int count) {
        this(title, icon);
        this.count = count;
    }

    public NavDrawerItemNew(int id, String title, int icon) {
        this(title, icon);
        this.id = id;
    }

    public NavDrawerItemNew(int id, String title, int icon, int count) {
        this(id, title, icon);
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
