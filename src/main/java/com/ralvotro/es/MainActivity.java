/*
 * Hosts every screen as a fragment in one content area under a shared title bar, bottom tab bar
 * and side menu, and sends all navigation through changeScreen. A screen is described by a Bundle
 * holding a screen id, a menu type and an optional URL. createScreen turns that Bundle into a
 * fragment, and the outgoing screen's arguments are pushed onto a per-tab BackStack when that
 * fragment asks for it. goBack unwinds in a fixed order: the fragment's own history, the current
 * tab's stack, a BackScreenId in the arguments, the main tab, and finally finishing the activity.
 * Location updates run only between onResume and onPause, and location, activity and permission
 * results are all routed to whichever fragment is showing.
 */
package com.ralvotro.es;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvotro.es.common.BackStack;
import com.ralvotro.es.common.Constants;
import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.common.MenuDescription;
import com.ralvotro.es.common.SchemeParams;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.common.Setting;
import com.ralvotro.es.fragments.AccountView;
import com.ralvotro.es.fragments.BeaconListView;
import com.ralvotro.es.fragments.CouponView;
import com.ralvotro.es.fragments.ExchangeListView;
import com.ralvotro.es.fragments.ExchangeSubListView;
import com.ralvotro.es.fragments.HomeView;
import com.ralvotro.es.fragments.InfoView;
import com.ralvotro.es.fragments.MMWebShopView;
import com.ralvotro.es.fragments.MMWebView;
import com.ralvotro.es.fragments.MemberEditWebView;
import com.ralvotro.es.fragments.NewsView;
import com.ralvotro.es.fragments.PhotoListView;
import com.ralvotro.es.fragments.PointStampView;
import com.ralvotro.es.fragments.ShopDescView;
import com.ralvotro.es.fragments.ShopHPListView;
import com.ralvotro.es.fragments.ShopMapView;
import com.ralvotro.es.fragments.ShopTopView;
import com.ralvotro.es.fragments.TalkView;
import com.ralvotro.es.fragments.common.BaseFragment;
import com.ralvotro.es.fragments.common.TabFragment;

import java.util.Iterator;

/**
 * メイン画面。タイトルバー・画面(Fragment)・タブ・サイドメニューを持ち、画面遷移と戻るを管理する
 */
public class MainActivity extends FragmentActivity {

    /**
     * Request code for QRCodeScanActivity; a successful result is handed to PointStampView as the
     * "code" extra.
     */
    private static final int REQUEST_QRCODE = 100;
    // MMWebView.REQUEST_CAMERA_CAPTURE (fragment 1.2.5 delivers it here as (index+1)<<16 | code)
    private static final int REQUEST_CAMERA_CAPTURE = 20000;
    /**
     * Must equal the request code TalkView uses when it asks for storage permission, because
     * onRequestPermissionsResult matches on this value alone.
     */
    private static final int REQUEST_WRITE_STORAGE = 10020;

    /**
     * Holds saved argument Bundles, not fragments, kept separately per tab index; changeScreen
     * pushes onto it and goBack pops from it.
     */
    private BackStack mBackStack = new BackStack();
    private FrameLayout mTitleFrameLayout;
    private View mMenuButton;
    private View mSideMenu;
    /**
     * Both start at the initial constants until the first fix arrives; isInitialLatLong compares
     * against them, and getNearShopList sends these strings as request parameters.
     */
    private String mLatitude = Constants.LAT_INIT;
    private String mLongitude = Constants.LONG_INIT;

    // タイトルの左ボタン (BeaconListViewが差し替えるので画面遷移ごとに設定し直す)
    private View.OnClickListener mOnBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    /**
     * Stores each new fix as strings and then tells the showing fragment, so a screen can re-query
     * with the fresh position.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLatitude = String.valueOf(location.getLatitude());
            mLongitude = String.valueOf(location.getLongitude());
            BaseFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onLocationUpdate();
            }
        }
        // API 29以前はインターフェースの既定実装がない
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTitleFrameLayout = findViewById(R.id.main_title);
        mSideMenu = findViewById(R.id.side_menu);
        mMenuButton = findViewById(R.id.main_title_menuBtn);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the side menu between VISIBLE and GONE; changeScreen and
                // setDrawerMenuEnabled(false) also close it.
                mSideMenu.setVisibility(mSideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // Opens the home screen at start; no fragment is showing yet, so nothing is pushed onto
        // the BackStack.
        changeScreen(Screen.Main, new Bundle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SplashActivityがスキームの画面を残していれば一度だけ開く (ホームの表示後)
        Bundle params = SchemeParams.takeBundle(this);
        // takeBundle clears the stored screen as it reads it, so onResume, which runs on every
        // return to this activity, opens it at most once; push is true, so the home screen beneath
        // may be stacked if it asks.
        if (params != null) {
            changeScreen(params);
        }
        // Asks every enabled provider for updates at most every 10000 ms or 10 m of movement; the
        // SecurityException catch covers the case where the permission is no longer held despite
        // the application flag.
        if (getMMApplication().mLocationGranted) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                for (String provider : manager.getProviders(true)) {
                    manager.requestLocationUpdates(provider, 10000, 10, mLocationListener);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops the updates that onResume started, so the listener does not run while the activity
        // is paused.
        super.onPause();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
    }

    public MMApplication getMMApplication() {
        return (MMApplication) getApplication();
    }

    public BackStack getBackStack() {
        return mBackStack;
    }

    /**
     * The tab bar is a fragment fixed in the layout at main_tab, separate from the content area
     * that changeScreen replaces.
     */
    public TabFragment getTabFragment() {
        return (TabFragment) getSupportFragmentManager().findFragmentById(R.id.main_tab);
    }

    public FrameLayout getMainTitleFrameLayout() {
        return mTitleFrameLayout;
    }

    /**
     * Casts whatever sits in main_content to BaseFragment; this is null before the first screen is
     * committed.
     */
    private BaseFragment getCurrentFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Writes the screen id into the caller's own Bundle, and that same Bundle becomes the new
     * fragment's arguments.
     */
    public void changeScreen(int screenId, Bundle args) {
        args.putInt(Constants.ScreenID, screenId);
        changeScreen(args);
    }

    /**
     * Always pushes the outgoing screen if it asks; goBack uses the private overload with push
     * false instead.
     */
    public void changeScreen(Bundle args) {
        changeScreen(args, true);
    }

    /**
     * push: 今の画面を現在のタブのBackStackに積むか (isPushBackStackの画面のみ)。
     * 対応する画面がなければ何もせずfalseを返す
     */
    private boolean changeScreen(Bundle args, boolean push) {
        // The back button listener is reset on every change because some screens replace it; this
        // happens even when no screen matches and false is returned.
        mTitleFrameLayout.findViewById(R.id.main_title_leftBtn).setOnClickListener(mOnBackClickListener);
        Fragment fragment = createScreen(args);
        if (fragment == null) {
            return false;
        }
        // Pushes the outgoing screen's arguments, so that goBack can later rebuild a fresh
        // fragment from them through createScreen.
        BaseFragment current = getCurrentFragment();
        if (push && current != null && current.isPushBackStack()) {
            mBackStack.push(getTabFragment().getCurrentTabIndex(), current.getArguments());
        }
        mSideMenu.setVisibility(View.GONE);
        fragment.setArguments(args);
        // commitNowAllowingStateLoss runs synchronously, so getCurrentFragment returns the new
        // screen right after this call, and it does not throw when the state has already been
        // saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment).commitNowAllowingStateLoss();
        return true;
    }

    private Fragment createScreen(Bundle args) {
        // A missing ScreenID reads as 0 here; any id without a case falls to default.
        switch (args.getInt(Constants.ScreenID)) {
            case Screen.Main:
                return new HomeView();
            case Screen.Account:
                return new AccountView();
            case Screen.ShopTop:
                // The arguments are changed before changeScreen calls setArguments, so
                // MMWebShopView sees the single shop's page URL under MenuUrl.
                Setting setting = getMMApplication().setting;
                if (!setting.isShopListDisplayFlag()) {
                    // 店舗一覧なし: 1店舗のページ
                    args.putString(Constants.MenuUrl, setting.getShopPageUrl());
                    return new MMWebShopView();
                }
                return new ShopTopView();
            case Screen.Info:
                return new InfoView();
            case Screen.HomeCoupon:
                return new CouponView();
            case Screen.HomePointStamp:
                return new PointStampView();
            case Screen.HomeHP:
                return new ShopHPListView();
            case Screen.HomePhoto:
                return new PhotoListView();
            case Screen.HomeWeb:
            case Screen.Web:
            case Screen.MMWeb:
                // Menu type 11 opens TalkView even on the web screen ids, matching how
                // onMenuItemClicked maps type 11 to HomeTalk.
                return args.getInt(Constants.MenuType) == 11 ? new TalkView() : new MMWebView();
            case Screen.HomeTalk:
                return new TalkView();
            case Screen.HomeNews:
                return new NewsView();
            case Screen.InfoBeaconList:
                return new BeaconListView();
            case Screen.AccountMemberEdit:
                return new MemberEditWebView();
            case Screen.PointStampExchangeList:
                return new ExchangeListView();
            case Screen.PointStampExchangeSubList:
                return new ExchangeSubListView();
            case Screen.ShopInfo:
            case Screen.ShopDesc:
                return new ShopDescView();
            case Screen.ShopMap:
                return new ShopMapView();
            // A null result makes changeScreen return false without replacing the fragment or
            // pushing anything.
            default:
                // この版にない画面はURLがあればWeb画面で開く
                return args.getString(Constants.MenuUrl) != null ? new MMWebView() : null;
        }
    }

    /**
     * メニュー(メイン・サイド・タブ)の画面を開く。pushBackStack: 今の画面をBackStackに積むか
     */
    public void onMenuItemClicked(MenuDescription menu, boolean pushBackStack) {
        // Maps a menu type to a screen id: types 15 to 18 are used directly as screen ids, and any
        // unlisted type opens the generic web screen with the menu's URL. For example, type 3
        // gives Screen.HomePointStamp while MenuType 3 is still kept in the arguments.
        int menuType = menu.getMenuType();
        int screenId;
        switch (menuType) {
            case 1:
                screenId = Screen.HomeCoupon;
                break;
            case 2:
            case 3:
                screenId = Screen.HomePointStamp;
                break;
            case 4:
                screenId = Screen.HomeHP;
                break;
            case 7:
                screenId = Screen.HomePhoto;
                break;
            case 11:
                screenId = Screen.HomeTalk;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                screenId = menuType;
                break;
            case 19:
                screenId = Screen.HomeNews;
                break;
            default:
                screenId = Screen.MMWeb;
                break;
        }
        // A new Bundle each time, so MenuType and MenuUrl always travel with the screen and can be
        // restored from the BackStack.
        Bundle args = new Bundle();
        args.putInt(Constants.ScreenID, screenId);
        args.putInt(Constants.MenuType, menuType);
        args.putString(Constants.MenuUrl, menu.getMenuUrl());
        changeScreen(args, pushBackStack);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * 画面内の戻る → 現在のタブのBackStack → 引数のBackScreenId → メインタブ → アプリ終了
     */
    private void goBack() {
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.canGoBack()) {
            fragment.goBack();
            return;
        }
        // Only the current tab's stack is consulted; the other tabs keep their own histories
        // untouched.
        int tabIndex = getTabFragment().getCurrentTabIndex();
        if (mBackStack.size(tabIndex) > 0) {
            // push is false, so the screen being left is not stacked again, which would make back
            // return to it.
            changeScreen(mBackStack.pop(tabIndex), false);
            return;
        }
        // The showing screen's arguments may name a fallback screen; if createScreen cannot build
        // it, changeScreen returns false and the main-tab step runs instead.
        Bundle current = fragment != null ? fragment.getArguments() : null;
        if (current != null && current.containsKey(Constants.BackScreenId)) {
            Bundle args = new Bundle();
            args.putInt(Constants.ScreenID, current.getInt(Constants.BackScreenId));
            // An absent BackMenu key reads as 0.
            args.putInt(Constants.MenuType, current.getInt(Constants.BackMenu));
            if (changeScreen(args, false)) {
                return;
            }
        }
        // メインタブ以外ではメインタブへ (タブのタップと同じく、そのBackStackの先頭かホーム)
        TabFragment tab = getTabFragment();
        int mainTabIndex = tab.getMainTabIndex();
        // A main tab index of -1 skips this step, and so does already being on the main tab; both
        // cases end by finishing the activity.
        if (mainTabIndex != -1 && !tab.isMainTab(tabIndex)) {
            Bundle home = new Bundle();
            home.putInt(Constants.ScreenID, Screen.Main);
            // Restores the top of the main tab's stack if it has one, otherwise the home screen,
            // and then moves the tab selection to match.
            changeScreen(mBackStack.size(mainTabIndex) > 0 ? mBackStack.pop(mainTabIndex) : home, false);
            tab.selectByTabIndex(mainTabIndex);
            return;
        }
        finish();
    }

    public void setBottomTabEnabled(boolean enabled) {
        getTabFragment().setEnabled(enabled);
    }

    public void setDrawerMenuVisible(int visibility) {
        mMenuButton.setVisibility(visibility);
    }

    /**
     * Disabling the menu button also closes an open side menu, so it cannot stay open while it
     * can't be toggled.
     */
    public void setDrawerMenuEnabled(boolean enabled) {
        mMenuButton.setEnabled(enabled);
        if (!enabled) {
            mSideMenu.setVisibility(View.GONE);
        }
    }

    /**
     * サイドメニューの項目を作り直す。トーク(種別11)には未読数を付ける
     */
    public void setupSideMenuContents(int unreadCount) {
        // All items are removed first, so calling this again with a new unread count replaces the
        // list rather than appending to it.
        LinearLayout list = findViewById(R.id.side_menu_list);
        list.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px of padding on each
        // side.
        int padding = (int) (16 * density);
        DesignSetting designSetting = getMMApplication().designSetting;
        Iterator<MenuDescription> iterator = designSetting.getSideMenuIterator();
        while (iterator.hasNext()) {
            final MenuDescription menu = iterator.next();
            TextView item = new TextView(this);
            String title = menu.getMenuTitle();
            // For example, the title "Talk" with unreadCount 3 becomes "Talk (3)"; a count of 0 or
            // less leaves the plain title.
            if (menu.getMenuType() == 11 && unreadCount > 0) {
                title += " (" + unreadCount + ")";
            }
            item.setText(title);
            item.setTextSize(16.0f);
            item.setTextColor(designSetting.getTextColor());
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Side menu taps push the current screen, so back returns to it.
                    onMenuItemClicked(menu, true);
                }
            });
            list.addView(item);
        }
    }

    /** A62で設定を確認し、ホーム表示中ならHomeViewへ知らせる */
    public void checkSetting() {
        final Setting setting = getMMApplication().setting;
        // The check is asynchronous; the callback first updates the shared Setting and only then
        // notifies the home screen, and it does so only if HomeView is still the showing fragment.
        Setting.checkSetting(this, setting.getCode(), new Setting.SettingCheckListener() {
            @Override
            public void onSettingChecked(boolean topUpdateFlag, int popupCouponId, boolean informationRead, int talkUnreadCount) {
                setting.setPopupCouponId(popupCouponId);
                setting.setInformationRead(informationRead);
                setting.setTalkUnreadCount(talkUnreadCount);
                if (topUpdateFlag) {
                    // topUpdateFlag resets imageReadFlag to 0; updateHomeImages sets it back to 1
                    // once its loader reports back.
                    setting.imageReadFlag = 0;
                }
                BaseFragment fragment = getCurrentFragment();
                if (fragment instanceof HomeView) {
                    ((HomeView) fragment).onSettingLoaded();
                }
            }
        });
    }

    /** ホーム画像をサーバーから保存し直し、ホーム表示中なら作り直す */
    public void updateHomeImages() {
        final MMApplication app = getMMApplication();
        app.designSetting.loadImagesFromServer(this, new DesignSetting.ImagesLoadedListener() {
            @Override
            public void onImageLoaded(boolean isComplete) {
                // Set to 1 whether or not isComplete is true.
                app.setting.imageReadFlag = 1;
                BaseFragment fragment = getCurrentFragment();
                if (fragment instanceof HomeView) {
                    ((HomeView) fragment).updateImages();
                }
            }
        });
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    /**
     * Stays true until the first location fix arrives, because both values must still equal their
     * initial constants.
     */
    public boolean isInitialLatLong() {
        return mLatitude.equals(Constants.LAT_INIT) && mLongitude.equals(Constants.LONG_INIT);
    }

    public void startQRCodeScanActivity() {
        startActivityForResult(new Intent(this, QRCodeScanActivity.class), REQUEST_QRCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment is looked up once here and checked by type in each branch, so a result that
        // arrives while another screen is showing is dropped.
        BaseFragment fragment = getCurrentFragment();
        // Fragment-started requests come back with the fragment index in the upper 16 bits, so the
        // camera case matches the low 16 bits only: (1 << 16) | 20000 = 85536, and 85536 & 0xffff
        // = 20000.
        if (requestCode == REQUEST_QRCODE) {
            // Only a successful scan while PointStampView is showing sends the code; any other
            // result is ignored.
            if (resultCode == RESULT_OK && fragment instanceof PointStampView) {
                ((PointStampView) fragment).sendQRCode(data.getStringExtra("code"));
            }
        } else if ((requestCode & 0xffff) == REQUEST_CAMERA_CAPTURE && fragment instanceof MMWebView) {
            // MMWebViewのファイル選択の結果 (MMWebView自身はonActivityResultを持たない)
            if (resultCode == RESULT_OK) {
                ((MMWebView) fragment).onCamera(data);
            } else {
                ((MMWebView) fragment).onCameraCancel();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // TalkViewの画像保存で求めたストレージ許可 (TalkViewはrequestCode 10020で要求する)
        BaseFragment fragment = getCurrentFragment();
        // Only the first grant result is checked, and the image is saved only if TalkView is still
        // the showing screen.
        if (requestCode == REQUEST_WRITE_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && fragment instanceof TalkView) {
            ((TalkView) fragment).saveImage();
        }
    }

    public boolean isBeaconSupport() {
        // Reports whether the device declares Bluetooth LE support.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
