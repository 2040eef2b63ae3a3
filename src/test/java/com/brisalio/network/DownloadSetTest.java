/*
 * Downloads files over HTTP from the content server that Host brings up, and checks DownloadSet's
 * state, size, progress and completion listeners. Setup loads the app's data through
 * LoaderMediator before starting the server; teardown stops the server only if Host started it.
 * Each test queues its downloads and waits in await until the complete listener has been called.
 */
package com.brisalio.network;

import android.content.Context;
import android.os.Looper;

import com.google.common.collect.ImmutableList;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.host.Host;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from the stand-in content server: the harbour tour, which the shipped pack lists but
 * does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadSetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startContentServer() throws Exception {
        LoaderMediator.get().load(context);
        Host.startContentServer();
    }

    @After
    public void stopContentServer() {
        Host.stopContentServer();
    }

    private static void await(List<Boolean> completions) throws InterruptedException {
        // Gives the downloads up to ten seconds; on timeout it returns, and the assertions that
        // follow fail.
        long end = System.currentTimeMillis() + 10000;
        while (completions.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Idling runs the callbacks the downloads post to the main thread, the complete
            // listener among them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aTourBundleDownloadsWithItsProgress() throws Exception {
        TourDownloader downloader = AutourApp.getTourDownloader();
        // The id 100 gives no set, while 300 gives a set that is cached and returned again as the
        // same object.
        assertNull(downloader.getDownloadSet(100, "en"));
        DownloadSet harbour = downloader.getDownloadSet(300, "en");
        assertSame(harbour, downloader.getDownloadSet(300, "en"));
        assertEquals(DownloadSet.Status.NOT_STARTED, harbour.getDownloadState());
        // The expected size is the sum of three sizes: 111 + 115 + 8044 = 8270 bytes.
        long total = 111 + 115 + 8044;
        assertEquals(total, harbour.getDownloadSize());

        final List<Long> progress = new ArrayList<>();
        List<Boolean> completions = new ArrayList<>();
        harbour.addOnDownloadProgressListener((downloaded, expected) -> {
            assertEquals(total, expected);
            progress.add(downloaded);
        });
        harbour.addOnDownloadCompleteListener(completions::add);
        harbour.queueDownloads();
        await(completions);

        // The listener is called once, with false, after the set completed.
        assertEquals(Collections.singletonList(false), completions);
        assertEquals(DownloadSet.Status.COMPLETE, harbour.getDownloadState());
        // Once the set is complete nothing is left to download, so the size drops to 0.
        assertEquals(0, harbour.getDownloadSize());
        assertEquals(total, (long) progress.get(progress.size() - 1));
        // Progress never goes backwards, and it ends at the full total.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) <= progress.get(i));
        }
        assertTrue(Datastore.getFile(1042).exists());
    }

    @Test
    public void aFileTheServerLacksFailsTheSet() throws Exception {
        FileVersion missing = new FileVersion();
        missing.uid = 9999;
        missing.name = "audio/none.wav";
        missing.size = 10;
        // A set built from one file that the server does not hold.
        DownloadSet set = new DownloadSet(ImmutableList.of(missing));
        List<Boolean> completions = new ArrayList<>();
        set.addOnDownloadCompleteListener(completions::add);
        set.queueDownloads();
        await(completions);

        // A failed set calls the listener once with true and leaves no file at that file's path.
        assertEquals(Collections.singletonList(true), completions);
        assertEquals(DownloadSet.Status.FAILURE, set.getDownloadState());
        assertFalse(Platform.getFile(missing.get_path()).exists());
    }
}
