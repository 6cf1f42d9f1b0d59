/*
 * Lists shops by category and, when the near-shop map setting is on, marks nearby shops on a
 * Google map. Each resume fetches categories (A46), then shops for the chosen category (A47), and
 * shows them in a list or a grid depending on a setting. Tapping a shop, or a shop marker's info
 * window, opens a detail screen with that ShopDesc. The map starts hidden and appears only once
 * both the map is ready and the activity has a real location. mCheckedItem is shared by the
 * category dialog, the request and the adapters, and index 0 always means every category.
 */
package com.ralvotro.es.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Category;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.common.ShopDesc;
import com.ralvotro.es.common.ShopLocation;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.fragments.common.OnNearShopListCallback;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.ShopGridAdapter;
import com.ralvotro.es.view.common.ShopListAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

public class ShopTopView extends BaseFragment implements OnMapReadyCallback, OnNearShopListCallback,
        GoogleMap.OnInfoWindowClickListener {
    private static final String TAG = ShopTopView.class.getSimpleName();
    private List<Category> mCategories = new ArrayList<>();
    private String mLatitude;
    private String mLongitude;
    private Button mRightBtn;
    private ExpandableStickyListHeadersListView mListView;
    private GridView mGridView;
    /**
     * Index into mCategoryNames, where 0 is "すべて" and n > 0 is mCategories.get(n - 1).
     */
    private int mCheckedItem = 0;
    private String[] mCategoryNames;
    /**
     * Shops behind the visible adapter, so click positions index it directly; in grid mode with
     * one category chosen it holds only that category's shops.
     */
    private List<ShopDesc> mShopDescs = new ArrayList<>();
    private boolean mIsPushBackStack;
    private View mMapView;
    private GoogleMap mGoogleMap;
    private LatLng latLng;
    /**
     * Becomes true once the map has been centred on the user, which stops onLocationUpdate
     * re-centring and makes onResume reload nearby shops.
     */
    private boolean mMapShow;
    /**
     * Maps a marker id to its shop, so an info window click can find the shop behind the marker.
     */
    private HashMap<String, ShopLocation> mShopLocationMap;
    /**
     * 0 shows the sticky-header list; any other value shows the grid.
     */
    private int mShopListDisplayMethod;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mMapShow = false;
        mShopLocationMap = new HashMap<>();

        // Seeded here so the coordinates exist before the map or a location update refreshes them.
        mLatitude = ((MainActivity) getActivity()).getLatitude();
        mLongitude = ((MainActivity) getActivity()).getLongitude();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mIsPushBackStack = false;
        View v = inflater.inflate(R.layout.shoplist, container, false);

        // The arguments bundle must be set, because it is read here and written back by the
        // category dialog, which lets the chosen category survive view recreation.
        Bundle bundle = getArguments();
        if (bundle.containsKey("CategoryID")) {
            mCheckedItem = bundle.getInt("CategoryID");
        } else {
            mCheckedItem = 0;
        }

        mMapView = v.findViewById(R.id.mapView);

        if (!getMMApplication().setting.isNearShopMap()) {
            mMapView.setVisibility(View.GONE);
        } else {
            // INVISIBLE rather than VISIBLE, so the map keeps its space but stays hidden until a
            // position is known in onMapReady or onLocationUpdate.
            mMapView.setVisibility(View.INVISIBLE);
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);

            mapFragment.getMapAsync(this);
        }

        mListView = v.findViewById(R.id.shopListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Selected item index=" + position);
                ShopDesc shopInfo;

                String title;
                // The position indexes mShopDescs as it stood when the adapter was built.
                shopInfo = mShopDescs.get(position);
                title = "";
                Bundle bundle = new Bundle();

                bundle.putInt("ScreenID", Screen.ShopDesc);
                bundle.putInt("MenuType", 17);
                bundle.putParcelable("ShopDesc", shopInfo);
                bundle.putString("Title", title);
                ((MainActivity) getActivity()).changeScreen(Screen.ShopDesc, bundle);
            }
        });

        mGridView = v.findViewById(R.id.shopGridView);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShopDesc shopInfo = mShopDescs.get(position);
                String title = "";
                Bundle bundle = new Bundle();

                bundle.putInt("ScreenID", Screen.ShopDesc);
                bundle.putInt("MenuType", 17);
                bundle.putParcelable("ShopDesc", shopInfo);
                bundle.putString("Title", title);
                ((MainActivity) getActivity()).changeScreen(Screen.ShopInfo, bundle);
            }
        });

        mShopListDisplayMethod = getMMApplication().setting.getShopListDisplayMethod();
        if (mShopListDisplayMethod == 0) {
            mListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        }

        // The title bar's right button shows the current category name and opens the category
        // picker.
        mRightBtn = (Button) getTitleViewById(R.id.main_title_rightBtn);
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Click Filter button");
                updateShopList();
            }
        });
        mRightBtn.setTextColor(getMMApplication().designSetting.getHeaderTextColor());

        selectTab(17);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays false from onCreateView until the first resume.
        mIsPushBackStack = true;
        setTitle(6, "", null, "");

        // Categories are refetched on each resume; on success this chains to getShopList, so the
        // shop list is rebuilt too.
        getCategory();
        if (mMapShow) {
            getNearShopList(this);
        }
    }

    /**
     * カテゴリー取得
     */
    private void getCategory() {
        Log.d(TAG, "getCategory");
        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.getCode());
        params.put("ver", "1.7");

        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        // With no network the request is skipped silently and the existing list stays on screen.
        if (!networkAPI._networkStatus) {
            return;
        }
        networkAPI.getNew("A46", params,
                createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray response) {
                        try {
                            Log.d(TAG, "A46 onApiRequestSuccess json=" + response.toString());
                            List<String> categoryList = new ArrayList<>();
                            // A leading "すべて" entry shifts each server category up by one, which
                            // is why other code subtracts 1 when mapping the dialog index to
                            // mCategories.
                            categoryList.add("すべて");
                            mCategories.clear();
                            for (int i = 0; i < response.length(); i++) {
                                Category cat = new Category(response.getJSONObject(i));
                                mCategories.add(cat);
                                categoryList.add(cat.getCategory());
                            }
                            mCategoryNames = categoryList.toArray(new String[0]);
                            // Clamps a saved choice that no longer exists: a stored 5 with three
                            // categories gives four names, so the choice resets to 0.
                            if (mCheckedItem >= mCategoryNames.length) {
                                mCheckedItem = 0;
                            }

                            mRightBtn.setText(mCategoryNames[mCheckedItem] + "▼");
                            completeLoadCategory();
                        } catch (JSONException e) {
                            showGetShopListErrors();
                        } catch (Exception e) {
                            // Non-JSON failures are only printed, so no error dialog appears for
                            // them.
                            e.printStackTrace();
                        }
                    }
                }, new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        showGetShopListErrors();
                    }
                }));
    }

    /**
     * カテゴリー取得完了
     */
    private void completeLoadCategory() {
        getShopList();
    }

    /**
     * 店リスト
     */
    private void getShopList() {
        Log.d(TAG, "getShopList");
        int categoryId;
        // Category id 0 asks the server for every category; otherwise, for example, mCheckedItem 2
        // sends the id of mCategories.get(1).
        if (mCheckedItem == 0) {
            categoryId = 0;
        } else {
            categoryId = mCategories.get(mCheckedItem - 1).getCategoryId();
        }

        RequestParams params = new RequestParams();
        params.put("c", getMMApplication().setting.getCode());
        params.put("ver", "1.7");
        params.put("CaId", categoryId);

        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        if (!networkAPI._networkStatus) {
            return;
        }
        networkAPI.getNew("A47", params,
                createApiResponseHandler(new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray response) {
                        // Cleared before parsing, so a malformed response leaves an empty list
                        // rather than old shops.
                        mShopDescs.clear();
                        try {
                            Log.d(TAG, "A47 onApiRequestSuccess json=" + response.toString());
                            // The response is grouped by category; each group's ShopList is
                            // flattened into mShopDescs, and each shop is tagged with its group's
                            // name and id.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject obj = response.getJSONObject(i);
                                String category = obj.getString("Category");
                                int categoryId = obj.getInt("CategoryId");
                                // A group without ShopList adds no shops.
                                if (obj.has("ShopList")) {
                                    JSONArray shopList = obj.getJSONArray("ShopList");
                                    for (int j = 0; j < shopList.length(); j++) {
                                        JSONObject data = shopList.getJSONObject(j);
                                        ShopDesc shopInfo = new ShopDesc(category, categoryId, data);
                                        mShopDescs.add(shopInfo);
                                    }
                                }
                            }

                            setupShopListAdapter();
                        } catch (JSONException e) {
                            showGetShopListErrors();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        showGetShopListErrors();
                    }
                }));
    }

    /**
     * サーバーより店リストが取得できなかった時のエラー処理
     */
    private void showGetShopListErrors() {
        showAlert("エラーが発生しました", "店舗リストを取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    /**
     * カテゴリー選択
     */
    private void updateShopList() {
        new AlertDialog.Builder(getActivity())
                .setTitle("選択")
                .setSingleChoiceItems(mCategoryNames, mCheckedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCheckedItem = which;
                                Bundle args = getArguments();
                                // Writing the choice into the arguments lets onCreateView restore
                                // it the next time the view is built.
                                args.putInt("CategoryID", mCheckedItem);

                                mRightBtn.setText(mCategoryNames[which] + "▼");

                                dialog.dismiss();
                                // Only the shop list is refetched here; the category list is kept.
                                getShopList();
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * 店リスト表示
     */
    private void setupShopListAdapter() {
        if (mShopListDisplayMethod == 0) {
            ShopListAdapter adapter;
            // The adapter gets either every category or just the chosen one as its header source,
            // together with the full shop list.
            if (mCheckedItem == 0) {
                adapter = new ShopListAdapter(getActivity(), mCategories, mShopDescs);
            } else {
                List<Category> categories = new ArrayList<>();
                Category category = mCategories.get(mCheckedItem - 1);
                categories.add(category);
                adapter = new ShopListAdapter(getActivity(), categories, mShopDescs);
            }

            adapter.setTextColor(getMMApplication().designSetting.getTextColor());
            mListView.setAdapter(adapter);
        } else {
            int textColor = getMMApplication().designSetting.getTextColor();

            ShopGridAdapter adapter;
            if (mCheckedItem == 0) {
                adapter = new ShopGridAdapter(getActivity(), mCategories, mShopDescs, textColor);
            } else {
                List<Category> categories = new ArrayList<>();
                Category category = mCategories.get(mCheckedItem - 1);
                categories.add(category);
                // Replaces mShopDescs with the filtered list, so grid positions and the grid click
                // handler index the same shops.
                mShopDescs = getShopInfoListByCategoryId(category.getCategoryId());
                adapter = new ShopGridAdapter(getActivity(), categories, mShopDescs, textColor);
            }

            mGridView.setAdapter(adapter);
        }
    }

    /**
     * 指定のカテゴリＩＤの店情報を取得
     *
     * @param categoryId カテゴリーＩＤ
     * @return 店情報のリスト
     */
    private List<ShopDesc> getShopInfoListByCategoryId(int categoryId) {
        // A linear scan that keeps the order of mShopDescs; it returns an empty list when no shop
        // matches.
        List<ShopDesc> list = new ArrayList<>();

        for (int n = 0; n < mShopDescs.size(); n++) {
            if (mShopDescs.get(n).getCategoryId() == categoryId) {
                list.add(mShopDescs.get(n));
            }
        }

        return list;
    }

    @Override
    public boolean isPushBackStack() {
        return mIsPushBackStack;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Starts from an empty map before the user marker is placed.
        googleMap.clear();

        // While the activity still has its initial position, nothing is drawn, and
        // onLocationUpdate finishes setup once a real position arrives.
        if (!((MainActivity) getActivity()).isInitialLatLong()) {
            mLatitude = ((MainActivity) getActivity()).getLatitude();
            mLongitude = ((MainActivity) getActivity()).getLongitude();

            mMapView.setVisibility(View.VISIBLE);

            latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
            Log.d(TAG, "Address=" + mLatitude + "," + mLongitude);
            // The azure marker is the user's position; shop markers use the default colour.
            googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f));

            // getNearShopList reports back through onNearShopList with this fragment as the
            // callback.
            getNearShopList(this);
            mMapShow = true;
        }
    }

    @Override
    public void onNearShopList(ArrayList<ShopLocation> nearShopList) {
        // Clearing removes the previous shop markers, so the user marker has to be added again.
        mGoogleMap.clear();
        latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
        Log.d(TAG, "Address=" + mLatitude + "," + mLongitude);
        mGoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        for (ShopLocation shopLocation : nearShopList) {
            double lat = shopLocation.getLatitude();
            double lon = shopLocation.getLongitude();
            String shopName = shopLocation.getName();
            String address = shopLocation.getAddress();

            // A shop is left off the map when either coordinate is exactly 0.
            if ((lat != 0) && (lon != 0)) {
                LatLng latLng = new LatLng(lat, lon);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(shopName);
                markerOptions.snippet(address);

                Marker marker = mGoogleMap.addMarker(markerOptions);
                String id = marker.getId();
                // The marker id is stored so onInfoWindowClick can resolve it; the user marker is
                // never stored.
                mShopLocationMap.put(id, shopLocation);
            }
        }
        // The listener is attached only after shop markers exist.
        mGoogleMap.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onLocationUpdate() {
        mLatitude = ((MainActivity) getActivity()).getLatitude();
        mLongitude = ((MainActivity) getActivity()).getLongitude();
        // Only the first location update after the map is ready centres the map, and it uses zoom
        // 10 rather than the 13 used in onMapReady.
        if ((mGoogleMap != null) && (mMapShow == false)) {
            mLatitude = ((MainActivity) getActivity()).getLatitude();
            mLongitude = ((MainActivity) getActivity()).getLongitude();

            mMapView.setVisibility(View.VISIBLE);

            latLng = new LatLng(Double.parseDouble(mLatitude), Double.parseDouble(mLongitude));
            Log.d(TAG, "Address=" + mLatitude + "," + mLongitude);
            mGoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10.0f));

            getNearShopList(this);
            mMapShow = true;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String id = marker.getId();

        // Markers with no stored shop, such as the user marker, do nothing on click.
        if (mShopLocationMap.containsKey(id)) {
            ShopLocation sl = mShopLocationMap.get(id);

            int shopId = sl.getShopId();
            ShopDesc sd = null;
            // The shop is looked up by id in mShopDescs, so a map shop missing from the current
            // list, for example one outside the grid's filtered category, opens nothing.
            for (ShopDesc s : mShopDescs) {
                if (s.getShopId() == shopId) {
                    sd = s;
                    break;
                }
            }

            if (sd != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("ScreenID", Screen.ShopInfo);
                // Map clicks pass MenuType 4, while list and grid clicks pass 17.
                bundle.putInt("MenuType", 4);
                bundle.putParcelable("ShopDesc", sd);
                bundle.putString("Title", "");
                ((MainActivity) getActivity()).changeScreen(Screen.ShopInfo, bundle);
            }
        }
    }
}
