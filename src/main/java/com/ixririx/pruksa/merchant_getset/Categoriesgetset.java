/*
 * Plain holder for one category's id, name, image and type, each kept as text exactly as set and
 * null until its setter is called; nothing here checks or converts the values.
 */
package com.ixririx.pruksa.merchant_getset;

/**
 * One store category.
 */
public class Categoriesgetset {
    private String categoryId;
    private String name;
    private String image;
    private String type;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
