/*
 * Fills grid cells with a shop's thumbnail and name, drawing the name in the colour given at
 * creation. The inflater, the shop list and thumbnail loading come from BaseShopAdapter. Cells are
 * recycled through a ViewHolder kept in the view's tag, so the two child views are looked up once
 * per inflated cell.
 */
package com.ralvotro.es.view.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.es.R;
import com.ralvotro.es.common.Category;
import com.ralvotro.es.common.ShopDesc;

import java.util.List;

/**
 * 店舗グリッド（サムネイルと店名）
 */
public class ShopGridAdapter extends BaseShopAdapter {
    /**
     * Fixed at construction and applied on every bind, so all cells share it.
     */
    private int mTextColor;

    public ShopGridAdapter(Context context, List<Category> categories, List<ShopDesc> shopInfoList, int textColor) {
        super(context, categories, shopInfoList);
        mTextColor = textColor;
    }

    private static class ViewHolder {
        ImageView thumb;
        TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A new cell is inflated only when the grid has none to recycle.
            convertView = mInflater.inflate(R.layout.shop_grid_item, parent, false);
            holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.shopGridThumb);
            holder.name = (TextView) convertView.findViewById(R.id.shopGridName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Read straight from the inherited shopInfoList by position.
        ShopDesc shop = shopInfoList.get(position);
        holder.name.setText(shop.getShop());
        holder.name.setTextColor(mTextColor);
        loadThumb(holder.thumb, shop);
        return convertView;
    }
}
