/*
 * Lists page titles fetched from "A52" for the current code and branch, and opens the chosen
 * entry's PageURL in the Web screen. The request runs on every onResume, so returning to this
 * fragment rebuilds the adapter from fresh data. The click handler reads the URL from the same
 * JSON array that built the rows. It relies on row i matching array element i.
 */
package com.ralvotro.es.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ShopHPListView extends BaseFragment {
    private static final String TAG = ShopHPListView.class.getSimpleName();

    /**
     * Assigned in onCreateView, which runs before onResume, so the list exists by the time the
     * request starts.
     */
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.setTitle(6,"","戻る");

        View view = inflater.inflate(R.layout.shophplist, container, false);
        mListView = (ListView)view.findViewById(R.id.shopHPListView);

        selectTab(4);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Fetching here rather than in onCreateView refreshes the list each time the fragment
        // comes back to the front.
        getShopHPList();
    }

    private void getShopHPList(){
        RequestParams params = new RequestParams();

        params.put("c",   getCode());
        params.put("ver",   "1.7");
        params.put("bid",   getBranchID());

        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        // Offline, nothing is requested, and the list keeps whatever adapter it had or stays
        // empty.
        if(!api._networkStatus){
            return ;
        }
        api.getNew("A52", params, createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
            @Override
            public void onJsonArray(final JSONArray json) {
                try {
                    Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject hplistObj)");
                    ArrayList<HashMap<String,String>> listItems = new ArrayList<HashMap<String, String>>();
                    // One row per array element, in the same order, so a row's position is also
                    // its element's index.
                    for (int i=0;i<json.length();i++){
                        HashMap<String, String> listItem = new HashMap<String, String>();
                        // A missing "Title" throws JSONException, which abandons the whole list
                        // and shows the error alert.
                        listItem.put("ItemTitle", json.getJSONObject(i).getString("Title"));

                        listItems.add(listItem);
                    }

                    SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),listItems,
                                R.layout.shophpitem,
                            new String[]{"ItemTitle"},
                            new int[]{R.id.shopHpTitle});
                    mListView.setAdapter(simpleAdapter);

                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            // The adapter's items are the HashMaps built above, so the cast holds.
                            HashMap<String, String> item = (HashMap<String, String>)mListView.getItemAtPosition(arg2);

                            Log.d(TAG, "Selected item index=" + arg2);
                            Log.d(TAG, "Selected item mTitle=" + item.get("ItemTitle"));

                            // Stores the tapped position on the application object, where it
                            // remains after the screen change.
                            getMMApplication().shopHPListSelectedIndex = arg2;

                            Bundle args = new Bundle();
                            args.putInt("ScreenID", Screen.Web);
                            args.putInt("MenuType", 4);

                            String url = null;
                            try {
                                // If the element has no "PageURL", url stays null and the Web
                                // screen still opens, with a null MenuUrl.
                                url = json.getJSONObject(arg2).getString("PageURL");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            args.putString("MenuUrl", url);
                            args.putString("Title", "");
                            ((MainActivity) getActivity()).changeScreen(args);
                        }
                    });

                }catch (JSONException e) {
                    showShopHPListErrors();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new ApiResponseHandler.OnFailureListener() {
                                    @Override
                                    public void onFailure() {
                                        showShopHPListErrors();
                                    }
        }));
    }
    private void showShopHPListErrors() {
        showAlert("エラーが発生しました", "店舗情報を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
