/*
 * Describes one shop in a category list, built from a JSON object and passed between Android
 * components as a Parcelable. The JSON constructor takes the category name and id from its caller
 * and every other field from the object. The Parcel constructor restores the same fourteen fields
 * in the order writeToParcel writes them. Only the shop id can change after construction.
 */
package com.ralvotro.es.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopDesc implements Parcelable {

    private String mCategory;
    private int mCategoryId;
    private int mShopId;
    private String mShop;
    private String mAddress;
    /**
     * Coordinates are kept as text. getString also accepts a numeric JSON value and returns its
     * text form.
     */
    private String mLatitude;
    private String mLongitude;
    private String mThumbUrl;
    private int mThumbImageWidth;
    private int mThumbImageHeight;
    private boolean mFavorite;
    private boolean mFavoriteButtonFlag;
    private boolean mMapButtonFlag;
    private String mShopPage;

    public String getCategory() {
        return mCategory;
    }
    public int getCategoryId() {
        return mCategoryId;
    }

    public int getShopId() {
        return mShopId;
    }

    public void setShopId(int shopid) {
        mShopId = shopid;
    }

    public String getShop() {
        return mShop;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public int getThumbImageWidth() {
        return mThumbImageWidth;
    }

    public int getThumbImageHeight() {
        return mThumbImageHeight;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public boolean isFavoriteButtonFlag() {
        return mFavoriteButtonFlag;
    }

    public boolean isMapButtonFlag() {
        return mMapButtonFlag;
    }

    public String getShopPage() {
        return mShopPage;
    }

    /**
     * Leaves all fields null, false or 0.
     */
    public ShopDesc() {
    }

    /**
     * Throws JSONException at the first missing key, so no partly filled ShopDesc is returned. The
     * reply's ThumbImage value becomes the thumbnail URL.
     */
    public ShopDesc(String category, int id, JSONObject jsonObject) throws JSONException {
        mCategory = category;
        mCategoryId = id;
        mShopId = jsonObject.getInt("ShopId");
        mShop = jsonObject.getString("Shop");
        mAddress = jsonObject.getString("Address");
        mLatitude = jsonObject.getString("Latitude");
        mLongitude = jsonObject.getString("Longitude");
        mThumbUrl = jsonObject.getString("ThumbImage");
        mThumbImageWidth = jsonObject.getInt("ThumbImageWidth");
        mThumbImageHeight = jsonObject.getInt("ThumbImageHeight");
        mFavorite = jsonObject.getBoolean("FavoriteFlag");
        mFavoriteButtonFlag = jsonObject.getBoolean("FavoriteButtonFlag");
        mMapButtonFlag = jsonObject.getBoolean("MapButtonFlag");
        mShopPage = jsonObject.getString("ShopPage");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in ShopDesc(Parcel) field for field.
        // Adding a field in only one place shifts every later value.
        dest.writeString(this.mCategory);
        dest.writeInt(this.mCategoryId);
        dest.writeInt(this.mShopId);
        dest.writeString(this.mShop);
        dest.writeString(this.mAddress);
        dest.writeString(this.mLatitude);
        dest.writeString(this.mLongitude);
        dest.writeString(this.mThumbUrl);
        dest.writeInt(this.mThumbImageWidth);
        dest.writeInt(this.mThumbImageHeight);
        // Each boolean travels as one byte, 1 for true and 0 for false.
        dest.writeByte(this.mFavorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mFavoriteButtonFlag ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mMapButtonFlag ? (byte) 1 : (byte) 0);
        dest.writeString(this.mShopPage);
    }

    protected ShopDesc(Parcel in) {
        this.mCategory = in.readString();
        this.mCategoryId = in.readInt();
        this.mShopId = in.readInt();
        this.mShop = in.readString();
        this.mAddress = in.readString();
        this.mLatitude = in.readString();
        this.mLongitude = in.readString();
        this.mThumbUrl = in.readString();
        this.mThumbImageWidth = in.readInt();
        this.mThumbImageHeight = in.readInt();
        // Any nonzero byte reads back as true.
        this.mFavorite = in.readByte() != 0;
        this.mFavoriteButtonFlag = in.readByte() != 0;
        this.mMapButtonFlag = in.readByte() != 0;
        this.mShopPage = in.readString();
    }

    /**
     * Android uses this static field to rebuild ShopDesc objects, singly or as arrays, from a
     * parcel.
     */
    public static final Parcelable.Creator<ShopDesc> CREATOR = new Parcelable.Creator<ShopDesc>() {
        @Override
        public ShopDesc createFromParcel(Parcel source) {
            return new ShopDesc(source);
        }

        @Override
        public ShopDesc[] newArray(int size) {
            return new ShopDesc[size];
        }
    };
}
