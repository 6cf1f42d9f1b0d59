/*
 * Shows the items of one shop. It reads the shop index passed as MenuBranchID, then sends the same
 * A67 request as the exchange list screen. From a reply with TransitType 2 it takes the ItemList
 * of the branch at that index. The items go into a list created once in onCreate and cleared on
 * each reply, and tapping a row opens that item's page URL in the Web screen.
 */
package com.ralvotro.es.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.ExchangeItem;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.ExchangeItemAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeSubListView extends BaseFragment
{
    private static final String TAG = ExchangeSubListView.class.getSimpleName();

    /**
     * Index into the reply's BranchList, taken from the MenuBranchID argument. Bundle.getInt
     * yields 0 when the key is absent, so the first branch is used in that case.
     */
    private int mShopIndex;
    private int mTransitType;
    private ArrayList<ExchangeItem> mExchangeItems;
    private ListView mExchangeListView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mExchangeItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");
        View rootView = inflater.inflate(R.layout.exchangelist, container, false);
        mShopIndex = getArguments().getInt("MenuBranchID");
        mExchangeListView = (ListView) rootView.findViewById(R.id.exchangeListView);
        // mShopIndex is set before the request goes out, because the reply handler indexes
        // BranchList with it.
        getExchangeList();

        return rootView;
    }

    private void getExchangeList() {
        RequestParams params = new RequestParams();
        params.put("c", getCode());
        params.put("ver", "1.7");
        params.put("tp", getUnitFlag());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // With no network nothing is requested and no alert is shown, so the list stays empty.
        if (!api._networkStatus) {
            return;
        }
        api.getNew("A67", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener()
                {
                    @Override
                    public void onJsonObject(JSONObject json)
                    {
                        try {
                            Log.d(TAG, "A67 onApiRequestSuccess json=" + json.toString());
                            mTransitType = json.getInt("TransitType");

                            mExchangeItems.clear();

                            // Only TransitType 2 is handled here. A reply of type 1 or any other
                            // value leaves the cleared list with no adapter, so nothing is listed.
                            switch (mTransitType) {
                                case 2:
                                    JSONArray ja = json.getJSONArray("BranchList");
                                    // An index past the end throws JSONException and leads to the
                                    // retry alert. For example, if BranchList now has 2 entries
                                    // but row 2 was tapped on the previous screen,
                                    // getJSONObject(2) fails.
                                    JSONObject branch = ja.getJSONObject(mShopIndex);
                                    JSONArray itemlist = branch.getJSONArray("ItemList");
                                    for (int i = 0; i < itemlist.length(); i++) {
                                        JSONObject jo = itemlist.getJSONObject(i);
                                        ExchangeItem item = new ExchangeItem();
                                        item.setup(jo);
                                        mExchangeItems.add(item);
                                    }
                                    ExchangeItemAdapter adapter = new ExchangeItemAdapter(getContext(), mExchangeItems, getUnitFlag());
                                    mExchangeListView.setAdapter(adapter);
                                    mExchangeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                        {
                                            // The position maps straight into mExchangeItems
                                            // because the adapter shares this list and its order.
                                            String url = mExchangeItems.get(position).getExchangeItemPageURL();
                                            Bundle args = new Bundle();
                                            args.putInt("ScreenID", Screen.Web);
                                            args.putInt("MenuType", 2);
                                            args.putString("MenuUrl", url);
                                            args.putString("Title", "");
                                            ((MainActivity)getActivity()).changeScreen(args);
                                        }
                                    });
                                    break;
                            }
                        } catch (JSONException e) {
                            // A missing BranchList, ItemList or field, or an out-of-range shop
                            // index, all end here with the retry alert.
                            showExchangeHPListErrors();
                        } catch (Exception e) {
                            // Other exceptions are only printed, with no alert.
                            e.printStackTrace();
                        }
                    }
                },
                new ApiResponseHandler.OnFailureListener()
                {
                    @Override
                    public void onFailure()
                    {
                        // A failed request shows the same alert as a reply that could not be
                        // parsed.
                        showExchangeHPListErrors();
                    }
                })
        );
    }

    private void showExchangeHPListErrors()
    {
        showAlert("エラーが発生しました",
                "交換商品情報を取得できませんでした。申し訳ございませんが再度お試しください。",
                "確認");
    }

    @Override
    public boolean isPushBackStack()
    {
        return true;
    }
}
