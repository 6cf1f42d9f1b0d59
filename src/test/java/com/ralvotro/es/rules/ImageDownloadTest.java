/*
 * Runs the app's image download and save tasks under Robolectric against a local HTTP server that
 * serves one small PNG and several failure cases. setUp renders a 3x2 bitmap filled with one
 * color, encodes it as PNG bytes and starts a handler that picks its reply by request path;
 * tearDown stops the server after each test. The download helper starts an ImageDownloadTask and
 * waits for its callback, so each test sees either the decoded bitmap or null. The save test
 * checks that a transfer broken midway leaves no published image.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import com.ralvotro.es.view.common.ImageDownloadTask;
import com.ralvotro.es.view.common.ImageGetAndSaveTaskA10;
import com.ralvotro.es.view.common.ImageGetAndSaveTaskAfterQ;
import com.ralvotro.es.view.common.ImageMultiDownloadTask;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import stubs.server.AppDriver;

/** ImageDownloadTask / ImageMultiDownloadTask and the image save tasks against a local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloadTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        // The bitmap is encoded once per test and every handler call sends the same bytes, so the
        // size and pixel checks compare against 3x2 and this fill color.
        Bitmap src = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        src.eraseColor(0xff123456);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, png);
        mServer = LocalServer.start(ex -> {
            String path = ex.getRequestURI().getPath();
            // A response length of 0 means chunked encoding, so the header does not reveal that
            // the body is short; after 10 bytes the handler throws and the client sees the stream
            // end before a full PNG arrives.
            if (path.equals("/cut")) {   // the connection drops partway through the image
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(png.toByteArray(), 0, 10);
                ex.getResponseBody().flush();
                throw new IOException("dropped");
            }
            // Every other path gets a non-image body: "/none" pairs it with a 404 so the download
            // fails on status, while "/text" returns 200 and must fail when decoding.
            byte[] b = path.equals("/img.png") ? png.toByteArray() : "not an image".getBytes();
            LocalServer.reply(ex, path.equals("/none") ? 404 : 200, b);
        });
        mBase = LocalServer.base(mServer);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private Bitmap download(String url) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Bitmap> out = new AtomicReference<>();
        // The callback stores the bitmap before setting done, so once the wait sees done the
        // result, bitmap or null, is already in out.
        new ImageDownloadTask(mContext, b -> { out.set(b); done.set(true); }).execute(url);
        // If the callback has not run within the wait limit, the test fails here instead of
        // returning null as if the download had failed.
        assertTrue("callback ran", AppDriver.waitFor(done::get, 10000));
        return out.get();
    }

    @Test
    public void singleDownloadGivesTheBitmapOrNull() throws Exception {
        Bitmap b = download(mBase + "/img.png");
        assertEquals(3, b.getWidth());
        assertEquals(2, b.getHeight());
        // PNG is lossless, so pixel (1,1) inside the 3x2 image must keep the exact fill color.
        assertEquals(0xff123456, b.getPixel(1, 1));
        assertNull(download(mBase + "/none"));   // 404
        assertNull(download(mBase + "/text"));   // not decodable
        // An empty URL still reaches the callback, with null.
        assertNull(download(""));                 // no request
    }

    @Test
    public void multiDownloadSkipsEmptyUrlsAndKeepsFailuresAsNull() throws Exception {
        AtomicReference<ArrayList<Bitmap>> out = new AtomicReference<>();
        // Four URLs go in; the empty one is dropped and the rest keep their order, giving 3
        // entries: index 0 for the 404, index 1 for the PNG, index 2 for the text body.
        new ImageMultiDownloadTask(mContext, out::set)
                .execute(mBase + "/none", "", mBase + "/img.png", mBase + "/text");
        assertTrue("callback ran", AppDriver.waitFor(() -> out.get() != null, 10000));
        ArrayList<Bitmap> l = out.get();
        assertEquals(3, l.size());
        assertNull(l.get(0));
        assertEquals(0xff123456, l.get(1).getPixel(0, 0));
        assertNull(l.get(2));
    }

    @Test
    public void saveTasksDeleteAnImageCutOffMidway() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // get blocks for each task's Boolean result for at most 10 seconds; both the A10 and the
        // AfterQ variants must report false for the cut stream.
        assertFalse(new ImageGetAndSaveTaskA10(activity).execute(mBase + "/cut").get(10, TimeUnit.SECONDS));
        assertFalse(new ImageGetAndSaveTaskAfterQ(activity).execute(mBase + "/cut").get(10, TimeUnit.SECONDS));
        // Across both runs each task inserted one media entry and then deleted it, and none was
        // updated: two inserts, two deletes, zero updates.
        assertEquals(2, resolver.getInsertStatements().size());
        assertEquals(2, resolver.getDeleteStatements().size());   // not published
        assertEquals(0, resolver.getUpdateStatements().size());
    }
}
