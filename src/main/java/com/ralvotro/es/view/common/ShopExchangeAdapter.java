/*
 * Shows a list of exchange shops as rows with a branch image, name and address. A row is inflated
 * only when there is none to reuse. Its three child views are then cached in a ViewHolder stored
 * as the row's tag. Every bind refills the row from the shop at that position, and Glide loads the
 * branch image behind a spinner placeholder.
 */
package com.ralvotro.es.view.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralvotro.es.R;
import com.ralvotro.es.common.ExchangeShop;

import java.util.ArrayList;

/**
 * 交換可能な店舗（支店）の一覧。行は支店画像・支店名・住所
 */
public class ShopExchangeAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held as passed. Count and items are read from it on each call.
     */
    private ArrayList<ExchangeShop> mExchangeShops;

    public ShopExchangeAdapter(Context context, ArrayList<ExchangeShop> exchangeShops) {
        mContext = context;
        mExchangeShops = exchangeShops;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mExchangeShops.size();
    }

    @Override
    public Object getItem(int position) {
        return mExchangeShops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow rows and not shops when the list changes.
        return position;
    }

    public static class ViewHolder {
        ImageView branchImage;
        TextView branchName;
        TextView branchAddress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so the holder is built and tagged
        // only here.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.shop_exchange_item, parent, false);
            holder.branchImage = (ImageView) convertView.findViewById(R.id.branchImage);
            holder.branchName = (TextView) convertView.findViewById(R.id.branchName);
            holder.branchAddress = (TextView) convertView.findViewById(R.id.branchAddress);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so the findViewById lookups are skipped.
            holder = (ViewHolder) convertView.getTag();
        }
        ExchangeShop shop = (ExchangeShop) getItem(position);
        // Glide clears any earlier request into the same ImageView. A recycled row therefore does
        // not end up with the previous shop's image.
        Glide.with(mContext)
                .load(shop.getBranchImageUrl())
                .placeholder(R.drawable.loading_spinner)
                .fitCenter()
                .into(holder.branchImage);
        holder.branchName.setText(shop.getBranchName());
        holder.branchAddress.setText(shop.getBranchAddress());
        return convertView;
    }
}
