/*
 * Builds the home screen: it loads the home button bitmaps and labels from app files when the
 * fragment is created, then inflates the layout, fills the news strip, requests slide images from
 * the network and lays out a three-column menu grid whose buttons open menu items through
 * MainActivity. Slides sit in a ViewFlipper that a Handler advances every mFlipSpeed milliseconds.
 * Fling gestures step the slides and restart that timer, and a row of dots follows mSlideImagePos.
 * After settings load, onSettingLoaded may ask the activity to refresh home images, then opens a
 * coupon screen or posts the access unit and may show a point/stamp dialog. updateImages must
 * recycle the old bitmaps before reloading, because setMainMenu reads both button arrays by grid
 * index.
 */
package com.ralvotro.es.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Constants;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.common.MenuDescription;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.FontFitTextView;
import com.ralvotro.es.view.common.MMButton;
import com.bumptech.glide.Glide;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeView extends BaseFragment {
	
	private static final String TAG = "HomeView";
	/**
	 * Root of the inflated layout, set in onCreateView and cleared in onDestroyView, so the slide
	 * callback checks it for null before touching any views.
	 */
	private View view = null;

	private LinearLayout mViewPoints;
	private ViewFlipper mFlipper;
	private GridLayout mMenuGrid;
    private ImageView[] mFlipperDots;
    /**
     * Drives the automatic slide advance; it stays null until more than one slide arrives, and
     * onResume and onPause test it for null before rescheduling or cancelling.
     */
    private Handler mFlipperHandler;
	private GestureDetector mGestureDetector;
    /**
     * Slide count from the last response; every change to mSlideImagePos wraps it back into
     * 0..mSlideImageSize-1.
     */
    private int mSlideImageSize = 0;
    private int mSlideImagePos = 0;
    /**
     * Milliseconds between automatic advances, replaced by SlideSpeed × 1000 from the response,
     * e.g. 3 becomes 3000.
     */
    private long mFlipSpeed = 2000;

	/**
	 * Indexed by grid position; loadHomeButton fills it only while it is null, and
	 * disposeHomeButtonBitmap recycles and nulls it.
	 */
	private Bitmap[] mHomeButtonBitmaps = null; //Home Button Images;
	private String[] mHomeButtonTexts = null; //Home Button Texts;
    /**
     * One badge TextView per grid cell, in the same order as the cells.
     */
    private ArrayList<TextView> mHomeBadges;
	/**
	 * Grid position of the menu entry whose type is 11, or -1.
	 */
	private int mTalkMainMenuIndex;
    
    private int mMainImageWidth;
    private int mMainImageHeight;
    /**
     * Link for each slide, in the same order as the flipper children; onSingleTapUp reads it at
     * mSlideImagePos.
     */
    private ArrayList<String> mSlideImageUrl;
    
    private ImageView imageView_whatsnews;
    private ImageView newbadge;
    private TextView textView_newsTitle;
    private FrameLayout newsLayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Loading here, before onCreateView runs, lets setMainMenu find the bitmaps and texts
        // already in place.
        loadTopImages();
        loadHomeButton();

        // Created once per fragment and fed only through mFlipperTouchListener.
        mGestureDetector = new GestureDetector(getActivity(), mOnGestureListener);
    }

	@Override
	public void onDestroy() {
		// Button bitmaps outlive view recreation because onDestroyView leaves them alone, so they
		// are freed only when the fragment itself is destroyed.
		disposeHomeButtonBitmap();
		super.onDestroy();
	}

	/**
	 * Recycles each non-null bitmap and then nulls the array, so the next loadHomeButton reads the
	 * files again; a second call skips everything through the null check.
	 */
	private void disposeHomeButtonBitmap() {
		if (mHomeButtonBitmaps != null) {

			int s = mHomeButtonBitmaps.length;
			for (int i = 0; i < s; i++) {
				Bitmap bmp = mHomeButtonBitmaps[i];
				if (bmp != null) {
					bmp.recycle();
					mHomeButtonBitmaps[i] = null;
				}
			}

			mHomeButtonBitmaps = null;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(TAG, "onCreateView");

    	Log.d("CHECK","HomeView onCreateView");
    	
        super.setTitle(Constants.HEADER_TITLE_IMAGE, "", null);

        view = inflater.inflate(R.layout.home, container, false);
        mMenuGrid = view.findViewById(R.id.menuGrid);

		ImageView topImageView = view.findViewById(R.id.imageBG);
		// mTopImageBitmap is not set in this class; when it is missing the view becomes INVISIBLE,
		// so it still keeps its space in the layout.
		if (mTopImageBitmap != null) {
			topImageView.setImageBitmap(mTopImageBitmap);
			topImageView.setVisibility(View.VISIBLE);
		} else {
			topImageView.setVisibility(View.INVISIBLE);
		}

		imageView_whatsnews = view.findViewById(R.id.imageView_whatsnews);
		if(mNewsIconBitmap != null) {
			imageView_whatsnews.setImageBitmap(mNewsIconBitmap);
		} else {
			// Without a custom news icon, the default icon is tinted with the design icon color.
			imageView_whatsnews.setColorFilter(getMMApplication().designSetting.getIconColor());
		}

		newbadge = (ImageView)view.findViewById(R.id.imageView_newbadge);
		textView_newsTitle = (TextView)view.findViewById(R.id.textView_newsTitle);
		
        mFlipper = view.findViewById(R.id.flipper);
        // The flipper stays hidden until getMainImages gets more than one slide, and the handler
        // is reset so that response creates a fresh one for this view.
        mFlipper.setVisibility(View.INVISIBLE);
        mFlipperHandler = null;
        newsLayout = view.findViewById(R.id.news_framelayout);
        
        // getNews uses newbadge, textView_newsTitle and newsLayout directly, so it must run after
        // they are bound above.
        getNews();
        // The result comes back through a callback that also fills mViewPoints, which setMainMenu
        // binds.
        getMainImages();

        int unreadCount = getMMApplication().setting.getTalkUnreadCount();

        setTabMenu();
        setMainMenu();
        setupSideMenu(unreadCount);
        // 15 is the same MenuType value that every navigation bundle built on this screen carries.
        selectTab(15);

        boolean tabFlag = getMMApplication().designSetting.isTabFlag();
    	((MainActivity)getActivity()).setBottomTabEnabled(tabFlag);
		((MainActivity)getActivity()).checkSetting();

        return view;
    }

    /**
     * Picks what follows a settings load: nothing while a beacon view is showing, the coupon
     * screen when the popup coupon id is non-zero, and otherwise an access unit post plus a
     * refresh of the talk unread count on the grid badge, side menu and tab bar.
     */
    private void afterHomeImagesCheck() {
		int coupon_id = getMMApplication().setting.getPopupCouponId();
		Log.d(TAG, "個別クーポン画面 ID:" + coupon_id);

		if (getMMApplication().isBeaconViewing) {
			Log.d(TAG, "ビーコン表示中");
			return;
		} else if (coupon_id != 0){
			Log.d(TAG, "個別クーポン画面へ遷移");
			Bundle arguments = new Bundle();
			arguments.putInt("ScreenID", Screen.HomeCoupon);
			arguments.putInt("MenuType", 15);
			arguments.putInt("MenuBranchID", getBranchID());
			arguments.putInt("MenuItemID", coupon_id);
			((MainActivity)getActivity()).changeScreen(arguments);
		} else {
			// The integer unit flag becomes the string sent as the "tp" parameter.
			String unitNo =  getMMApplication().setting.getUnitFlag() + "";

			updateAccessUnit(unitNo);

			int unreadCount = getMMApplication().setting.getTalkUnreadCount();
			setTalkCount(unreadCount);
			setupSideMenu(unreadCount);

			getMainActivity().getTabFragment().setTalkCount(unreadCount);
		}
	}

	/**
	 * Rebuilds the home visuals: it clears the grid, reloads the top image, recycles and reloads
	 * the button bitmaps, redraws the grid and tab menus, clears the back stack and then reapplies
	 * the unread counts.
	 */
	public void updateImages() {
		mMenuGrid.removeAllViews();

		loadTopImages();

		// Must come before loadHomeButton, which does nothing while the array is still set, so the
		// old images would stay on screen.
		disposeHomeButtonBitmap();
		loadHomeButton();

        // setMainMenu rebuilds mHomeBadges, so setTalkCount below has to run after it.
        setMainMenu();
        setTabMenu();

        getMainActivity().getBackStack().allClear();

        int unreadCount = getMMApplication().setting.getTalkUnreadCount();
        setTalkCount(unreadCount);
        setupSideMenu(unreadCount);
        getMainActivity().getTabFragment().setTalkCount(unreadCount);
	}

	/**
	 * Sends the code and the unit flag under "U14". On a response it builds a point or stamp
	 * dialog labelled with the unit name and shows it only when GetUnit is non-zero. It returns
	 * silently when the parameters cannot be set or the network status is false.
	 */
	public void updateAccessUnit(String unitFlag) {

   		Log.d(TAG, "updateAccessUnit=" + unitFlag);

   		RequestParams params = new RequestParams();
   		try {
   			params.put("c", getMMApplication().setting.getCode());
   			params.put("tp", unitFlag);
   		} catch (Exception e) {
   			return;
   		}

   		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
   		if (api._networkStatus == false) {
   			return;
   		}

   		String URL_UPDATEACCESSUNIT = "U14";
   		api.getNew(URL_UPDATEACCESSUNIT, params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
   			@Override
   			public void onJsonObject(JSONObject json) {

   				Log.d(TAG, "updateAccessUnit onSuccess(int statusCode, Header[] headers, JSONObject json)");

   				try {

   					View view = null;
   					MMApplication mmapp = getMMApplication();
   					int layoutResId;

   					// The layout follows the unit flag read when the response arrives, not the
   					// unitFlag argument; 1 selects the point layout and any other value selects
   					// stamp.
   					if (mmapp.setting.getUnitFlag() == 1) {
   						layoutResId = R.layout.loginview_point;
   					} else {
   						layoutResId = R.layout.loginview_stamp;
   					}

   					view = View.inflate(getActivity(), layoutResId, null);

   					TextView unitText = null;
   					String unitName = getMMApplication().setting.getUnitName();

   					String strLabel1;
   					unitText = (TextView)view.findViewById(R.id.loinViewGetLbl);
   					strLabel1 = unitName + "ゲット";
   					unitText.setText(strLabel1);

   					unitText = (TextView)view.findViewById(R.id.loginViewOwnLbl1);
   					strLabel1 =  "所持" + unitName;
   					unitText.setText(strLabel1);

   					View header = view.findViewById(R.id.login_header);
   					if (header != null) {
   						header.setBackgroundColor(getMMApplication().designSetting.getHeaderColor());
   					}

   					if (json.has("StampSheet")) {
   						// read but not shown
   						json.getInt("StampSheet");
   					}

   					// getInt throws JSONException when a key is missing; the catch below logs it
   					// and no dialog appears.
   					int getUnit = json.getInt("GetUnit");

   					int totalUnit = json.getInt("TotalUnit");
   					Log.d(TAG, "getUnit=" + getUnit);
   					Log.d(TAG, "totalUnit=" + totalUnit);
   					// A GetUnit of zero returns before any dialog is built.
   					if (getUnit == 0) {
   						return;
   					}

   					TextView textView = (TextView)view.findViewById(R.id.loginViewGet);
   					textView.setText(String.valueOf(getUnit));

   					textView = (TextView)view.findViewById(R.id.loginViewOwn);
   					textView.setText(String.valueOf(totalUnit));

   					int textColor = getMMApplication().designSetting.getTextColor();
   					int headerTextColor = getMMApplication().designSetting.getHeaderTextColor();

   					ImageView imageView;
   					imageView = (ImageView)view.findViewById(R.id.login_icon);
   					imageView.setColorFilter(headerTextColor);

   					TextView titleText = (TextView)view.findViewById(R.id.titleText);
   					titleText.setTextColor(headerTextColor);
   					// This looks up loginViewGet again, so the earned-unit number takes the body
   					// text color while the header parts take the header text color.
   					TextView subText = (TextView)view.findViewById(R.id.loginViewGet);
   					subText.setTextColor(textColor);

   					// The dialog goes to both button listeners so either one can dismiss it.
   					final Dialog dialog = new Dialog(getActivity(), R.style.dialog);

   					MMButton closeButton = (MMButton)view.findViewById(R.id.loginViewCloseBtn);
   					closeButton.setOnClickListener(new OnLoginViewCloseButtonClickListener(dialog));
   					closeButton.setBackgroundColor(getMMApplication().designSetting.getButtonColor());
   					closeButton.setTextColor(getMMApplication().designSetting.getButtonTextColor());

   					MMButton okButton = (MMButton)view.findViewById(R.id.loginViewOkBtn);
   					okButton.setOnClickListener(new OnLoginViewOkButtonClickListener(dialog));
   					okButton.setBackgroundColor(getMMApplication().designSetting.getButtonColor());
   					okButton.setTextColor(getMMApplication().designSetting.getButtonTextColor());

   					dialog.setContentView(view);
   					dialog.show();

   				} catch (JSONException e) {
   					e.printStackTrace();
   				} catch (Exception e) {
   					e.printStackTrace();
   				}
   			}
   		}, new ApiResponseHandler.OnFailureListener() {
   			@Override
   			public void onFailure() {
   				Log.d(TAG, "onFailure");
   			}
   		}));
   	}
	

	/**
	 * Caps the count at 999 and shrinks the text as digits grow: 1500 shows 999 at 14sp, 42 shows
	 * at 17sp, and 5 shows at 20sp.
	 */
	private void setTalkCount(int unreadCount) {
		getMMApplication().designSetting.getTopMenuIterator();

		float textsize;
		if (unreadCount > 999) {
			unreadCount = 999;
		}

		if (unreadCount > 99) {
			textsize = 14.0f;
		} else if (unreadCount > 9) {
			textsize = 17.0f;
		} else {
			textsize = 20.0f;
		}

		// -1 means no menu item of type 11 exists. mHomeBadges is filled in grid order, so the
		// index matches the button. A count of zero or less hides the badge.
		if (mTalkMainMenuIndex != -1) {
			// mHomeBadges must already be built by setMainMenu, because the index is looked up in
			// it.
			TextView tv = mHomeBadges.get(mTalkMainMenuIndex);
			if (unreadCount > 0) {
				tv.setVisibility(View.VISIBLE);
				tv.setText("" + unreadCount);
				tv.setTextSize(textsize);
			} else {
				tv.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Gives the tab fragment the menu configuration and then the current talk unread count.
	 */
	private void setTabMenu() {

    	MMApplication mmApp = getMMApplication();

    	((MainActivity)getActivity()).getTabFragment().setMenu(mmApp, getContext());
        int talkUnreadCount = mmApp.setting.getTalkUnreadCount();
        ((MainActivity)getActivity()).getTabFragment().setTalkCount(talkUnreadCount);
    }

    /**
     * Places one cell per top menu entry in three columns: index 4 goes to row 4/3 = 1 and column
     * 4%3 = 1. Cells are 96×84 dp turned into pixels with +0.5 rounding, so at density 2.0 that
     * gives 192×168 px.
     */
    private void setMainMenu() {

    	MMApplication mmApp = getMMApplication();

        Iterator<MenuDescription> iterator = mmApp.designSetting.getTopMenuIterator();
		mmApp.setting.getTalkUnreadCount();

        int textColor = mmApp.designSetting.getMainMenuTextColor();
        int textShadowColor = mmApp.designSetting.getMainMenuTextShadowColor();

		Bitmap backImg = mmApp.designSetting.getMainMenuBackBitmap();

        mHomeBadges = new ArrayList<TextView>();

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        float density = getResources().getDisplayMetrics().density;

        int cellWidth = (int)(96.0f * density + 0.5f);
        int cellHeight = (int)(84.0f * density + 0.5f);

        // Clearing the grid and resetting the talk index keeps a repeated call from stacking cells
        // or keeping a stale badge position.
        mMenuGrid.removeAllViews();
		mTalkMainMenuIndex = -1;
        
        int index = 0;
        while (iterator.hasNext()) {

        	MenuDescription desc = iterator.next();

        	// If several entries have type 11, the last one in the grid wins.
        	if (desc.getMenuType() == 11) {
        		mTalkMainMenuIndex = index;
        	}

			View child = inflater.inflate(R.layout.main_menu_button, null);
			GridLayout.Spec rowSpec = GridLayout.spec(index / 3);
			GridLayout.Spec columnSpec = GridLayout.spec(index % 3);

			GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);

			layoutParams.width = cellWidth;
			layoutParams.height = cellHeight;

			child.setLayoutParams(layoutParams);

			ImageView backImageView = (ImageView)child.findViewById(R.id.home_button_back);
			TextView badgeText = (TextView)child.findViewById(R.id.home_budge);
            mHomeBadges.add(badgeText);

			// The badge starts hidden in both branches; only setTalkCount makes it visible.
			if (backImg != null) {
				backImageView.setImageBitmap(backImg);
				badgeText.setVisibility(View.INVISIBLE);

			} else {
				backImageView.setVisibility(View.INVISIBLE);
				badgeText.setVisibility(View.INVISIBLE);
			}
	        
			ImageView buttonImageView = (ImageView)child.findViewById(R.id.home_button);
			buttonImageView.setTag(desc);
			// SimulateButtonClick tints on press and returns false, so the click listener below
			// still fires.
			buttonImageView.setOnTouchListener(new SimulateButtonClick());
			buttonImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each button reads its own MenuDescription from its tag, so one listener
					// shape serves every cell.
					getMainActivity().onMenuItemClicked((MenuDescription) v.getTag(), true);
				}
			});
			// The iterator must give entries in the same order as the arrays and no more than
			// getTopMenuSize did when they were built, because index reads both arrays.
			buttonImageView.setImageBitmap(mHomeButtonBitmaps[index]);
			buttonImageView.setVisibility(View.VISIBLE);
			buttonImageView.invalidate();

			FontFitTextView textView = (FontFitTextView)child.findViewById(R.id.home_text);
			textView.setText(mHomeButtonTexts[index]);
			textView.setTextColor(textColor);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setVisibility(View.VISIBLE);
			textView.invalidate();
			// A shadow color of -1 means no shadow layer is applied.
			if (textShadowColor != -1) {
				textView.setShadowLayer(1.2f, 1.2f, 1.2f, textShadowColor);
			}

			mMenuGrid.addView(child, layoutParams);

			index++;
        }

        // The dot container is bound here and filled later by the getMainImages callback.
        mViewPoints = view.findViewById(R.id.indexViewGroup);
    }
    
    /**
     * Called once settings are loaded. It asks the activity for new home images when
     * isNeedHomeImageUpdate says so, and then always runs afterHomeImagesCheck.
     */
    public void onSettingLoaded() {

    	// ホーム画像の確認
    	Log.d("CHECK","HomeView onSettingLoaded");
    	if (isNeedHomeImageUpdate()) {
			Log.d("CHECK","HomeView updateHomeImages");
    		((MainActivity)getActivity()).updateHomeImages();
    	}

        afterHomeImagesCheck();
    }

    /**
     * True only when imageReadFlag is 0.
     */
    private boolean isNeedHomeImageUpdate() {
    	if(getMMApplication().setting.imageReadFlag == 0)
    		return true;

    	return false;
    }

    /**
     * Shows and enables the drawer with the given unread count when the design enables a side
     * menu; otherwise it hides and disables the drawer.
     */
    private void setupSideMenu(int unreadCount) {
    	MainActivity activity = (MainActivity)getActivity();
 		boolean sidemenuflag = getMMApplication().designSetting.isSideMenu();

		if (sidemenuflag) {
			activity.setDrawerMenuVisible(View.VISIBLE);
			activity.setDrawerMenuEnabled(true);
			activity.setupSideMenuContents(unreadCount);
		} else {
			activity.setDrawerMenuVisible(View.INVISIBLE);
			activity.setDrawerMenuEnabled(false);
		}
    }
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		((MainActivity)getActivity()).setDrawerMenuVisible(View.INVISIBLE);
		((MainActivity)getActivity()).setDrawerMenuEnabled(false);

        // Pending advances must be removed because mFlipperRunnable dereferences mFlipper, which
        // is nulled just below.
        if (mFlipperHandler != null) {
        	mFlipperHandler.removeCallbacks(mFlipperRunnable);
        	mFlipperHandler = null;
        }

		if(mFlipper != null){
			mFlipper = null;
		}

    	imageView_whatsnews = null;
    	newbadge = null;
    	textView_newsTitle = null;
    	newsLayout = null;
        // A null view makes a late getMainImages response skip all of its UI work.
        view = null;
        
        Log.d(TAG, "onDestroyView done.");
	}
	
    @Override
    public void onStart() {
    	Log.d(TAG, "onStart");
        super.onStart();
    }


    /**
     * Shows the new badge while the information is unread. A tap hides the badge only on this
     * screen and opens the news screen; the read state is not changed here.
     */
    private void getNews() {
		if (!getMMApplication().setting.isInformationRead()) {
			newbadge.setVisibility(View.VISIBLE);
		} else {
			newbadge.setVisibility(View.INVISIBLE);
		}
		textView_newsTitle.setText(getMMApplication().setting.getInformationTitle());

        newsLayout.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				Bundle arguments = new Bundle();
				arguments.putInt("ScreenID", Screen.HomeNews);
				arguments.putInt("MenuType", 15);

				newbadge.setVisibility(View.INVISIBLE);

				((MainActivity)getActivity()).changeScreen(Screen.HomeNews, arguments);
        	}								
		});
        newsLayout.setClickable(true);
    }
    
    /**
     * Requests "A60" with the code and "ver". The response gives SlideSpeed, MaxImageWidth,
     * MaxImageHeight and a MainImage array: several images build the flipper with dots and
     * auto-advance, one image fills the single linked ImageView, and none changes nothing. JSON
     * errors and request failures show an alert.
     */
    private void getMainImages() {

    	Log.d(TAG, "getMainImages");

   		RequestParams params = new RequestParams();
   		params.put("c", getMMApplication().setting.getCode());
   		params.put("ver", "1.7");

   		NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
   		if (api._networkStatus == false) {
   			return;
   		}

   		String URL_GETMAINIMAGES = "A60";
   		api.getNew(URL_GETMAINIMAGES, params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
   			@Override
   			public void onJsonObject(JSONObject json) {
   				Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONArray images)");
   				try {

   					mFlipSpeed = json.getInt("SlideSpeed") * 1000;
					int maxWidth = json.getInt("MaxImageWidth");
					int maxHeight = json.getInt("MaxImageHeight");
					JSONArray images = json.getJSONArray("MainImage");

					mSlideImageSize = images.length();

					// Skips all UI work when there are no images or the view has been destroyed.
					if (mSlideImageSize > 0 && view != null) {

						ImageView singleSlide = view.findViewById(R.id.sigle_slide);
						if (mSlideImageSize > 1) {
							singleSlide.setVisibility(View.INVISIBLE);
							mFlipper.setVisibility(View.VISIBLE);

							// Keeps the aspect ratio of the max image box at full screen width: a
							// 1080-px screen with a 750×400 box gives scale 1.44 and a height of
							// 576.
							float scale = (float)getScreenWidth() / maxWidth;
							int flipHeight = (int)(scale * maxHeight);
							LinearLayout.LayoutParams flipperParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flipHeight);

							mFlipper.setLayoutParams(flipperParams);

							mFlipperDots = new ImageView[mSlideImageSize];

							// Clearing both containers keeps a repeated response from duplicating
							// slides or dots.
							mViewPoints.removeAllViews();
							mFlipper.removeAllViews();

							mSlideImageUrl = new ArrayList<String>();
							for (int i = 0; i < mSlideImageSize; i++) {
								JSONObject imageObject = images.getJSONObject(i);
								View slideItem = View.inflate(getActivity(), R.layout.slide_item, null);
								ImageView slideImage = slideItem.findViewById(R.id.slide_image);

								mSlideImageUrl.add(imageObject.getString("Url"));

								String imageUrl = imageObject.getString("Image");
								Uri image = Uri.parse(imageUrl);

								Glide.with(getActivity()).load(image).placeholder(R.drawable.loading_spinner).fitCenter().into(slideImage);

								mFlipper.addView(slideItem);

								ImageView point = new ImageView(getActivity());
								// The dots are 10×10 raw pixels with 5-pixel side margins, not dp.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
								params.setMargins(5, 0, 5, 0);
								point.setLayoutParams(params);
								mFlipperDots[i] = point;

								// The first dot is marked focused to match mSlideImagePos, which
								// is reset to 0 below.
								if (i == 0) {
									mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_focused);
								} else {
									mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
								}

								mViewPoints.addView(mFlipperDots[i]);
							}

                            mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
                            mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
							mFlipper.setOnTouchListener(mFlipperTouchListener);
							mSlideImagePos = 0;

							// An existing handler is reused with its pending run removed, so only
							// one advance chain runs at a time.
							if (mFlipperHandler != null) {
								mFlipperHandler.removeCallbacks(mFlipperRunnable);
							} else {
								mFlipperHandler = new Handler();
							}
							mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);
						} else {
							mFlipper.setVisibility(View.GONE);

							if (singleSlide != null) {
								JSONObject image = images.getJSONObject(0);
								String imageUrl = image.getString("Image");
								Uri uri = Uri.parse(imageUrl);

								singleSlide.setVisibility(View.VISIBLE);
                                final String linkUrl = images.getJSONObject(0).getString("Url");
                                singleSlide.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A null or empty link makes the tap do nothing.
                                        if (linkUrl != null && !linkUrl.equals("")) {
                                            Bundle arguments = new Bundle();
                                            arguments.putString("MenuUrl", linkUrl);
                                            arguments.putInt("ScreenID", Screen.HomeWeb);
                                            arguments.putInt("MenuType", 15);
                                            ((MainActivity) getActivity()).changeScreen(Screen.HomeWeb, arguments);
                                        }
                                    }
                                });
								Glide.with(getActivity()).load(uri).placeholder(R.drawable.loading_spinner).fitCenter().into(singleSlide);
							}
						}
					}

   				} catch (JSONException e) {
   					// Only JSON errors raise the alert; any other exception is just printed.
   					showGetMainImagesErrors();
   				} catch (Exception e) {
   					e.printStackTrace();
   				}
   			}
   		}, new ApiResponseHandler.OnFailureListener() {
   			@Override
   			public void onFailure() {
   				showGetMainImagesErrors();
   			}
   		}));
   	}

	private void showGetMainImagesErrors() {
		showAlert("エラーが発生しました", "メイン画像を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
	}

    /**
     * Works only while the array is null. It reads each image from app-private files with
     * openFileInput and decodes it; an IOException is printed and leaves that entry null while the
     * loop goes on.
     */
    private void loadHomeButton() {
		if (mHomeButtonBitmaps == null) {
			MMApplication mmApp = getMMApplication();
			int size = mmApp.designSetting.getTopMenuSize();
			mHomeButtonBitmaps = new Bitmap[size];
			mHomeButtonTexts = new String[size];

			String imageFileName = null;
			for (int i = 0; i < size; i++) {
				mHomeButtonTexts[i] = mmApp.designSetting.getTopMenuText(i);
				imageFileName = mmApp.designSetting.getTopMenuImageFilename(i);
				try {
					FileInputStream stream = getActivity().getApplicationContext().openFileInput(imageFileName);
					Bitmap image = BitmapFactory.decodeStream(stream);
					stream.close();
					mHomeButtonBitmaps[i] = image;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    /**
     * Sends every touch to the gesture detector and consumes it, so swipes and taps on slides are
     * handled only by mOnGestureListener.
     */
    private View.OnTouchListener mFlipperTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			return true;
		}
    };
    
    /**
     * Moves forward one slide and wraps the position (with 3 slides, 2 goes to 0), updates the
     * dots, then reschedules itself; removing before posting keeps a single pending copy.
     */
    private Runnable mFlipperRunnable = new Runnable() {
        public void run() {
            mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
            mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
            mFlipper.showNext();

            mSlideImagePos += 1;
            if (mSlideImagePos >= mSlideImageSize) {
            	mSlideImagePos = 0;
            }

            showFlipperDots();

            mFlipperHandler.removeCallbacks(this);
            mFlipperHandler.postDelayed(this, mFlipSpeed);
        }
    };

    /**
     * Gives the focused drawable to the dot at mSlideImagePos and the unfocused one to all others;
     * mFlipperDots must hold mSlideImageSize entries.
     */
    private void showFlipperDots() {
        for (int i = 0; i < mSlideImageSize; i++) {
            if (i == mSlideImagePos) {
            	mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
            	mFlipperDots[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
        }
    }
    
    private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Returning true here lets the detector go on to report flings and taps for this gesture.
        public boolean onDown(MotionEvent e) {
        	return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only mostly horizontal flings count. Moving left to right goes back and wraps to the
            // last slide (4 slides: 0 becomes 3); any other direction goes forward.
            if(Math.abs(velocityX) > Math.abs(velocityY)) {
                if(e1.getX() < e2.getX()) {
                	mSlideImagePos -= 1;
                	if (mSlideImagePos < 0) {
                    	mSlideImagePos = mSlideImageSize - 1;
                	}

                    mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
                    mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right));
                    mFlipper.showPrevious();
                } else {
                	mSlideImagePos++;

                	if (mSlideImagePos >= mSlideImageSize) {
                		mSlideImagePos = 0;
                	}

                    mFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
                    mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
                    mFlipper.showNext();
                }

                // Restarting the timer stops an automatic advance from firing right after a manual
                // flip.
                mFlipperHandler.removeCallbacks(mFlipperRunnable);
                mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);

                showFlipperDots();
            }

            return true; 
        }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	    	// The size check keeps the lookup inside the list; it also makes taps do nothing
	    	// before any multi-slide response has arrived.
	    	if (mSlideImageUrl != null && mSlideImageUrl.size() > mSlideImagePos) {
	    		String url = mSlideImageUrl.get(mSlideImagePos);
	    		if (url != null && !url.equals("")) {
					Bundle arguments = new Bundle();
					arguments.putString("MenuUrl", url);
					arguments.putInt("ScreenID", Screen.HomeWeb);
					arguments.putInt("MenuType", 15);
					((MainActivity)getActivity()).changeScreen(Screen.HomeWeb, arguments);
	    		}
	    	}

	        return true;
	    }
	};
	
    /**
     * Darkens an ImageView while it is pressed and removes the tint on release or cancel; it
     * returns false so the view's own click handling still runs.
     */
    public class SimulateButtonClick implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    ImageView view = (ImageView) v;
                    // Black at alpha 100 of 255 lays a partial shade over the button image.
                    view.setColorFilter(Color.argb(100, 0, 0, 0));
                    break;
                }

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					ImageView view = (ImageView) v;

					view.setColorFilter(null);
					break;
				}
            }

            return false;
        }
    }
    
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
    	// Auto-advance restarts only when a handler exists and there is more than one slide;
    	// onPause removes it, so the two calls stay paired.
    	if (mFlipperHandler != null) {
    		if (mSlideImageSize > 1) {
    			mFlipperHandler.postDelayed(mFlipperRunnable, mFlipSpeed);
		    }
    	}
        Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
    	if (mFlipperHandler != null) {
    		mFlipperHandler.removeCallbacks(mFlipperRunnable);
    	}
        Log.d(TAG, "onPause");
	}

	@Override
	public boolean isPushBackStack() {
		return true;
	}

	/**
	 * Holds the dialog passed in and only dismisses it.
	 */
	private class OnLoginViewCloseButtonClickListener implements View.OnClickListener {
   		private Dialog _parent;

   		public OnLoginViewCloseButtonClickListener(Dialog dialog) {
   			_parent = dialog;
   		}

   		public void onClick(View v) {
   			_parent.dismiss();
   		}
   	}

   	/**
   	 * Dismisses the dialog, then opens the point/stamp screen with MenuType 15.
   	 */
   	private class OnLoginViewOkButtonClickListener implements View.OnClickListener {
   		private Dialog _parent;

   		public OnLoginViewOkButtonClickListener(Dialog dialog) {
   			_parent = dialog;
   		}

   		public void onClick(View v) {

   			_parent.dismiss();

   			Bundle arguments = new Bundle();
            arguments.putInt("ScreenID", Screen.HomePointStamp);
            arguments.putInt("MenuType", 15);

            ((MainActivity)getActivity()).changeScreen(arguments);
   		}
   	}
}
