/*
 * Walks the photo feature in one test: the category list and thumbnail grid with a category
 * filter, the pager in PhotoActivity opened at the tapped photo, saving the long-pressed image
 * into MediaStore, prev and next paging, and an app link in a photo's comment. Native graphics
 * mode gives real bitmaps and drawing, which the pager's smooth scroll and the image save depend
 * on. The stub's A54 call count marks each point where a photo list is fetched.
 */
package com.ralvotro.es.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvotro.es.MainActivity;
import com.ralvotro.es.PhotoActivity;
import com.ralvotro.es.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppDriver;
import stubs.server.StubServer;

/** Job 20: photo categories and thumbnails with filter; the pager, its links and image saving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    @Test
    public void photos() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        // The fifth photo gets a comment holding an app link, used at the end of the test.
        server.data().getAsJsonArray("photos").get(4).getAsJsonObject()
                .addProperty("Comment", "ご予約は jp.ajg.es://home/reserve から。");
        MainActivity main = ShopTest.launchHome(server);
        ShopTest.tapMenu(main, "フォト");
        // A54 is the photo list request; the grid holds five photos once it answers.
        assertTrue(AppDriver.waitFor(() -> server.calls("A54") > 0, 5000));
        AppDriver.settle();
        assertEquals("PhotoListView", AppDriver.screenName(main));
        GridView grid = AppDriver.screen(main).getView().findViewById(R.id.photoGrid);
        assertEquals(5, grid.getCount());

        // filter by category (A53): 店内 has two photos
        assertTrue(AppDriver.tap(main.getMainTitleFrameLayout(), "すべて▼"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getCount());
        // Picking the third entry triggers a second A54 call for that category.
        shadowOf(dialog).clickOnItem(2);
        assertTrue(AppDriver.waitFor(() -> server.calls("A54") == 2, 5000));
        AppDriver.settle();
        assertEquals(2, grid.getCount());

        // the pager opens at the tapped photo
        assertTrue(grid.performItemClick(grid.getChildAt(1), 1, 1));
        // Robolectric records the started intent instead of starting the activity, so
        // PhotoActivity is built and set up from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // A third A54 call: the pager fetches its own photo list.
        assertTrue(AppDriver.waitFor(() -> server.calls("A54") == 3, 5000));
        AppDriver.settle();
        View root = photo.getWindow().getDecorView();
        String last = "＜ 前へ\nテラス席\n2025/04/02\nご予約は jp.ajg.es://home/reserve から。\n";
        assertEquals(last, AppDriver.texts(root));

        // long-press the image → save it (downloaded into MediaStore)
        ViewPager pager = photo.findViewById(R.id.photoPager);
        String image = server.url("img/photo5.png?c=aed581&w=800&h=600");
        // Each pager page is tagged with its image URL, which is how the shown page is found.
        View page = pager.findViewWithTag(image);
        page.performLongClick();
        // The save action sits in a popup window, reached through the application's latest popup.
        View save = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(AppDriver.tap(save, "画像を保存"));
        assertEquals("画像を保存しています...", ShadowToast.getTextOfLatestToast());
        ShadowContentResolver resolver = shadowOf(photo.getContentResolver());
        // The save runs in the background, so the MediaStore insert is awaited.
        assertTrue(AppDriver.waitFor(() -> resolver.getInsertStatements().size() > 0, 5000));
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // prev and next
        assertTrue(AppDriver.tap(root, "＜ 前へ"));
        scrolled(pager);
        assertEquals("次へ ＞\n渋谷店の店内\n2025/04/10\n木のぬくもりのある店内です。\n", AppDriver.texts(root));
        assertTrue(AppDriver.tap(root, "次へ ＞"));
        scrolled(pager);
        assertEquals(last, AppDriver.texts(root));

        // an app link in the comment opens it and closes the photos
        tapText(photo.findViewById(R.id.commentView), "jp.ajg.es");
        // The link opens an intent carrying the link as its data and finishes PhotoActivity.
        assertEquals(Uri.parse("jp.ajg.es://home/reserve"), shadowOf(photo).getNextStartedActivity().getData());
        assertTrue(photo.isFinishing());
    }

    /** The pager's smooth scroll ends when it is drawn after the scroll time (the device draws each frame). */
    private static void scrolled(ViewPager pager) throws InterruptedException {
        // Each pass settles pending work and draws the pager's parent into a throwaway bitmap of
        // its size, standing in for a device frame.
        for (int frame = 0; frame < 2; frame++) {
            AppDriver.settle();
            View parent = (View) pager.getParent();
            parent.draw(new Canvas(Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        AppDriver.settle();
    }

    static void tapText(TextView view, String part) {
        Layout layout = view.getLayout();
        // Plus 1 aims one character into the matched text rather than at its edge.
        int offset = view.getText().toString().indexOf(part) + 1;
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The events go straight to the view's movement method, which needs the text as a
            // Spannable; event times are zero since only the position matters here.
            view.getMovementMethod().onTouchEvent(view, (Spannable) view.getText(), MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }
}
