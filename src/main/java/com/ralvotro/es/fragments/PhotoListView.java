/*
 * Shows a grid of photo thumbnails that can be filtered by category. On view creation, getCategory
 * requests the category list ("A53") and stores it with an "all" label prepended for the picker.
 * completeLoadCategory then triggers getPhotoList ("A54"), which refills the shared photo list and
 * refreshes the grid. The title bar's right button opens a single-choice dialog that sets
 * mCategoryID and reloads the photos. Tapping a thumbnail starts PhotoActivity with the current
 * category, the tapped position and the branch id.
 */
package com.ralvotro.es.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralvotro.es.PhotoActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Category;
import com.ralvotro.es.common.PhotoInfo;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoListView extends BaseFragment {
	
	private static final String TAG = "PhotoListView";

	private GridAdapter mAdapter;
	/**
	 * 0 means all categories; any other value is a server category id, sent as caid and passed to
	 * PhotoActivity.
	 */
	private int mCategoryID;
	private Button mRightBtn;
	/**
	 * Kept in step with mCategoryNames: name index i+1 belongs to mCategories index i, because
	 * name index 0 is the "all" label.
	 */
	private List<Category> mCategories = new ArrayList<Category>();
	private String[] mCategoryNames;
	/**
	 * Created once with the fragment and handed to each new GridAdapter, so it outlives the view.
	 * The photo callback clears and refills it in place.
	 */
	private List<PhotoInfo> mPhotoInfos = new ArrayList<PhotoInfo>();

	public PhotoListView() {
		super();
	}

    @Override public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
        // The right title button starts with the "all" label, matching the reset of mCategoryID
        // and mCheckedItem below.
        super.setTitle(6,"",null,"すべて▼");
        View view = inflater.inflate(R.layout.photolist, container, false);

		mRightBtn = (Button) this.getTitleViewById(R.id.main_title_rightBtn);
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "Click Filter button");
				updatePhotoList();
			}
		});
		// Both are reset on each view creation so the dialog's preselected row and the requested
		// category agree with the button label.
		mCategoryID = 0;
		mCheckedItem = 0;

		mAdapter = new GridAdapter(getActivity(), mPhotoInfos);
		GridView gridView = (GridView)view.findViewById(R.id.photoGrid);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(mOnItemClickListener);
	    
	    // Categories load first. The photo request is only issued after the category response is
	    // parsed, via completeLoadCategory.
	    getCategory();
		
		selectTab(7);
		return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
		mAdapter = null;
    }

	
	private void getCategory() {
		
		RequestParams params = new RequestParams();
		params.put("c", getCode());
		// Both requests send the same c, ver and bid parameters; the photo request adds caid.
		params.put("ver", "1.7");
		params.put("bid", getBranchID());

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if (!api._networkStatus) {
			//ネットワークチェックの結果エラーであるためリクエストしない
			return;
		}
		api.getNew("A53", params,
				createApiResponseHandler(
						new ApiResponseHandler.OnJsonArrayListener() {

							@Override
							public void onJsonArray(JSONArray json) {
								try {
									Log.d(TAG,"A53 onApiRequestSuccess json="+json.toString());
									List<String> strings = new ArrayList<String>();
									// The category list is rebuilt from scratch on each response,
									// with the "all" label always first; a two-element response
									// gives three names.
									mCategories.clear();
									strings.add("すべて");
									for (int i = 0; i < json.length(); i++) {
										Category cate = new Category(json.getJSONObject(i));
										mCategories.add(cate);
										strings.add(cate.getCategory());
									}
									mCategoryNames = strings.toArray(new String[0]);
									
									// Chains into the photo request, so the first grid uses
									// whatever mCategoryID holds, 0 on a fresh view.
									completeLoadCategory();

								} catch (JSONException e) {
									showPhotoListErrors();
								} catch (Exception e) {
									e.printStackTrace();
								}
					      }
					},
						new ApiResponseHandler.OnFailureListener() {

							@Override
							public void onFailure() {
								showPhotoListErrors();
							}
					}));
	}
	

	private void getPhotoList() {
		RequestParams params = new RequestParams();
		params.put("c", getCode());
		params.put("ver", "1.7");
		params.put("bid", getBranchID());
		params.put("caid", mCategoryID);

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if (!api._networkStatus) {
			//ネットワークチェックの結果エラーであるためリクエストしない
			return;
		}
		api.getNew("A54", params,
				createApiResponseHandler(
						new ApiResponseHandler.OnJsonArrayListener() {

							@Override
							public void onJsonArray(JSONArray json) {
								try {
									Log.d(TAG,"A54 onApiRequestSuccess json="+json.toString());
									// Each array element must have Title, Comment, Date, Image and
									// ThumbImage strings; a missing one throws JSONException and
									// shows the alert.
									mPhotoInfos.clear();
									for (int i = 0; i < json.length(); i++) {
										PhotoInfo info = new PhotoInfo();
										info.setTitle(json.getJSONObject(i).getString("Title"));
										info.setComment(json.getJSONObject(i).getString("Comment"));
										info.setDate(json.getJSONObject(i).getString("Date"));
										info.setImageUrl(json.getJSONObject(i).getString("Image"));
										info.setThumbUrl(json.getJSONObject(i).getString("ThumbImage"));
										Log.d(TAG, "Title:" + info.getTitle());
										mPhotoInfos.add(info);
									}
									
									completeLoadData();

								} catch (JSONException e) {
									showPhotoListErrors();
								} catch (Exception e) {
									e.printStackTrace();
								}
					      }
					},
						new ApiResponseHandler.OnFailureListener() {

							@Override
							public void onFailure() {
								showPhotoListErrors();
							}
					}));
	}
	
	private void completeLoadCategory() {
		getPhotoList();
	}
	
	private synchronized void completeLoadData() {
        Log.d(TAG, "completeLoadData");
		mAdapter.notifyDataSetChanged();
	}
	
	private void showPhotoListErrors() {
	    this.showAlert(
	    		"エラーが発生しました",
	    		"写真リストを取得できませんでした。申し訳ございませんが再度お試しください。",
	    		"確認");
	}
	
	private int mCheckedItem = 0;

	/**
	 * Lets the user pick from mCategoryNames. Index 0 selects all; index n maps to
	 * mCategories.get(n-1), so choosing the second listed category (which = 2) uses the id of
	 * mCategories element 1. The button label and checked row are updated before the reload.
	 */
	private void updatePhotoList() {
	    new AlertDialog.Builder(getActivity())
            .setTitle("選択")
            .setSingleChoiceItems(mCategoryNames, mCheckedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	mCheckedItem = which;
            		mRightBtn.setText(mCategoryNames[which]+"▼");
                    dialog.dismiss();
                    if (which == 0) {
                    	mCategoryID = 0;
                    } else {
                    	mCategoryID = mCategories.get(which-1).getCategoryId();
                    }
            		getPhotoList();
                }
	        })
            .create()
            .show();
	}
	
	/**
	 * The grid position is the index in mPhotoInfos. It is passed as photoStart together with the
	 * category and branch used for the request.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        Intent intent = new Intent(getActivity().getApplicationContext(), PhotoActivity.class);
	        intent.putExtra("photoCategory",mCategoryID);
	        intent.putExtra("photoStart",position);
	        intent.putExtra("MenuBranchID", getBranchID());
	        getActivity().startActivity(intent);
		}
	};

	private static class ViewHolder {
		ImageView imageView;
	}
	
	private static class GridAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<PhotoInfo> mPhotoInfos;
		private LayoutInflater mInflater;

		public GridAdapter(Context context, List<PhotoInfo> photoInfo) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mContext = context;
			mPhotoInfos = photoInfo;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mPhotoInfos.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mPhotoInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the convertView supplied
			// by the GridView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.photoitem, parent, false);

				// Creates a ViewHolder and stores a reference to the image view
				// we want to bind data to.
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

            // Only the thumbnail URL is shown in the grid. Picasso shows the spinner placeholder
            // until the thumbnail loads and replaces the image on recycled cells.
            PhotoInfo photoInfo = (PhotoInfo)getItem(position);
            String url = photoInfo.getThumbUrl();
            
            Picasso.with(mContext).load(url).placeholder(R.drawable.loading_spinner).into(holder.imageView);

			return convertView;
		}

	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
