/*
 * Plain holder for one photo's title, comment, date and full and thumbnail image URLs, with a
 * getter and a setter for each. Nothing is validated, and every field stays null until its setter
 * is called.
 */
package com.ralvotro.es.common;

/**
 * 写真1枚の情報
 */
public class PhotoInfo {
    private String mTitle;
    private String mComment;
    private String mDate;
    private String mImageUrl;
    private String mThumbUrl;

    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }
    public String getComment() {
        return mComment;
    }
    public void setComment(String comment) {
        mComment = comment;
    }
    public String getDate() {
        return mDate;
    }
    public void setDate(String date) {
        mDate = date;
    }
    public String getImageUrl() {
        return mImageUrl;
    }
    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
    public String getThumbUrl() {
        return mThumbUrl;
    }
    public void setThumbUrl(String thumbUrl) {
        mThumbUrl = thumbUrl;
    }
}
