/*
 * Shows one category's photos in a swipeable pager, with the title, date and comment for the
 * current page, previous/next buttons and a close button. onCreate wires up the views and then
 * requests the list over the network. The response refills mPhotoInfos, a list the pager adapter
 * holds by the same reference, and completeLoadData refreshes the pager and jumps to the start
 * index given in the intent. Captions and button visibility are refreshed each time a swipe
 * settles. A long press on a photo opens a popup whose button saves that image, asking for write
 * permission first on releases before Android Q.
 */
package com.ralvotro.es;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.MMApplication;
import com.ralvotro.es.common.PhotoInfo;
import com.ralvotro.es.common.Utils;
import com.ralvotro.es.fragments.common.MutableLinkMovementMethod;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.ralvotro.es.view.common.ImageGetAndSaveTaskA10;
import com.ralvotro.es.view.common.ImageGetAndSaveTaskBeforeQ;
import com.bumptech.glide.Glide;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoActivity extends Activity {

    private static final String TAG = "PhotoActivity";

    /**
     * Request code that onRequestPermissionsResult checks before resuming a save once
     * write-storage permission is granted.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 10020;
    /**
     * Shared with PhotoPageAdapter by reference. It is only cleared and refilled in place, never
     * replaced, so the adapter always sees the current contents.
     */
    private List<PhotoInfo> mPhotoInfos;
    private int mCategoryID;
    /**
     * Page index to show once loading finishes, read from the "photoStart" extra.
     */
    private int mStart;
    private ViewPager mViewPager;
    private PhotoPageAdapter mAdapter;
    private int mBid;
    private TextView mPrevButton;
    private TextView mNextButton;

    private TextView mDateView;
    private TextView mTitleView;
    private TextView mCommentView;
    /**
     * URL picked from the save popup. It is kept in a field so the permission callback can still
     * save it after the system dialog returns.
     */
    private String mSaveUrl;


    public PhotoActivity() {
        mPhotoInfos = new ArrayList<>();
    }

    private View.OnClickListener mOnPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No bounds check is needed here because setButtonVisible hides this button on the
            // first page.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    };

    private View.OnClickListener mOnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    };

    /**
     * 閉じるボタンのリスナー。
     */
    private View.OnClickListener mOnCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d(TAG, "onPageScrolled");
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected");
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged:" + state);
            // Text and buttons are refreshed only when the pager comes to rest, so they follow the
            // page that was settled on rather than each intermediate scroll step. onPageSelected
            // only logs.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                setText(mViewPager.getCurrentItem());
                setButtonVisible();
            }
        }
    };

    /**
     * Builds one page per PhotoInfo and loads its image with Glide, showing a spinner placeholder.
     * Each page's root view also serves as its page key.
     */
    private static class PhotoPageAdapter extends PagerAdapter {

        private List<PhotoInfo> mPhotoInfos;
        private LayoutInflater mInflater;
        private Context mContext;
        private Activity mActivity;
        private View.OnLongClickListener mOnLongClickListener;

        public PhotoPageAdapter(Activity activity, Context context, List<PhotoInfo> photoInfo, View.OnLongClickListener listener) {
            mActivity = activity;
            mContext = context;
            mPhotoInfos = photoInfo;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mOnLongClickListener = listener;
        }

        @Override
        public int getCount() {
            return mPhotoInfos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoInfo info = mPhotoInfos.get(position);
            View photoView = mInflater.inflate(R.layout.photopage, container, false);
            ImageView photoImage = (ImageView) photoView.findViewById(R.id.photoImage);

            String url = info.getImageUrl();
            photoImage.setOnLongClickListener(mOnLongClickListener);
            // The image URL is stored as the view tag so the long-click listener can read which
            // image to save.
            photoImage.setTag(url);

            Glide.with(mActivity)
                    .load(url)
                    .placeholder(R.drawable.loading_spinner)
                    .fitCenter()
                    .into(photoImage);

            container.addView(photoView);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself, so an identity comparison is
            // enough to match a page to its key.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        MMApplication app = (MMApplication) getApplication();
        DesignSetting designSetting = app.designSetting;
        int headerColor = designSetting.getHeaderColor();
        int headerTextColor = designSetting.getHeaderTextColor();

        View header = findViewById(R.id.header);
        header.setBackgroundColor(headerColor);

        Intent intent = getIntent();
        // Missing extras default to 0 for the category, the start index and the branch id.
        mCategoryID = intent.getIntExtra("photoCategory", 0);
        mStart = intent.getIntExtra("photoStart", 0);
        mBid = intent.getIntExtra("MenuBranchID", 0);

        // The list is still empty at this point, so the pager shows no pages until the network
        // response arrives.
        mAdapter = new PhotoPageAdapter(this, this, mPhotoInfos, mOnLongClickListener);
        mViewPager = (ViewPager) findViewById(R.id.photoPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);


        //
        // 上下ボタン
        //
        mPrevButton = (TextView) findViewById(R.id.prevView);
        mPrevButton.setOnClickListener(mOnPrevClickListener);
        mPrevButton.setTextColor(headerTextColor);

        mNextButton = (TextView) findViewById(R.id.nextView);
        mNextButton.setOnClickListener(mOnNextClickListener);
        mNextButton.setTextColor(headerTextColor);


        //
        // 閉じるボタン
        //
        ImageView closeView = (ImageView) findViewById(R.id.closeView);
        // The close icon is tinted black, while the header and arrow buttons take their colours
        // from the design setting.
        closeView.setColorFilter(getResources().getColor(R.color.black));
        closeView.setOnClickListener(mOnCloseClickListener);

        mDateView = (TextView) findViewById(R.id.dateView);
        mTitleView = (TextView) findViewById(R.id.titleView);
        mCommentView = (TextView) findViewById(R.id.commentView);

        getPhotoList();
    }

    /**
     * Fills the header texts from the photo at index. A non-empty comment gets clickable links; an
     * empty one is made invisible but still keeps its layout space.
     */
    private void setText(int index) {
        PhotoInfo info = mPhotoInfos.get(index);

        mTitleView.setText(info.getTitle());
        mDateView.setText(info.getDate());
        mCommentView.setText(info.getComment());

        String comment = info.getComment();
        if (comment.length() > 0) {
            mCommentView.setVisibility(View.VISIBLE);
            // setSpannableString installs LinkMovementMethod, and the MutableLinkMovementMethod
            // created below then replaces it as the view's movement method.
            setSpannableString(mCommentView, comment);
            MutableLinkMovementMethod movementMethod = new MutableLinkMovementMethod();
            movementMethod.setOnUrlClickListener(
                    new MutableLinkMovementMethod.OnUrlClickListener() {
                        @Override
                        public void onUrlClick(TextView widget, Uri uri) {
                            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                            intent.putExtra("MenuUrl", uri.toString());
                            intent.putExtra("Title", "");
                            PhotoActivity.this.startActivity(intent);
                            PhotoActivity.this.finish();
                        }
                    });
            mCommentView.setMovementMethod(movementMethod);
        } else {
            mCommentView.setVisibility(View.INVISIBLE);
        }
    }

    // jp.ajg.es:// で始まるリンクを正規表現で検索
    private Pattern pattern = Pattern.compile("jp.ajg.es://[a-z0-9/\\?=&]+");

    private void setSpannableString(TextView textView, String text) {
        SpannableString ss = createSpannableString(text);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Wraps each pattern match in a ClickableSpan that opens the matched text with ACTION_VIEW and
     * then finishes this activity. A match stops at the first character that is not a lowercase
     * letter, digit, '/', '?', '=' or '&'. For example, in "...://page?id=3 now" the span ends
     * just before the space.
     */
    private SpannableString createSpannableString(String text) {
        SpannableString ss = new SpannableString(text);
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            int startIndex = m.start();
            int endIndex = m.end();

            // URLのクリック動作を設定
            final String url;
            // Copied into a final local so the anonymous span can capture this match's text.
            url = text.substring(startIndex, endIndex);

            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    finish();
                }
            }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return ss;
    }

    /**
     * Requests the photos for this category and branch. If the shared network instance reports no
     * connection, it returns without a request or an error dialog, and the pager stays empty.
     */
    private void getPhotoList() {
        String code = ((MMApplication) getApplication()).setting.getCode();
        RequestParams params = new RequestParams();
        params.put("c", code);
        params.put("ver", BuildConfig.VERSION_NAME);
        params.put("bid", mBid);
        params.put("caid", mCategoryID);

        final NetworkAPI api = NetworkAPI.sharedInstance(this);
        if (api._networkStatus == false) {
            return;
        }

        Log.d(TAG, params.toString());
        api.getNew("A54", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONArray json) {
                try {
                    Log.d(TAG, "A04 onApiRequestSuccess json=" + json.toString());
                    // Cleared before refilling so a repeated response doesn't append duplicates.
                    mPhotoInfos.clear();

                    // Each element must have "Title", "Comment", "Date" and "Image" strings. A
                    // missing key throws JSONException, which shows the error dialog and skips
                    // completeLoadData.
                    for (int i = 0; i < json.length(); i++) {
                        PhotoInfo info = new PhotoInfo();
                        info.setTitle(json.getJSONObject(i).getString("Title"));
                        info.setComment(json.getJSONObject(i).getString("Comment"));
                        info.setDate(json.getJSONObject(i).getString("Date"));
                        info.setImageUrl(json.getJSONObject(i).getString("Image"));
                        Log.d(TAG, "Title:" + info.getTitle());
                        mPhotoInfos.add(info);
                    }
                    completeLoadData();
                } catch (JSONException e) {
                    showGetPhotoListErrors();
                } catch (Exception e) {
                    // e.g. no photo at the start index: reported like a failed list
                    e.printStackTrace();
                    showGetPhotoListErrors();
                }
            }

            @Override
            public void onFailure() {
                showGetPhotoListErrors();
            }
        });
    }

    /**
     * 写真一覧取得のエラー表示をする
     */
    private void showGetPhotoListErrors() {
        // Any exception while building or showing the dialog is only printed.
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("エラーが発生しました")
                    .setMessage("写真リストを取得できませんでした。申し訳ございませんが再度お試しください。")
                    .setPositiveButton("確認", null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: notifyDataSetChanged lets the pager learn the new page count before the
     * start index is applied. The text is set directly because no swipe settles during loading.
     */
    private synchronized void completeLoadData() {
        Log.d(TAG, "completeLoadData");
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mStart);
        setButtonVisible();
        setText(mStart);
    }

    /**
     * For example, with 3 photos, page 0 shows only next, page 1 shows both buttons, and page 2
     * shows only prev.
     */
    private void setButtonVisible() {
        int current = mViewPager.getCurrentItem();
        int limit = mPhotoInfos.size();

        if (current > 0) {
            mPrevButton.setVisibility(View.VISIBLE);
        } else {
            mPrevButton.setVisibility(View.INVISIBLE);
        }

        if (current != limit - 1) {
            mNextButton.setVisibility(View.VISIBLE);
        } else {
            mNextButton.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read, since the request asks for a single permission. A
        // denial does nothing.
        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "画像を保存しています...", Toast.LENGTH_LONG).show();
                imageGetAndSave(mSaveUrl);
            }
        }
    }



    /**
     * Opens a centred popup for the pressed image and passes its URL and the popup to the popup's
     * button through a PopupHolder tag. Returning false leaves the long press unconsumed.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            String url = (String)v.getTag();
            Log.d(TAG, "Imaga get and save:" + url);

            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_imagesave,null);
            PopupWindow popup = new PopupWindow(PhotoActivity.this);
            popup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setContentView(layout);
            popup.setOutsideTouchable(true);
            popup.setBackgroundDrawable(null);
            popup.showAtLocation(v, Gravity.CENTER, 0, 0);

            PopupHolder holder = new PopupHolder();
            holder.url = url;
            holder.popup = popup;

            View getButton = layout.findViewById(R.id.textButton);
            getButton.setTag(holder);
            getButton.setOnClickListener(mGetAndSaveClickListener);
            return false;
        }
    };

    /**
     * Carries the popup and its image URL from the long-click listener to the save button's click
     * handler.
     */
    private static class PopupHolder {
        PopupWindow popup;
        String url;
    }

    private View.OnClickListener mGetAndSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Reset first so a click whose button carries no holder saves nothing.
            mSaveUrl = null;
            PopupHolder holder = (PopupHolder) v.getTag();
            if (holder != null) {
                mSaveUrl = holder.url;
                holder.popup.dismiss();
                // Clearing the tag makes the holder single-use for this button.
                v.setTag(null);
            }

            // Without permission, a request is made only below Android Q, and the save then
            // resumes in onRequestPermissionsResult. On Q and later, this branch does nothing
            // further.
            if (Utils.checkWriteStoragePermission(PhotoActivity.this) == false) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(
                            PhotoActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_STORAGE_PERMISSION);
                }
            } else {
                if (mSaveUrl != null) {
                    Toast.makeText(PhotoActivity.this, "画像を保存しています...", Toast.LENGTH_LONG).show();
                    imageGetAndSave(mSaveUrl);
                }
            }
        }
    };

    /**
     * Picks the save task by platform version: one class before Android Q, another from Q on.
     */
    private void imageGetAndSave(String url) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            new ImageGetAndSaveTaskBeforeQ(PhotoActivity.this).execute(url);
        } else {
            new ImageGetAndSaveTaskA10(PhotoActivity.this).execute(url);
        }
    }

    /**
     * Request code whose result carries the destination Uri for the copy below.
     */
    static final int REQUEST_CODE = 10000;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with another request code, no data or no Uri are ignored.
        if(requestCode == REQUEST_CODE && data != null && data.getData() != null) {
            try {
                // 一時ファイルの内容を選択された保存先にコピー
                Uri saveUrl = data.getData();

                // Copies the private temporary file "image.tmp" to the chosen Uri in 4096-byte
                // chunks. Try-with-resources closes both streams even when a read or write throws.
                try (DataInputStream is = new DataInputStream(openFileInput("image.tmp"));
                     OutputStream os = getContentResolver().openOutputStream(saveUrl)) {
                    byte[] buffer = new byte[4096];
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) != -1) {
                        os.write(buffer, 0, readBytes);
                    }

                    os.flush();
                }
            } catch (FileNotFoundException e) {
                // A missing file or a failed write is rethrown unchecked and not handled here.
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }
}
