/*
 * Checks that tapping a document entry downloads the file with visible progress, lists it under My
 * documents, and opens it in a PDF viewer. It also checks that a download with no reachable server
 * reports its failure. The listener registered with the DownloadManager holds the download inside
 * onDownloadStarted until the test counts down the go latch, so the tools screen can be read while
 * the row still shows 0%. The failed latch is counted down only by onDownloadFailed, which the
 * second download triggers.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void documentEntryIsDownloadedWithProgressAndOpens() throws Exception {
		Activity main = Device.start();
		// Each latch is one-shot: started tells the test the download began, go lets the held
		// callback return, and failed records the failure callback.
		final CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1), failed = new CountDownLatch(1);
		// holds the download before its answer, while the length is not known yet
		DownloadManager.getInstance(main).addDownloadListener(new DownloadManager.DownloadListener() {
			public void onDownloadStarted(String file) {
				started.countDown();
				try {
					// The 20 second limit lets the download go on even if the test stops before
					// counting down go; an interrupt is swallowed and has the same effect.
					go.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}

			public void onDownloadProgress(DownloadedFile file, long size, long total) {
			}

			public void onDownloadFinished(DownloadedFile file) {
			}

			public void onDownloadFailed(String file) {
				failed.countDown();
			}
		});
		Device.tap(main, "Visitor guide");
		// Without this wait the tools screen could be read before the download is registered, and
		// the 0% row would be missing.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		assertTrue(Device.actionMenu(main, "My documents"));
		Activity tools = Device.next(main, 5000);
		Device.settle(1500);
		String screen = Device.screen(tools);
		// The screen dump writes each text view as a "text: " line, so the file name followed
		// directly by 0% shows that the row carries its progress.
		assertTrue(screen, screen.contains("text: guide.pdf\ntext: Downloading… 0%"));

		go.countDown();
		Device.settle(2500);
		screen = Device.screen(tools);
		assertTrue(screen, screen.contains("guide.pdf") && !screen.contains("Downloading"));
		Device.tap(tools, "guide.pdf");
		// The started activity carries the real view intent in EXTRA_INTENT, as a chooser does, so
		// the action, type and data are read from that inner intent.
		Intent view = shadowOf(tools).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// Equal lengths of the served file and the opened file show that the whole body was saved.
		assertEquals(new File("stubs/server/content/files/guide.pdf").length(), new File(view.getData().getPath()).length());

		// a download that can't reach its server ends, and the listeners hear of it
		DownloadManager.getInstance(main).downloadAndSave("http://127.0.0.1:1/lost.pdf");
		assertTrue(failed.await(10, TimeUnit.SECONDS));
		// After the failure no file is left marked as the one currently downloading.
		assertNull(DownloadManager.getInstance(main).getCurrentlyDownloadingFile());
	}
}
