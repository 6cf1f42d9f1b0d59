/*
 * Binds shop rows (thumbnail, name, address) for a StickyListHeaders list and supplies their
 * section headers. A row's header id is its category id. The header text is that id's name from
 * the inherited mCategoryNameMap. Text colour starts as black and can be changed with
 * setTextColor. The inflater, shop list and thumbnail loading come from BaseShopAdapter.
 */
package com.ralvotro.es.view.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.es.R;
import com.ralvotro.es.common.Category;
import com.ralvotro.es.common.ShopDesc;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 店舗リスト（カテゴリー名の見出し付き）。見出しは店のカテゴリーIDごとにまとまる
 */
public class ShopListAdapter extends BaseShopAdapter implements StickyListHeadersAdapter {
    /**
     * Applied to both the name and the address on every bind.
     */
    private int mTextColor = Color.BLACK;

    public ShopListAdapter(Context context, List<Category> categories, List<ShopDesc> shopInfoList) {
        super(context, categories, shopInfoList);
    }

    /**
     * Nothing is redrawn here, so rows already on screen keep the old colour until they are bound
     * again.
     */
    public void setTextColor(int color) {
        mTextColor = color;
    }

    private static class ViewHolder {
        ImageView thumb;
        TextView name;
        TextView address;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.shop_list_item, parent, false);
            holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.shopThumb);
            holder.name = (TextView) convertView.findViewById(R.id.shopName);
            holder.address = (TextView) convertView.findViewById(R.id.shopAddress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ShopDesc shop = shopInfoList.get(position);
        holder.name.setText(shop.getShop());
        holder.name.setTextColor(mTextColor);
        holder.address.setText(shop.getAddress());
        holder.address.setTextColor(mTextColor);
        loadThumb(holder.thumb, shop);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The header layout is cast to TextView below, so its root view has to be a TextView.
            convertView = mInflater.inflate(R.layout.shop_list_header, parent, false);
        }
        ((TextView) convertView).setText(mCategoryNameMap.get(shopInfoList.get(position).getCategoryId()));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The library puts neighbouring rows with equal ids under one header. For example,
        // category ids 1, 1, 2 give two headers, and 1, 2, 1 give three.
        return shopInfoList.get(position).getCategoryId();
    }
}
