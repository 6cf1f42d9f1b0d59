/*
 * Shows the talk screen as a web view, lets the user save an image from it, and reloads it when a
 * talk notification arrives. A long press on an image opens a small popup; its button carries the
 * popup and the image URL through its view tag. The button's handler either saves the image at
 * once or first asks for storage write permission. The fragment is registered for talk updates
 * only between onResume and onPause; each update reloads the page and then scrolls down.
 */
package com.ralvotro.es.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvotro.es.R;
import com.ralvotro.es.common.TalkReceive;
import com.ralvotro.es.view.common.ImageGetAndSaveTaskAfterQ;
import com.ralvotro.es.view.common.ImageGetAndSaveTaskBeforeQ;

/**
 * クラス名：TalkView
 * 機能概要：トークフラグメント
 */
public class TalkView extends MMWebView implements TalkReceive {
    private static final String TAG = TalkView.class.getSimpleName();

    /**
     * URL of the image picked in the popup; it is kept while a permission request is pending so
     * that saveImage can still use it.
     */
    private String mSaveUrl;

    /**
     * 長押しリスナー
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Only a long press on an image, or on a linked image, opens the save popup.
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
            int type = result.getType();
            switch (type) {
                case WebView.HitTestResult.IMAGE_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    String url = result.getExtra();
                    showPopupMenu(v, url);
                    // Returns false for images, so the long press is not consumed; any other long
                    // press returns true and is consumed.
                    return false;
            }

            return true;
        }
    };

    /**
     * Passed to the popup's button as its tag, so the shared click listener knows which popup to
     * close and which URL to save.
     */
    private static class PopupHolder {
        PopupWindow popup;
        String url;
    }

    private View.OnClickListener mGetAndSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reset first, so a click without a holder cannot save a URL from an earlier popup.
            mSaveUrl = null;
            PopupHolder holder = (PopupHolder) v.getTag();
            if (holder != null) {
                mSaveUrl = holder.url;
                holder.popup.dismiss();
                // The tag is cleared so a second click on the same button finds no holder.
                v.setTag(null);
            }

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Request code 10020 identifies this storage request; when permission is missing
                // the image is not saved here.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10020);
            } else {
                saveImage();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so onTalkReceive is not called for a paused fragment.
        getMMApplication().setTalkReceive(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getMMApplication().setTalkReceive(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        WebView webView = getWebView();
        if (webView != null) {
            webView.setOnLongClickListener(mOnLongClickListener);
        }
        selectTab(11);

        return v;
    }

    private void showPopupMenu(View v, String url) {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.popup_imagesave, null);
        PopupWindow popup = new PopupWindow(activity);
        popup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setContentView(layout);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(null);
        // The popup is shown centred over the long-pressed web view, not at the touch point.
        popup.showAtLocation(v, Gravity.CENTER, 0, 0);

        PopupHolder holder = new PopupHolder();
        holder.url = url;
        holder.popup = popup;

        v = layout.findViewById(R.id.textButton);
        v.setTag(holder);
        v.setOnClickListener(mGetAndSaveClickListener);
    }

    /**
     * 画像を保存
     */
    public void saveImage() {
        // Does nothing when no URL has been stored.
        if (mSaveUrl != null) {
            Toast.makeText(getActivity(), "画像を保存しています...", Toast.LENGTH_LONG).show();
            imageGetAndSave(mSaveUrl);
        }
    }

    /**
     * 画像をダウンロード・保存する
     *
     * @param url URL
     */
    private void imageGetAndSave(String url) {
        // Android 10 (Q) and later use a different save task than older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ImageGetAndSaveTaskAfterQ task = new ImageGetAndSaveTaskAfterQ(getActivity());
            task.execute(url);
        } else {
            ImageGetAndSaveTaskBeforeQ task = new ImageGetAndSaveTaskBeforeQ(getActivity());
            task.execute(url);
        }
    }

    @Override
    public void onTalkReceive() {
        Log.d(TAG, "Talk reload onTalkReceive");
        // Work is moved to the UI thread because the web view must be touched from the main
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Talk reload runOnUiThread");
                reload();
                getWebView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A very large offset scrolls toward the end of the page; it runs 100 ms
                        // after the reload rather than right away.
                        getWebView().setScrollY(999999);
                    }
                }, 100);
            }
        });
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
