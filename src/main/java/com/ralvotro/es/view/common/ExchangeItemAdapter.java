/*
 * Binds a list of exchange items to rows of the exchange_item_list layout. Each row gets the item
 * image through Picasso, the unit with a trailing colon, and the item name. The right indicator
 * and the exchange count appear only for items that have an exchange right, and the count text
 * appears only when the unit flag given to the constructor equals 2. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.ralvotro.es.view.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.es.R;
import com.ralvotro.es.common.ExchangeItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter for exchange items. mUnitFlag decides whether the exchange count is shown.
 */
public class ExchangeItemAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ExchangeItem> mExchangeItems;
    /**
     * Only the value 2 makes the exchange count visible; any other value keeps it hidden.
     */
    private int mUnitFlag;

    public ExchangeItemAdapter(Context context, ArrayList<ExchangeItem> ExchangeItems, int unitFlag) {
        mContext = context;
        mExchangeItems = ExchangeItems;
        mUnitFlag = unitFlag;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mExchangeItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mExchangeItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    public static class ViewHolder {
        ImageView shopIcon;
        TextView unit;
        TextView itemName;
        TextView rightImage;
        TextView exchangeCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means no recycled row is available, so a new one is inflated with
        // parent for layout params but not attached to it.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.exchange_item_list, parent, false);
            holder.shopIcon = (ImageView) convertView.findViewById(R.id.shopIcon);
            holder.unit = (TextView) convertView.findViewById(R.id.unit);
            holder.itemName = (TextView) convertView.findViewById(R.id.itemName);
            holder.rightImage = (TextView) convertView.findViewById(R.id.rightImage);
            holder.exchangeCount = (TextView) convertView.findViewById(R.id.exchangeCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every view below, including its visibility, is set on each bind, so a recycled row never
        // keeps state from its previous item.
        ExchangeItem exchangeItem = (ExchangeItem) getItem(position);
        Picasso.with(mContext)
                .load(exchangeItem.getItemImageURL())
                .placeholder(R.drawable.loading_spinner)
                .placeholder(R.drawable.loading_spinner)
                .into(holder.shopIcon);
        // Example: a unit of "pt" is displayed as "pt:".
        holder.unit.setText(exchangeItem.getExchangeUnit() + ":");
        holder.itemName.setText(exchangeItem.getItemName());
        if (exchangeItem.isExchangeRight()) {
            holder.rightImage.setVisibility(View.VISIBLE);
            holder.exchangeCount.setVisibility(View.VISIBLE);
            // Example: a count of 3 with flag 2 shows "×3". With any other flag the count view is
            // INVISIBLE, so it keeps its space, while rightImage stays visible.
            if (mUnitFlag == 2)
                holder.exchangeCount.setText("\u00d7" + exchangeItem.getExchangeCount());
            else
                holder.exchangeCount.setVisibility(View.INVISIBLE);

        } else {
            holder.rightImage.setVisibility(View.INVISIBLE);
            holder.exchangeCount.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
