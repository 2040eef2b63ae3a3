/*
 * Drives FileImageView through setFileFuture and setFile on a shown activity and checks
 * hasTransientState. The view keeps that state only while its file is pending. A newer file
 * replacing a pending future, a future that yields null, and removal from the window must each
 * clear it. await polls the returned bitmap future, sleeping and idling the main looper in turn.
 */
package com.brisalio.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.brisalio.host.Host;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * A file image view holds on to its place in a list only while the size of its file is unknown:
 * once the file is read, comes to nothing or is left behind, the list may reuse the view.
 */
@RunWith(RobolectricTestRunner.class)
public class FileImageViewTest {
    private FileImageView view;

    @Before
    public void openScreen() {
        // A shown window, so the view loads its bitmap.
        Activity activity = Host.launch(new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        view = new FileImageView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        // Idles once so the view is laid out at 100 by 100 before any test gives it a file.
        ShadowLooper.idleMainLooper();
    }

    private static void await(ListenableFuture<?> future) throws InterruptedException {
        // At most 250 rounds of at least 20 ms cap the wait at about five seconds; if the future
        // is still not done, await returns without failing and the assertion that follows decides.
        for (int i = 0; i < 250 && !future.isDone(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void aNewFileWhileOneIsStillComingShowsAndLetsTheViewGo() throws Exception {
        // A future that is never completed leaves the view waiting; setFile then replaces it with
        // an image from the app's asset folder.
        view.setFileFuture(SettableFuture.<File>create());
        ListenableFuture<Bitmap> shown = view.setFile(new File("src/main/assets/pack/images/tour_oldtown.png"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The newer file must clear the transient state before its bitmap is ready.
        assertFalse(view.hasTransientState());

        await(shown);
        assertNotNull(shown.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void aFileThatComesToNothingLetsTheViewGo() throws Exception {
        SettableFuture<File> coming = SettableFuture.create();
        ListenableFuture<Bitmap> shown = view.setFileFuture(coming);
        // A null file is the case of a file that comes to nothing; the returned bitmap future
        // still completes, so await ends.
        coming.set(null);
        await(shown);
        assertFalse(view.hasTransientState());
    }

    @Test
    public void aViewTakenOffTheScreenBeforeItsFileCameMayBeReused() {
        view.setFileFuture(SettableFuture.<File>create());
        ((ViewGroup) view.getParent()).removeView(view);
        assertFalse(view.hasTransientState());
    }
}
