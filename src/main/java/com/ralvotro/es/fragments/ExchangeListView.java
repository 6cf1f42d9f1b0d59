/*
 * Shows the exchange list screen. When the view is created it sends an A67 request with the code,
 * the fixed version "1.7" and the unit flag, and the reply's TransitType decides what the single
 * ListView shows. Type 1 lists exchange items, and tapping one opens its page in the Web screen.
 * Type 2 lists shops, and tapping one opens a sub-list screen that carries only the tapped row
 * index. Parsed rows live in two lists created once in onCreate and cleared on each reply, and
 * each click listener reads the same list its adapter was built over.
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
import com.ralvotro.es.common.ExchangeShop;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.ExchangeItemAdapter;
import com.ralvotro.es.view.common.ShopExchangeAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeListView extends BaseFragment
{
    private static final String TAG = ExchangeListView.class.getSimpleName();

    /**
     * TransitType of the last reply. Only 1 and 2 produce a list; any other value leaves the
     * ListView without a new adapter.
     */
    private int mTransitType;
    /**
     * Allocated once per fragment instance in onCreate rather than in onCreateView, so a recreated
     * view refills the same list objects instead of new ones.
     */
    private ArrayList<ExchangeItem> mExchangeItems;
    private ArrayList<ExchangeShop> mExchangeShops;
    private ListView mExchangeListView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mExchangeItems = new ArrayList<>();
        mExchangeShops = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.setTitle(6, "", "戻る");
        View rootView = inflater.inflate(R.layout.exchangelist, container, false);
        mExchangeListView = (ListView) rootView.findViewById(R.id.exchangeListView);
        // The request starts every time the view is created, so coming back to this screen fetches
        // the list again.
        getExchangeList();

        return rootView;
    }

    private void getExchangeList()
    {
        RequestParams params = new RequestParams();
        params.put("c", getCode());
        params.put("ver", "1.7");
        params.put("tp", getUnitFlag());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // With no network the method returns silently: no request is sent, no alert is shown and
        // the ListView stays empty.
        if (!api._networkStatus)
        {
            return;
        }
        api.getNew("A67", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonObjectListener()
                {
                    @Override
                    public void onJsonObject(JSONObject json)
                    {
                        try {
                            Log.d(TAG, "A67 onApiRequestSuccess json="+json.toString());
                            mTransitType = json.getInt("TransitType");

                            // Both lists are cleared whatever TransitType arrived, so a reply with
                            // an unlisted type leaves both empty.
                            mExchangeItems.clear();
                            mExchangeShops.clear();

                            switch (mTransitType) {
                                case 1:
                                    JSONArray ja = json.getJSONArray("ItemList");
                                    for (int i = 0; i < ja.length(); i++) {
                                        JSONObject jo = ja.getJSONObject(i);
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
                                            // The position can index mExchangeItems directly
                                            // because the adapter was built over this same list,
                                            // in the same order.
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
                                case 2:
                                    JSONArray branchList = json.getJSONArray("BranchList");
                                    for (int i = 0; i < branchList.length(); i++) {
                                        JSONObject jo = branchList.getJSONObject(i);
                                        ExchangeShop shop = new ExchangeShop();
                                        shop.setup(jo);
                                        mExchangeShops.add(shop);
                                    }
                                    ShopExchangeAdapter shopAdapter = new ShopExchangeAdapter(getContext(), mExchangeShops);
                                    mExchangeListView.setAdapter(shopAdapter);
                                    mExchangeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                            // 表示中画面遷移
                                            Bundle args = new Bundle();
                                            // Only the row position is passed, not the shop data.
                                            // ExchangeSubListView reads this key and uses it to
                                            // index BranchList in a fresh A67 reply, so the result
                                            // depends on the server returning branches in the same
                                            // order both times.
                                            args.putInt("MenuBranchID", position);
                                            args.putInt("ScreenID", Screen.PointStampExchangeSubList);
                                            args.putInt("MenuType", 2);
                                            getMainActivity().changeScreen(Screen.PointStampExchangeSubList, args);
                                        }
                                    });
                                    break;
                            }
                        } catch (JSONException e) {
                            // A missing key, or a value that cannot be read as the requested type,
                            // ends parsing and shows the retry alert.
                            showExchangeHPListErrors();
                        } catch (Exception e) {
                            // Any other exception is only printed, and no alert is shown.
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
