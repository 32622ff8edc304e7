/*
 * Plain holder for one store record; every value, including coordinates, distance and rating, is
 * kept as text and returned unchanged. AdapterStoreList reads the name, address, distance, logo
 * and thumbnail to draw a row, and an instance whose name is null is drawn as an empty, zero-size
 * row.
 */
package com.ixririx.pruksa.merchant_getset;

/**
 * One store of the merchant listing, as the merchant server sends it.
 */
public class Storegetset {
    private String storeId;
    private String branchId;
    /**
     * A null name here makes AdapterStoreList collapse the row instead of drawing it.
     */
    private String name;
    private String type;
    /**
     * May hold HTML markup; the list renders it with Html.fromHtml, and null shows as an empty
     * line.
     */
    private String address;
    private String description;
    /**
     * Text, not a number: parse it before any numeric use, where a malformed value makes
     * Double.parseDouble throw NumberFormatException.
     */
    private String latitude;
    private String longitude;
    /**
     * Shown as sent with "Km" appended, so any rounding must happen before it is set.
     */
    private String distance;
    private String email;
    private String phoneNo;
    private String website;
    private String featured;
    private String images;
    private String morePhoto;
    /**
     * A file name under uploads/images/store/logo/ on the merchant server; the list encodes its
     * spaces as %20 before loading it.
     */
    private String storeLogo;
    /**
     * Read as a file name under uploads/images/store/; the list strips square brackets and double
     * quotes from it, so a value such as ["a.jpg"] still loads.
     */
    private String thumbnail;
    private String businessHours;
    private String openStatus;
    private String categoryId;
    private String createdAt;
    private String updatedAt;
    private String isVerified;
    private String overall;
    private String rating;
    private String smsNo;
    private String totalReview;

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFeatured() {
        return featured;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getMorePhoto() {
        return morePhoto;
    }

    public void setMorePhoto(String morePhoto) {
        this.morePhoto = morePhoto;
    }

    /**
     * Null leaves the logo view empty in the list instead of loading an image.
     */
    public String getStoreLogo() {
        return storeLogo;
    }

    public void setStoreLogo(String storeLogo) {
        this.storeLogo = storeLogo;
    }

    /**
     * Null clears the photo view and cancels any pending load for it.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getBusinessHours() {
        return businessHours;
    }

    public void setBusinessHours(String businessHours) {
        this.businessHours = businessHours;
    }

    public String getOpenStatus() {
        return openStatus;
    }

    public void setOpenStatus(String openStatus) {
        this.openStatus = openStatus;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setIsVerified(String isVerified) {
        this.isVerified = isVerified;
    }

    public void setOverall(String overall) {
        this.overall = overall;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setSmsNo(String smsNo) {
        this.smsNo = smsNo;
    }

    public void setTotalReview(String totalReview) {
        this.totalReview = totalReview;
    }
}
