package com.ixririx.pruksa.DrawerNew;

/**
 * One child row under a drawer entry: its title and badge count.
 */
public class NavDrawerItemChildNew {
    private String title;
    private int count = 0;

    public NavDrawerItemChildNew(String title) {
        this.title = title;
    }

    public NavDrawerItemChildNew(String title, int count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
