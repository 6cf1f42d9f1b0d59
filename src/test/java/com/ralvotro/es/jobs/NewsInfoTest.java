/*
 * Covers the news list, the info menu and the beacon history screen. News checks the row layout
 * for each item type, that a recycled row drops the other type's fields, that link taps open the
 * web screen, that U13 reporting the news as read is sent once across reopenings, and that
 * malformed data raises an error alert. The info checks show the beacon entry appearing only while
 * the package manager reports Bluetooth LE. Beacon rows are written straight into the Room
 * database file, and the screen is expected to drop and delete the ones older than the stub's
 * BeaconInterval.
 */
package com.ralvotro.es.jobs;

import static com.ralvotro.es.jobs.StartTest.back;
import static com.ralvotro.es.jobs.StartTest.screen;
import static com.ralvotro.es.jobs.StartTest.tapTab;
import static com.ralvotro.es.jobs.StartTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.ralvotro.es.MainActivity;
import com.ralvotro.es.R;
import com.ralvotro.es.beacon.BeaconDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Jobs 10 (news), 11 (info menu) and 12 (beacon history). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NewsInfoTest {
    /**
     * The application context used to toggle package manager features and to locate the beacon
     * database file.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = StartTest.server();
    }

    /**
     * Searches the whole activity window, so the title bar and tab bar count as well as the
     * current screen.
     */
    private static boolean shows(MainActivity main, String text) {
        return AppDriver.find(main.getWindow().getDecorView(), text) != null;
    }

    /** Taps the text at the given character, as a finger does. */
    private static void tapText(TextView view, int offset) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 2;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void newsListsBothTypesAndTellsTheServerOnceThatItWasRead() throws Exception {
        MainActivity main = StartTest.home(mServer);
        View home = screen(main, "HomeView").getView();
        // The new-news badge is visible before the list is opened; after reading it is expected to
        // be INVISIBLE.
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageView_newbadge).getVisibility());
        assertTrue(home.findViewById(R.id.news_framelayout).performClick());
        screen(main, "NewsView");
        assertTrue(AppDriver.waitFor(() -> shows(main, "詳しく見る"), 10000));
        // One U13 call after the first opening; later checks confirm it stays at one.
        assertEquals(1, mServer.calls("U13"));
        assertTrue(main.getMMApplication().setting.isInformationRead());

        ListView list = main.findViewById(R.id.newsList);
        // Three rows: a type 1 item with image and text, a type 1 item without image, and a type 2
        // item with its embedded web page.
        assertEquals(3, list.getChildCount());
        View text = list.getChildAt(0), plain = list.getChildAt(1), web = list.getChildAt(2);
        assertEquals("2025/05/01\n新作パン登場のお知らせ\n季節のフルーツデニッシュが登場しました。クーポンはこちら jp.ajg.es://home/coupon\n",
                AppDriver.texts(text));
        assertTrue(text.findViewById(R.id.newsImage).isShown());
        assertEquals("2025/04/20\nゴールデンウィークの営業時間\n5月3日〜5日は10:00〜18:00の営業となります。\n", AppDriver.texts(plain));
        assertEquals(View.GONE, plain.findViewById(R.id.newsImage).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.newsWebLayout).getVisibility());
        // The embedded WebView of the type 2 row loads this URL, and its button later opens the
        // same URL in the web screen.
        String pushUrl = mServer.url("app/AppPush2.php?c=M0012345&PushId=3&bid=0");
        assertTrue(web.findViewById(R.id.newsWebLayout).isShown());
        assertEquals(pushUrl, shadowOf((WebView) web.findViewById(R.id.newsWeb)).getLastLoadedUrl());
        // a type 1 row reused for the type 2 item (scrolling) keeps no news text
        View reused = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.GONE, reused.findViewById(R.id.newsDetail).getVisibility());

        // the app link in the text leaves for the web screen with that link
        TextView detail = text.findViewById(R.id.newsDetail);
        // indexOf plus 3 aims inside the link rather than at its first character.
        tapText(detail, detail.getText().toString().indexOf("jp.ajg.es") + 3);
        assertEquals("jp.ajg.es://home/coupon", screen(main, "MMWebView").getArguments().getString("MenuUrl"));
        back(main);
        screen(main, "NewsView");
        // the type 2 button opens its page
        assertTrue(AppDriver.waitFor(() -> shows(main, "詳しく見る"), 10000));
        assertTrue(AppDriver.tap(main.getWindow().getDecorView(), "詳しく見る"));
        assertEquals(pushUrl, url(main));
        back(main);
        screen(main, "NewsView");
        // Three A58 calls: the first opening and each return to NewsView from a web screen
        // refetches the list.
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A58") == 3, 10000));
        assertEquals(1, mServer.calls("U13"));
        main.findViewById(R.id.main_title_leftBtn).performClick();
        home = screen(main, "HomeView").getView();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.imageView_newbadge).getVisibility());

        // a broken answer: the error alert
        mServer.data().add("news", JsonParser.parseString("[{\"Date\":\"2025/05/02\",\"NewsType\":1}]"));
        home.findViewById(R.id.news_framelayout).performClick();
        assertTrue(AppDriver.waitFor(() -> mServer.calls("A58") == 4, 10000));
        AppDriver.settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("ニュースを取得できませんでした。申し訳ございませんが再度お試しください。", shadowOf(alert).getMessage().toString());
        // The failed load sends no further U13.
        assertEquals(1, mServer.calls("U13"));
    }

    @Test
    public void infoButtonsOpenTheirPagesAndTheBeaconEntryNeedsBluetoothLe() throws Exception {
        // The feature is off before launch, so the first info menu has four buttons without the
        // beacon entry.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = StartTest.home(mServer);
        tapTab(main, "インフォ");
        screen(main, "InfoView");
        assertTrue(AppDriver.waitFor(() -> shows(main, "利用規約"), 10000));
        View buttons = main.findViewById(R.id.layout_buttons);
        assertEquals("利用規約\nプライバシーポリシー\nお問い合わせ\nバージョン情報\n", AppDriver.texts(buttons));
        assertTrue(AppDriver.tap(buttons, "バージョン情報"));
        assertEquals(mServer.url("customer/sv/CustomerVersion.php?os=Android&ver=1.7"), url(main));
        back(main);
        screen(main, "InfoView");
        assertTrue(AppDriver.waitFor(() -> shows(main, "利用規約"), 10000));
        assertTrue(AppDriver.tap(main.findViewById(R.id.layout_buttons), "利用規約"));
        assertEquals(mServer.url("customer/sv/CustomerRegulation.php?c=M0012345"), url(main));

        // Turned on while a web page is shown; going back rebuilds the menu, which now lists the
        // beacon entry third.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        back(main);
        assertTrue(AppDriver.waitFor(() -> shows(main, "ビーコン受信履歴"), 10000));
        assertEquals("利用規約\nプライバシーポリシー\nビーコン受信履歴\nお問い合わせ\nバージョン情報\n",
                AppDriver.texts(main.findViewById(R.id.layout_buttons)));
        assertTrue(AppDriver.tap(main.findViewById(R.id.layout_buttons), "ビーコン受信履歴"));
        screen(main, "BeaconListView");
    }

    @Test
    public void beaconHistoryDropsRowsPastTheIntervalListsTheRestAndOpensTheirPages() throws Exception {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // An interval of 2 hours in milliseconds, 7200000.
        mServer.data().getAsJsonObject("setting").addProperty("BeaconInterval", 2 * 3600000);
        MainActivity main = StartTest.home(mServer);
        BeaconDB.getInstance().getBeaconHistoryDAO().findAll(); // Room makes its table
        // Rows sit 30 minutes, 3 hours and 1 hour in the past; with the 2 hour interval only the 3
        // hour row is too old, leaving two.
        long now = System.currentTimeMillis();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("beacon.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            String insert = "INSERT INTO BeaconHistory(title,url,time) VALUES(?,?,?)";
            db.execSQL(insert, new Object[]{"焼きたてパンのお知らせ", mServer.url("app/Beacon2.php?id=1"), now - 1800000});
            db.execSQL(insert, new Object[]{"昨日のセール", mServer.url("app/Beacon2.php?id=2"), now - 3 * 3600000});
            db.execSQL(insert, new Object[]{"ランチタイム", mServer.url("app/Beacon2.php?id=3"), now - 3600000});
        }
        tapTab(main, "インフォ");
        assertTrue(AppDriver.waitFor(() -> shows(main, "ビーコン受信履歴"), 10000));
        assertTrue(AppDriver.tap(main.findViewById(R.id.layout_buttons), "ビーコン受信履歴"));
        screen(main, "BeaconListView");
        ListView list = main.findViewById(R.id.beaconListView);
        assertTrue(AppDriver.waitFor(() -> list.getChildCount() == 2, 5000));
        assertEquals("焼きたてパンのお知らせ\nランチタイム\n", AppDriver.texts(list));
        // The old row is gone from the table too, not merely hidden from the list.
        assertEquals(2, BeaconDB.getInstance().getBeaconHistoryDAO().findAll().size());

        // Position 1 is the row timed 1 hour ago, whose URL ends in id=3.
        assertTrue(list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1)));
        assertEquals(mServer.url("app/Beacon2.php?id=3"), url(main));
        back(main);
        screen(main, "BeaconListView");
        main.findViewById(R.id.main_title_leftBtn).performClick();
        screen(main, "InfoView");
    }
}
