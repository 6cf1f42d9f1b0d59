/*
 * Shows a scrollable list of news entries fetched from the server, and marks news as read both
 * locally and on the server when the screen opens. onCreateView builds the list view and its
 * adapter over one shared ArrayList. newsLoad then requests "A58", parses each JSON object into a
 * NewsNode, fills that same list and tells the adapter to redraw. NewsAdapter draws each row by
 * its type: type 1 rows show an optional image and text whose custom-scheme links open the HomeWeb
 * screen, and type 2 rows show a WebView page plus a button that opens the Web screen with the
 * same address. Adapter and list are created per view and dropped in onDestroyView.
 */
package com.ralvotro.es.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.fragments.common.MutableLinkMovementMethod;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.MMButton;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsView extends BaseFragment {
	
	private static final String TAG = "NewsView";
	
	/**
	 * mAdapter wraps mList, so the network callback only has to refill mList in place and call
	 * notifyDataSetChanged to refresh the rows.
	 */
	private NewsAdapter mAdapter;
	private ArrayList<NewsNode> mList;
	
	public NewsView() {
		super();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        super.setTitle(6,"","戻る");
		View view = inflater.inflate(R.layout.news, container, false);
		
		ListView listView = (ListView)view.findViewById(R.id.newsList);
		mList = new ArrayList<NewsNode>();
		mAdapter = new NewsAdapter(getActivity(), mList);
        // These colors must be set before the first getView, because rows copy them only when a
        // new row view is inflated; recycled rows keep the colors they were inflated with.
        mAdapter.setButtonColor(getMMApplication().designSetting.getButtonColor());
        mAdapter.setButtonTextColor(getMMApplication().designSetting.getButtonTextColor());
        mAdapter.setTextColor(getMMApplication().designSetting.getTextColor());
		listView.setAdapter(mAdapter);
		
		// お知らせ未読をクリアする。
		if (getMMApplication().setting.isInformationRead() == false) {
			getMMApplication().setting.setInformationRead(true);
			// サーバーに対して未読をクリアしたことを伝える
			updateNewsRead();
		}
		
		newsLoad();
		
		selectTab(15);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAdapter = null;
		mList = null;
	}
	
	/**
	 * ニュースを読み込む
	 */
	private void newsLoad() {
		
		RequestParams params = new RequestParams();
		params.put("c", getCode());

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		// With no connection nothing is requested and no alert is shown, so the list stays empty.
		if (!api._networkStatus) {
			//ネットワークチェックの結果エラーであるためリクエストしない
			return;
		}
		// The response is a JSON array with one object per entry. The list is cleared first so a
		// reload replaces entries instead of appending duplicates. A JSONException, including one
		// thrown by NewsNode for a missing key, shows the retry alert; any other exception is only
		// printed.
		api.getNew("A58", params,
				createApiResponseHandler(
						new ApiResponseHandler.OnJsonArrayListener() {

							@Override
							public void onJsonArray(JSONArray json) {
								try {
									Log.d(TAG,"A58 json="+json.toString());
									int count = json.length();
									mList.clear();
									for (int i = 0; i < count; i++) {
										JSONObject c = json.getJSONObject(i);
										NewsNode node = new NewsNode(c);
										mList.add(node);
									}
									mAdapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
									showGetNewsErrors();
								} catch (Exception e) {
									e.printStackTrace();
								}
					      }
					},
						new ApiResponseHandler.OnFailureListener() {

							@Override
							public void onFailure() {
								showGetNewsErrors();
							}
					}));
	}
	
	// ニュースを取得できなかった
	private void showGetNewsErrors() {
	    this.showAlert(
	    		"エラーが発生しました",
	    		"ニュースを取得できませんでした。申し訳ございませんが再度お試しください。",
	    		"確認");
	}
	

	/**
	 * Tells the server through "U13" that news has been read. The reply's "Update" boolean is only
	 * logged, and a failure is ignored.
	 */
	private void updateNewsRead() {
		
		RequestParams params = new RequestParams();
		params.put("c", getCode());

		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
		if (!api._networkStatus) {
			//ネットワークチェックの結果エラーであるためリクエストしない
			return;
		}
		api.postNew("U13", params,
				createApiResponseHandler(
						new ApiResponseHandler.OnJsonObjectListener() {

							@Override
							public void onJsonObject(JSONObject json) {
								try {
									Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");
									boolean update = json.getBoolean("Update");
									Log.d(TAG, "Update:" + (update ? "true" : "false"));
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
					      }
					},
						new ApiResponseHandler.OnFailureListener() {

							@Override
							public void onFailure() {
							}
					}));
	}
	
	/**
	 * Caches a row's child views in the row's tag so rebinding a recycled row skips the
	 * findViewById lookups. Type 1 rows use imageView and newsView; type 2 rows use newsWebLayout,
	 * newsWeb and newsButton.
	 */
	private static class ViewHolder {
		TextView dateView;
		TextView titleView;
		ImageView imageView;
		RelativeLayout newsWebLayout;
		WebView newsWeb;
		MMButton newsButton;
		TextView newsView;
		ImageView buttonBack;
	}

	/**
	 * Binds NewsNode entries to rows of R.layout.newsitem. It reads the list passed in at
	 * construction, so changes to that list appear after notifyDataSetChanged.
	 */
	private static class NewsAdapter extends BaseAdapter {
		
		private Context mContext;
		private LayoutInflater mInflater;
        private int mButtonColor;
        private Bitmap mButtonBack;
        private int mButtonTextColor;
        private int mTextColor;
		private ArrayList<NewsNode> mList;
        
        /**
         * Matches the custom-scheme links inside news text: the fixed prefix followed by one or
         * more lowercase letters, digits, slashes, question marks, equals signs or ampersands. A
         * match therefore ends at the first space, capital letter or other character.
         */
        private Pattern pattern = Pattern.compile("jp.ajg.es://[a-z0-9/\\?=&]+");

		public NewsAdapter(Context context, ArrayList<NewsNode> list) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mList = list;

			//ボタン背景画像作成

			mButtonBack = Bitmap.createBitmap(96, 32, Bitmap.Config.ARGB_8888);
			// The 96 by 32 bitmap is filled white and then outlined in the tint color. The
			// rectangle runs from 0,0 to 95,31, the last pixel in each direction, so the border
			// sits on the bitmap's outer edge. Every row's buttonBack shares this one bitmap.
			Canvas canvas = new Canvas(mButtonBack);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawRect(0, 0, 95, 31, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(mContext.getResources().getColor(R.color.APP_Tint));
			canvas.drawRect(0, 0, 95, 31, paint);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so an id only identifies an entry until the list is
			// reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			 if (convertView == null) {

				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				// Setup that does not depend on the entry (colors, button background, click
				// listener) runs only when a row is first inflated.
				convertView = mInflater.inflate(R.layout.newsitem, parent, false);
				holder.dateView = (TextView) convertView.findViewById(R.id.newsDate);
				holder.dateView.setTextColor(mTextColor);
				holder.titleView = (TextView) convertView.findViewById(R.id.newsTitle);
				holder.imageView = (ImageView) convertView.findViewById(R.id.newsImage);
				holder.newsView = (TextView) convertView.findViewById(R.id.newsDetail);
				holder.newsWebLayout = (RelativeLayout) convertView.findViewById(R.id.newsWebLayout);
				holder.newsWeb = (WebView) convertView.findViewById(R.id.newsWeb);
				holder.newsButton = (MMButton) convertView.findViewById(R.id.newsButton);
				// This tint text color is overwritten by mButtonTextColor a few lines below, so
				// the design setting is what shows.
				holder.newsButton.setTextColor(mContext.getResources().getColor(R.color.APP_Tint));
				holder.buttonBack = (ImageView) convertView.findViewById(R.id.buttonBack);
				holder.buttonBack.setImageBitmap(mButtonBack);
				holder.newsButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View view) {
	                	// The URL comes from the button's tag. The type 2 branch of getView sets
	                	// that tag to the entry's PushInfoUrl on every bind, so one listener
	                	// serves whichever entry the recycled row now shows.
	                	String url = (String)view.getTag();
	                	Bundle bundle = new Bundle();
	                	bundle.putString("MenuUrl", url);
	                	((MainActivity)mContext).changeScreen(Screen.Web, bundle);
	                }
				});
                holder.newsButton.setBackgroundColor(mButtonColor);
                holder.newsButton.setTextColor(mButtonTextColor);

				// Bind the data efficiently with the holder.

				convertView.setTag(holder);
				
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			NewsNode node = mList.get(position);
			String dateStr = node.getDate();
			holder.dateView.setText(dateStr);
			
			holder.titleView.setText(node.getTitle());
			
			int newsType = node.getNewsType();
			switch (newsType) {
			case 1:
				// isFlag decides whether the entry has an image. Without it the image view is
				// hidden, so a recycled row does not keep an earlier entry's picture.
				if (node.isFlag() == true) {
					// ニュース画像を設定する。
					String imageUrl = node.getImageUrl();
					
					Glide.with(mContext)
					.load(Uri.parse(imageUrl))
					.placeholder(R.drawable.loading_spinner)
					.fitCenter()
					.into(holder.imageView);

					holder.imageView.setVisibility(View.VISIBLE);
				} else {
					holder.imageView.setVisibility(View.GONE);
				}
				String news = node.getNews();
				
				// Empty text hides the detail view; non-empty text gets a clickable span for each
				// custom-scheme link.
				if (news.length() > 0) {
					setSpannableString(holder.newsView, news);
					holder.newsView.setVisibility(View.VISIBLE);
					// This movement method replaces the LinkMovementMethod installed inside
					// setSpannableString, so link touches go through it. Its URL listener opens
					// HomeWeb with the same MenuUrl, ScreenID and MenuType values as the
					// ClickableSpan.
					MutableLinkMovementMethod lmm = new MutableLinkMovementMethod();
					lmm.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
					
						@Override
						public void onUrlClick(TextView v, Uri data) {
		                	Bundle bundle = new Bundle();
		                	bundle.putString("MenuUrl", data.toString());
		                	bundle.putInt("ScreenID", Screen.HomeWeb);
		                	bundle.putInt("MenuType", 15);
		                	((MainActivity)mContext).changeScreen(Screen.HomeWeb, bundle);
						}
					
					});
					
					holder.newsView.setMovementMethod(lmm);
				} else {
					holder.newsView.setVisibility(View.GONE);
				}
				// Type 1 never uses the web part, so it is hidden explicitly for rows recycled
				// from a type 2 entry.
				holder.newsWebLayout.setVisibility(View.GONE);
				break;
			case 2:
				String pushInfoUrl = node.getPushInfoUrl();
				if (pushInfoUrl != null) {
					// The WebView loads the page each time the row is bound, including when a
					// recycled row is rebound to the same entry.
					holder.newsWeb.loadUrl(pushInfoUrl);
					holder.newsWebLayout.setVisibility(View.VISIBLE);
					holder.newsButton.setTag(pushInfoUrl);
				} else {
					holder.newsWebLayout.setVisibility(View.GONE);
				}
				// Type 2 rows hide the image and text parts that a recycled type 1 row may have
				// left visible.
				holder.imageView.setVisibility(View.GONE);
				holder.newsView.setVisibility(View.GONE);
				break;
			}
			
			return convertView;
		}

		private void setSpannableString(TextView target, String contents) {
		    target.setText(createSpannableString(contents));
			target.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		/**
		 * Each match becomes a ClickableSpan covering exactly that link. For example, if a match
		 * starts at index 4 and is 10 characters long, only characters 4 to 13 are clickable. The
		 * URL is captured per match, so each span opens its own link.
		 */
		private SpannableString createSpannableString(String nodeText) {
			SpannableString ss = new SpannableString(nodeText);
			Matcher matcher = pattern.matcher(nodeText);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				final String url = nodeText.substring(start, end);
				ss.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
	                	Bundle bundle = new Bundle();
	                	bundle.putString("MenuUrl", url);
	                	bundle.putInt("ScreenID", Screen.HomeWeb);
	                	bundle.putInt("MenuType", 15);
	                	((MainActivity)mContext).changeScreen(Screen.HomeWeb, bundle);
					}
				}, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
			return ss;
		}

		public void setButtonColor(int color) {
			mButtonColor = color;
		}
		
		public void setTextColor(int color) {
			mTextColor = color;
		}
		
		public void setButtonTextColor(int color) {
			mButtonTextColor = color;
		}

	}

	/**
	 * Holds one news entry parsed from the server JSON. Date, Title and NewsType are read for
	 * every entry; the rest are read only for the type that uses them, so for other types those
	 * fields keep null, false or 0.
	 */
	private static class NewsNode {
		private String mDate;
		private String mTitle;
		private int mNewsType;
		private String mPushInfoUrl;
		private boolean mFlag;
		private String mImageUrl;
		@SuppressWarnings("unused")
		private int mImageWidth;
		
		@SuppressWarnings("unused")
		private int mImageHeight;
		private String mNews;
		
		public String getDate() { return mDate; }
		public String getTitle() { return mTitle; }
		public boolean isFlag() { return mFlag; }
		public int getNewsType() { return mNewsType; }
		public String getImageUrl() { return mImageUrl; }
		public String getNews() { return mNews; }
		public String getPushInfoUrl() { return mPushInfoUrl; }
		
		/**
		 * Any missing key read here throws JSONException, which newsLoad turns into the error
		 * alert.
		 */
		public NewsNode(JSONObject json) throws JSONException {
			mDate = json.getString("Date");
			mTitle = json.getString("Title");
			mNewsType = json.getInt("NewsType");
			switch (mNewsType) {
			case 1:
				mFlag = json.getBoolean("Flag");
				mImageUrl = json.getString("Image");
				mImageWidth = json.getInt("ImageWidth");
				mImageHeight = json.getInt("ImageHeight");
				mNews = json.getString("News");
				break;
			case 2:
				mPushInfoUrl = json.getString("PushInfoUrl");
				break;
			}
		}
		
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}
}
