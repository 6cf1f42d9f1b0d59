/*
 * Abstract list adapter base that keeps shop descriptions and categories and leaves getView to
 * subclasses. The constructor builds two lookups once: a map from category id to category name,
 * and an array of the positions where each category section starts. Subclasses read
 * mSectionIndices and mCategoryNameMap when drawing rows. Because both are computed only at
 * construction, later changes to the passed lists do not update them. loadThumb loads a shop
 * thumbnail into an ImageView through Glide.
 */
package com.ralvotro.es.view.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralvotro.es.R;

import com.ralvotro.es.common.Category;
import com.ralvotro.es.common.ShopDesc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseShopAdapter extends BaseAdapter {
    protected String TAG = "ShopListAdapter";
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Positions in shopInfoList where a new category run begins; the first entry is 0 whenever the
     * list is non-empty.
     */
    protected int[] mSectionIndices;
    protected List<ShopDesc> shopInfoList = null;
    protected List<Category> categories;
    /**
     * Maps category id to category name; if two categories share an id, the later one's name wins.
     */
    protected HashMap<Integer, String> mCategoryNameMap;
    protected boolean isFavorite = false;

    public BaseShopAdapter(Context context, List<Category> categories, List<ShopDesc> shopInfoList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.categories = categories;
        this.shopInfoList = shopInfoList;
        mCategoryNameMap = createCategoryNameMap();
        mSectionIndices = getSectionIndices();
    }

    public BaseShopAdapter(Context context, List<Category> categories, List<ShopDesc> shopInfoList, boolean isFavorite) {
        mContext = context;
        // isFavorite is assigned before getSectionIndices runs, because that method reads it to
        // collapse everything into one section.
        this.isFavorite = isFavorite;
        mInflater = LayoutInflater.from(context);
        this.categories = categories;
        this.shopInfoList = shopInfoList;
        mCategoryNameMap = createCategoryNameMap();
        mSectionIndices = getSectionIndices();
    }

    @Override
    public int getCount() {
        return shopInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return shopInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    private HashMap<Integer, String> createCategoryNameMap() {
        HashMap<Integer, String> categoryNameMap = new HashMap<>();
        for (Category category : categories) {
            int categoryId = category.getCategoryId();
            String categoryName = category.getCategory();
            categoryNameMap.put(categoryId, categoryName);
        }
        return categoryNameMap;
    }

    /**
     * Walks shopInfoList once and records each index whose category id differs from the previous
     * entry's. Example: ids [3,3,5,5,3] give [0,2,4]. The list is therefore expected to be grouped
     * by category, since a repeated id after a gap opens a new section.
     */
    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<>();
        if (shopInfoList.size() == 0) {
            return new int[]{};
        }
        // Favorites are treated as a single section starting at 0, whatever their categories.
        if (isFavorite) {
            return new int[]{0};
        }
        int lastCategoryId = shopInfoList.get(0).getCategoryId();
        sectionIndices.add(0);
        for (int i = 1; i < shopInfoList.size(); i++) {
            if (shopInfoList.get(i).getCategoryId() != lastCategoryId) {
                lastCategoryId = shopInfoList.get(i).getCategoryId();
                sectionIndices.add(i);
            }
        }
        // Copies the boxed Integer list into the primitive array that callers use.
        int[] sections = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }
        Log.d(TAG, "section count = " + sections.length);
        return sections;
    }

    /** 店舗のサムネイルを読み込む (読み込み中はスピナー) */
    protected void loadThumb(ImageView imageView, ShopDesc shop) {
        // Glide ties the request to mContext and shows the loading spinner until the image
        // arrives, scaled to fit inside the view.
        Glide.with(mContext)
                .load(shop.getThumbUrl())
                .placeholder(R.drawable.loading_spinner)
                .fitCenter()
                .into(imageView);
    }
}
