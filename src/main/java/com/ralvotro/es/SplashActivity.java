/*
 * Shows a splash image, asks for location and notification permissions, loads the app settings
 * into the application object, and then hands over to MainActivity. With no deep-link URI and no
 * "scratch" extra, the hand-over waits for two things: a fixed delay and the settings load. Each
 * sets its own flag and calls checkComplete, so whichever finishes last starts MainActivity. With
 * a URI or the extra, the delay is skipped and a separate listener turns the launch data into
 * SchemeParams before starting MainActivity. setup() runs from onCreate when location is already
 * granted, and otherwise from the permission result.
 */
package com.ralvotro.es;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.common.SchemeParams;
import com.ralvotro.es.common.SchemeParse;
import com.ralvotro.es.common.Screen;
import com.ralvotro.es.common.Setting;

import java.io.FileInputStream;
import java.io.IOException;

public class SplashActivity extends FragmentActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Delay in milliseconds before the normal launch may leave the splash, so the image shows for
     * at least 1.5 s even when the settings load faster.
     */
    private static final int SplashTime = 1500;

    /**
     * These two flags are the join condition for checkComplete. Each is set true once, by the
     * delay runnable or by the settings listener, and neither is ever reset.
     */
    private boolean mSplashWaitDone;
    private boolean mLoadingDone;
    private Uri mSchemeUri;
    /**
     * -1 means no scratch launch. setup() reads the extra only when no URI came with the intent,
     * so at most one of mSchemeUri and mScratchBranchID is in use.
     */
    private int mScratchBranchID;
    private String mBeaconID;
    private ImageView mImageView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mSplashWaitDone = false;
        mLoadingDone = false;
        mSchemeUri = null;
        mScratchBranchID = -1;
        mBeaconID = null;
        mImageView = findViewById(R.id.imageView);

        // Reads start.png from the app's internal files directory. A missing file raises
        // FileNotFoundException, a kind of IOException, so the splash then keeps whatever image
        // the layout provides.
        try {
            FileInputStream fileInputStream = getApplicationContext().openFileInput("start.png");
            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
            mImageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            // スプラッシュ画像なし
        }

        ((MMApplication) getApplication()).mLocationGranted = false;

        //位置情報で使用するパーミッションの取得
        boolean permissionRequest = false;
        // The runtime notification permission exists only from API 33 (TIRAMISU), so on older
        // devices permissionRequest stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //通知の許可が取れいてるかチェック
            int permissionCheckNotice = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionCheckNotice == PackageManager.PERMISSION_DENIED) {
                permissionRequest = true;
            }
        }
        // Location is the gate for continuing. If it is missing, notifications ride along in the
        // same request when they also need asking, and setup() is deferred to
        // onRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(permissionRequest == false) {
                // Location is placed first in both request arrays, which is why
                // onRequestPermissionsResult can read its answer from grantResults[0].
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
            }
            else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 10000);
            }
            // Returning here leaves mLocationGranted false until the result callback arrives with
            // request code 10000.
            return;
        }else{
            if(permissionRequest == true) {
                // A notification-only request uses a different code, which
                // onRequestPermissionsResult does not act on, so setup() below runs at once
                // without waiting for this answer.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10040);
            }
        }

        ((MMApplication) getApplication()).mLocationGranted = true;
        setup();
    };

    /**
     * Chooses between the deep-link path and the timed splash path based on the launching intent.
     */
    private void setup(){
        Intent intent = getIntent();
        if (intent != null) {
            mSchemeUri = intent.getData();
            if(mSchemeUri != null){
                Log.d("Notification Check", "SchemeUri:" + (mSchemeUri));
                // The image is hidden for direct launches, so no splash is shown while the
                // settings load.
                mImageView.setVisibility(View.INVISIBLE);
            } else {
                // An int extra named "scratch", defaulting to -1, marks a scratch launch when no
                // data URI is present.
                mScratchBranchID = intent.getIntExtra("scratch", -1);
                Log.d("Notification Check", "ScratchBranchID:" + mScratchBranchID);
                if(mScratchBranchID != -1) {
                    mImageView.setVisibility(View.INVISIBLE);
                }
            }
            // Direct launches load the settings with the scheme listener and return before the
            // delay is posted, so checkComplete never runs for them.
            if (mScratchBranchID != -1 || mSchemeUri != null){
                Setting.loadSetting(this, mOnLoadedStartWithSchemeListener);
                return;
            }
        }

        mImageView.setVisibility(View.VISIBLE);
        // The Handler is created on the main thread here, so the runnable sets mSplashWaitDone on
        // that thread after SplashTime ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSplashWaitDone = true;
                checkComplete();
            }
        }, SplashTime);

        // Settings読み込み
        Setting.loadSetting(this, mOnSettingLoadedListener);
    }

    // 位置情報のパーミッションのチェック表示
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the combined request with code 10000 continues startup; the notification-only code
        // 10040 is ignored here.
        if (10000 == requestCode) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial,
            // but setup() still runs and startup goes on without location.
            if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                ((MMApplication) getApplication()).mLocationGranted = true;
            } else {
                ((MMApplication) getApplication()).mLocationGranted = false;
            }
            setup();
        }
    }

    /**
     * Used only for direct launches. It stores the loaded settings on the application, fills
     * SchemeParams from the scratch ID or the parsed URI, then starts MainActivity and finishes.
     * The intent itself carries no extras; the target screen goes only through
     * schemeParams.apply().
     */
    private Setting.SettingLoadedListener mOnLoadedStartWithSchemeListener = new Setting.SettingLoadedListener() {
        public void onSettingLoaded(Setting setting, DesignSetting designSetting) {
            ((MMApplication) getApplication()).setting = setting;
            ((MMApplication) getApplication()).designSetting = designSetting;
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            Log.d("DEBUG_", "SplashActivity:SettingLoadedListener:BranchID:" + mScratchBranchID);

            SchemeParams schemeParams = new SchemeParams(getApplicationContext());
            // A scratch launch always opens Screen.HomeScratch with menu type 6 and the given
            // branch ID, and parses no URI.
            if (mScratchBranchID != -1){
                schemeParams.setMenuType(6);
                schemeParams.setScreenId(Screen.HomeScratch);
                schemeParams.setBranchID(mScratchBranchID);
                schemeParams.apply();
            } else if (mSchemeUri != null) {
                // SchemeParse returns a Bundle of optional keys. Keys that are absent keep the
                // defaults below: -1 for screen, menu and back values, 0 for branch and item, and
                // null for the URL.
                Bundle bundle = SchemeParse.parse(mSchemeUri, ((MMApplication) getApplication()).setting, getApplicationContext());
                String url = null;
                int screenId = -1;
                int menuType = -1;
                int backId = -1;
                int backMenuType = -1;
                int branchID = 0;
                int itemID = 0;
                // Keys are copied one by one by exact name, and any other key in the bundle is
                // ignored.
                for (String key : bundle.keySet()) {
                    switch (key) {
                        case "MenuType":
                            menuType = bundle.getInt("MenuType");
                            break;
                        case "ScreenID":
                            screenId = bundle.getInt("ScreenID");
                            break;
                        case "MenuUrl":
                            url = bundle.getString("MenuUrl");
                            break;
                        case "BackScreenId":
                            backId = bundle.getInt("BackScreenId");
                            break;
                        case "BackMenu":
                            backMenuType = bundle.getInt("BackMenu");
                            break;
                        case "MenuBranchID":
                            branchID = bundle.getInt("MenuBranchID");
                            break;
                        case "MenuItemID":
                            itemID = bundle.getInt("MenuItemID");
                            break;
                    }

                }
                // ScreenID decides whether anything is applied. For example, a bundle holding only
                // MenuType=3 leaves screenId at -1, so nothing is applied and MainActivity opens
                // with no scheme parameters.
                if (screenId != -1){
                    schemeParams.setMenuType(menuType);
                    schemeParams.setScreenId(screenId);
                    schemeParams.setUrl(url);
                    schemeParams.setBackScreenId(backId);
                    schemeParams.setBackMenuType(backMenuType);
                    schemeParams.setBranchID(branchID);
                    schemeParams.setItemID(itemID);
                    schemeParams.apply();
                }
            }
            startActivity(intent);
            finish();
        }
    };

    /**
     * The normal-launch listener publishes the settings on the application and marks loading done.
     * The app moves on only if the splash delay has also passed.
     */
    private Setting.SettingLoadedListener mOnSettingLoadedListener = new Setting.SettingLoadedListener() {
        public void onSettingLoaded(Setting setting, DesignSetting designSetting) {
            Log.d(TAG, "onSettingLoaded");
            ((MMApplication) getApplication()).setting = setting;
            ((MMApplication) getApplication()).designSetting = designSetting;

            mLoadingDone = true;

            checkComplete();
        }
    };

    /**
     * Called from both completion paths, so the flag that is set second is the one that triggers
     * startMain.
     */
    private void checkComplete(){
        if(mSplashWaitDone && mLoadingDone){
            startMain();
        }
    }

    /**
     * Starts MainActivity and finishes the splash, so Back from MainActivity does not return here.
     */
    private void startMain(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }
}
