/*
 * Holds the app's look, read from one JSON object: colors, image URLs, flags and three lists of
 * MenuDescription for the main menu, side menu and tabs. setup must run first; it parses the
 * fields, draws the main-menu button background and saves the header, button and text colors to
 * preferences. loadImagesFromServer then downloads the background, start, news and main-menu
 * images on a background thread, saves them as PNG files under fixed names in app storage and
 * notifies a listener. Color strings become opaque ARGB ints, with black or white as the fallback.
 */
package com.ralvotro.es.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesignSetting {
    private static final String TAG = DesignSetting.class.getSimpleName();

    private String mLogoImage;
    private int mHeaderColor;
    private int mHeaderTextColor;
    private int mButtonColor;
    private int mButtonTextColor;
    private int mTextColor;
    private int mIconColor;
    private boolean mBrowserButtonFlag;
    private String mMainMenuTextColor;
    private String mMainMenuTextShadowColor;
    private int mMainMenuButtonRadius;
    /**
     * Stored with every '#' removed by setup, so an input of just "#" counts as empty and yields
     * no button bitmap.
     */
    private String mMainMenuButtonBackColor;
    private Bitmap mMainMenuBackBitmap;
    private boolean mSideMenuFlag;
    private String mTopBackImage;
    private String mStartImage;
    private String mNewsIcon;

    private ArrayList<MenuDescription> mMainMenuList;
    private ArrayList<MenuDescription> mSideMenuList;
    private ArrayList<MenuDescription> mTabList;

    /**
     * Set by loadImagesFromServer and read by ImageLoadTask.onPostExecute; it is the only way the
     * task reports back.
     */
    private ImagesLoadedListener mImagesLoadedListener;
    private boolean mTabFlag;

    public DesignSetting() {
    }
    /**
     * Parsing sits in one try block, so the first key that is missing, or of the wrong type for
     * getBoolean or getInt, stops it and every field after it keeps its default: null strings and
     * lists, 0 colors, false flags. A missing TopBackImage, for example, leaves mStartImage,
     * mNewsIcon and all three menu lists null. Bad color text does not stop parsing, because
     * parseHex catches its own errors. The bitmap and preference steps below still run either way.
     */
    public void setup( JSONObject jsonObject, Context context) {

        try {
            mLogoImage = jsonObject.getString("LogoImage");
            mHeaderColor = parseHex(jsonObject.getString("HeaderColor"));
            mHeaderTextColor = parseHex(jsonObject.getString("HeaderTextColor"));
            mButtonColor = parseHex(jsonObject.getString("ButtonColor"));
            mButtonTextColor = parseHex(jsonObject.getString("ButtonTextColor"));
            mTextColor = parseHex(jsonObject.getString("TextColor"));
            mIconColor = parseHex(jsonObject.getString("IconColor"));
            mBrowserButtonFlag = jsonObject.getBoolean("BrowserButtonFlag");
            mMainMenuTextColor = jsonObject.getString("MainMenuTextColor");
            mMainMenuTextShadowColor = jsonObject.getString("MainMenuTextShadowColor");
            mMainMenuButtonRadius = jsonObject.getInt("MainMenuButtonRadius");
            mMainMenuButtonBackColor = jsonObject.getString("MainMenuButtonBackColor");
            mMainMenuButtonBackColor = mMainMenuButtonBackColor.replace("#","");
            mSideMenuFlag = jsonObject.getBoolean("SideMenuFlag");
            mTopBackImage = jsonObject.getString("TopBackImage");
            mStartImage = jsonObject.getString("StartImage");
            mNewsIcon = jsonObject.getString("NewsIcon");
            mMainMenuList = getMainMenuDescription(jsonObject);
            mSideMenuList = getSideMenuDescription(jsonObject);
            mTabList = getTabDescription(jsonObject);
            mTabFlag = jsonObject.getBoolean("TabFlag");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // Runs after parsing because it reads the stripped back color and the radius set above.
        createMainMenuBack();
        // Only these three colors are persisted; the setters below change the in-memory values and
        // do not update this file. apply writes in the background, so the values may reach disk
        // after setup returns.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREF_CUSTOM_COLOR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constants.PREF_HEADER_COLOR_KEY, mHeaderColor);
        editor.putInt(Constants.PREF_BUTTON_COLOR_KEY, mButtonColor);
        editor.putInt(Constants.PREF_TEXT_COLOR_KEY, mTextColor);
        editor.apply();
    }

    /**
     * Builds a 256x256 button background. A missing or empty color gives a null bitmap. Radius 0 draws a
     * square, 1 rounded corners of radius 32, and 2 a circle; any other value leaves the bitmap
     * fully transparent.
     */
    private void createMainMenuBack() {
        if (mMainMenuButtonBackColor == null || mMainMenuButtonBackColor.length() == 0) {
            mMainMenuBackBitmap = null;
            return;
        }

        mMainMenuBackBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(getColorFromString(mMainMenuButtonBackColor));
        Canvas canvas = new Canvas(mMainMenuBackBitmap);
        RectF rect = new RectF(0,0,255,255);
        switch( mMainMenuButtonRadius)
        {
            case 0: //四角
                canvas.drawRect(rect, paint);
                break;
            case 1: //角丸
                final float radius = 32 ;
                canvas.drawRoundRect(rect, radius, radius, paint);
                break;
            case 2: //円
                canvas.drawCircle(128, 128, 127, paint);
                break;
        }
    }

    public String getLogoImage() {
        return mLogoImage;
    }

    public int getHeaderColor() {
        return mHeaderColor;
    }

    public void setHeaderColor( int headerColor) {
        mHeaderColor = headerColor;
    }

    public int getHeaderTextColor() {
        return mHeaderTextColor;
    }

    public int getButtonColor() {
        return mButtonColor;
    }

    public void setButtonColor( int buttonColor) {
        mButtonColor = buttonColor;
    }

    public int getButtonTextColor() {
        return mButtonTextColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public int getIconColor() {
        return mIconColor;
    }

    public Bitmap getMainMenuBackBitmap() {
        return mMainMenuBackBitmap;
    }

    public boolean isBrowserButtonFlag() {
        return mBrowserButtonFlag;
    }

    public String getTopImage() {
        return mTopBackImage;
    }

    public String getStartImage() {
        return mStartImage;
    }

    public String getNewsIcon() {
        return mNewsIcon;
    }

    public int getMainMenuTextColor() {
        return getColorFromString(mMainMenuTextColor);
    }

    /**
     * Removes every '#', parses the rest as hex and forces full alpha with OR: "336699" gives
     * 0xff336699, and "7F336699" also gives 0xff336699, so any alpha in the string is dropped. An
     * empty string yields opaque black. Non-hex text throws NumberFormatException to the caller,
     * unlike parseHex.
     */
    private int getColorFromString(String colorCode) {
        int convertColor = Color.BLACK;
        if (colorCode.length() != 0) {
            String hexColor = colorCode.replace("#", "");
            convertColor = Integer.parseInt(hexColor, 16);
        }
        return convertColor | 0xff000000;
    }


    /**
     * Same conversion as getColorFromString but with opaque white as the empty-string fallback,
     * giving 0xffffffff.
     */
    public int getMainMenuTextShadowColor() {
        int convertColor = Color.WHITE;
        if (mMainMenuTextShadowColor.length() == 0) {
            convertColor = Color.WHITE;
        } else {
            String shadowColor = mMainMenuTextShadowColor.replace("#", "");
            convertColor = Integer.parseInt(shadowColor, 16);
        }
        return convertColor | 0xff000000;
    }

    /**
     * Static nested task, so it holds no implicit reference to a DesignSetting; the instance
     * arrives as the execute argument, and the Context comes through setContext, which must be
     * called before execute because saveBitmap uses it.
     */
    private static class ImageLoadTask extends AsyncTask<DesignSetting, Void , Boolean> {
        private Context mContext;
        private DesignSetting mDesignSetting;

        public ImageLoadTask setContext( Context context ) {
            mContext = context;
            return this;
        }
        @Override
        protected Boolean doInBackground(DesignSetting... results) {
            mDesignSetting = results[0];
            Bitmap bitmap;
            if (mDesignSetting.mTopBackImage != null && mDesignSetting.mTopBackImage.length() > 0) {
                bitmap = loadBitmap(mDesignSetting.mTopBackImage);
                if (bitmap != null) {
                    saveBitmap(bitmap, TopImageFileName);
                }
            }
            if (mDesignSetting.mStartImage != null && mDesignSetting.mStartImage.length() > 0) {
                bitmap = loadBitmap(mDesignSetting.mStartImage);
                if (bitmap != null) {
                    saveBitmap(bitmap, StartImageFileName);
                }
            }
            if (mDesignSetting.mNewsIcon != null && mDesignSetting.mNewsIcon.length() > 0) {
                bitmap = loadBitmap(mDesignSetting.mNewsIcon);
                if (bitmap != null) {
                    saveBitmap(bitmap, NewsIconFileName);
                }
            }
            int menuCount = 0;
            Iterator<MenuDescription> iterator = mDesignSetting.getTopMenuIterator();
            while( iterator.hasNext()) {
                MenuDescription description = iterator.next();
                bitmap = loadBitmap(description.getMenuImage());
                if (bitmap != null) {
                    saveBitmap(bitmap, mDesignSetting.getTopMenuImageFilename(menuCount));
                }
                // The counter advances even when a download fails, so file numbers always match
                // menu positions: if the second image fails, the third is still saved as menu2.png
                // and this run writes no menu1.png.
                menuCount++;
            }
            return true;
        }
        /**
         * Returns null on any IOException, which includes a malformed URL such as an empty menu
         * image string, and also when BitmapFactory cannot decode the response.
         */
        private Bitmap loadBitmap(String imageUrl) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                inputStream.close();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        /**
         * openFileOutput with MODE_PRIVATE replaces any existing file of that name in the app's
         * private files directory, so each run overwrites the previous images. PNG is lossless, so
         * the quality value 100 has no effect. Failures are only logged.
         */
        private void saveBitmap( Bitmap bitmap, String filename) {
            try {
                FileOutputStream fileOutputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.PNG,100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                Log.d(TAG, "Save:" + filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mDesignSetting.mImagesLoadedListener.onImageLoaded(result);
        }
    }

    public interface ImagesLoadedListener {
        void onImageLoaded( boolean isComplete );
    }
    /**
     * The listener is stored first because onPostExecute reads it from this object. Call only
     * after setup, since the task reads the image URLs and the main menu list set there.
     */
    public void loadImagesFromServer( Context context, ImagesLoadedListener listener) {
        mImagesLoadedListener = listener;
        new ImageLoadTask().setContext(context).execute(this);
    }

    /**
     * Builds one MenuDescription per element of MainMenuList, in array order; a missing key gives
     * an empty list rather than null. getSideMenuDescription and getTabDescription do the same for
     * SideMenuList and TabList.
     */
    private ArrayList<MenuDescription> getMainMenuDescription( JSONObject jsonObject) throws JSONException {
        final ArrayList<MenuDescription> menuList = new ArrayList<>();
        if (jsonObject.has("MainMenuList")) {
            final JSONArray menuArray = jsonObject.getJSONArray("MainMenuList");
            final int length = menuArray.length();
            for (int index = 0; index < length; ++index) {
                JSONObject object = menuArray.getJSONObject(index);
                MenuDescription description = new MenuDescription();
                description.setup(object);
                menuList.add(description);
            }
        }
        return menuList;
    }
    /**
     * Bounds-checked lookup that returns null for an index outside 0 to size minus one, unlike
     * getTopMenuText, which lets get throw IndexOutOfBoundsException.
     */
    public MenuDescription getMainMenuDescription(int index) {
        if (index >= 0 && index < mMainMenuList.size()) {
            return mMainMenuList.get(index);
        }
        return null;
    }

    private ArrayList<MenuDescription> getSideMenuDescription( JSONObject jsonObject) throws JSONException {
        final ArrayList<MenuDescription> menuList = new ArrayList<>();
        if (jsonObject.has("SideMenuList")) {
            final JSONArray menuArray = jsonObject.getJSONArray("SideMenuList");
            final int length = menuArray.length();
            for (int index = 0; index < length; ++index) {
                JSONObject object = menuArray.getJSONObject(index);
                MenuDescription description = new MenuDescription();
                description.setup(object);
                menuList.add(description);
            }
        }
        return menuList;
    }

    private ArrayList<MenuDescription> getTabDescription( JSONObject jsonObject) throws JSONException {
        final ArrayList<MenuDescription> menuList = new ArrayList<>();
        if (jsonObject.has("TabList")) {
            final JSONArray menuArray = jsonObject.getJSONArray("TabList");
            final int length = menuArray.length();
            for (int index = 0; index < length; ++index) {
                JSONObject object = menuArray.getJSONObject(index);
                MenuDescription description = new MenuDescription();
                description.setup(object);
                menuList.add(description);
            }
        }
        return menuList;
    }

    /**
     * Adds the hex after the first character to an opaque alpha base: "#336699" gives 0xff000000 +
     * 0x336699 = 0xff336699. The first character is dropped whatever it is. On any failure, such
     * as an empty string or eight digits above 7FFFFFFF, the result stays opaque black.
     */
    private int parseHex( String colorCode ) {
        int result;
        result = 0xff000000;
        try {
            result += Integer.parseInt(colorCode.substring(1), 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fixed names in the app's private files directory under which ImageLoadTask saves the
     * downloaded images; code that reads the cached files must use the same names.
     */
    public static final String TopImageFileName = "bg.png";
    public static final String StartImageFileName = "start.png";
    public static final String NewsIconFileName = "news_icon.png";
    public int getTopMenuSize() {
        return mMainMenuList.size();
    }
    public Iterator<MenuDescription> getTopMenuIterator() {
        return mMainMenuList.iterator();
    }
    public boolean isSideMenu() {
        return mSideMenuFlag;
    }
    public Iterator<MenuDescription> getSideMenuIterator() {
        return mSideMenuList.iterator();
    }
    public Iterator<MenuDescription> getTabMenuIterator() {
        return mTabList.iterator();
    }
    public String getTopMenuText( int menuIndex ) {
        return mMainMenuList.get(menuIndex).getMenuTitle();
    }

    public boolean isTabFlag() {
        return mTabFlag;
    }

    /**
     * Name under which ImageLoadTask stores the main menu image at this position; index 3 gives
     * menu3.png.
     */
    public String getTopMenuImageFilename( int index ) {
        return "menu" + Integer.toString(index) + ".png";
    }
}
