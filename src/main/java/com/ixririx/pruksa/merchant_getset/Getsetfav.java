/*
 * Plain holder for one favourite store; every value is text, and each getter returns what its
 * setter stored, or null.
 */
package com.ixririx.pruksa.merchant_getset;

/**
 * One favourite store, as kept in the favourite table.
 */
public class Getsetfav {
    /**
     * Pairs with the favourite table's store_id primary key.
     */
    private String storeId;
    private String name;
    private String address;
    private String storeLogo;
    /**
     * Pairs with the table's store_image column.
     */
    private String storeImage;
    /**
     * Kept as text, since the table's distance column is TEXT.
     */
    private String distance;
    private String categoryId;

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStoreLogo() {
        return storeLogo;
    }

    public void setStoreLogo(String storeLogo) {
        this.storeLogo = storeLogo;
    }

    public String getStoreImage() {
        return storeImage;
    }

    public void setStoreImage(String storeImage) {
        this.storeImage = storeImage;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
}
