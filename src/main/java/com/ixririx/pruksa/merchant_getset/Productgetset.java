/*
 * Plain holder for one product's name, price, quantity and image; price and quantity are text, so
 * callers must parse them before any arithmetic.
 */
package com.ixririx.pruksa.merchant_getset;

/**
 * One product of a store.
 */
public class Productgetset {
    private String name;
    private String price;
    private String quantity;
    private String image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
