/*
 * Tests of the tools' storage managers and models on a Robolectric application context, covering
 * passkeys, bookmarks, notes, notifications and downloaded files. Each manager is fetched through
 * getInstance, saved to, read back and removed from. The assertions pin down the rules the
 * managers keep, such as a single swappable passkey at a time, hidden keys left out of the visible
 * list, and removal by key or id.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talreria.core.model.Bookmark;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Note;
import com.talreria.core.model.Notification;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {

	/**
	 * Builds a passkey with nothing set but its key, so the hidden and swappable flags seen below
	 * depend only on the key text.
	 */
	static Passkey key(String k) {
		Passkey p = new Passkey();
		p.setKey(k);
		return p;
	}

	/**
	 * Reduces a passkey list to its keys in order, so that whole lists can be compared as one
	 * string.
	 */
	static List<String> keys(List<Passkey> l) {
		List<String> r = new ArrayList<String>();
		for (Passkey p : l)
			r.add(p.getKey());
		return r;
	}

	@Test
	public void passkeysKeepOneSwappableHideHiddenAndDeleteByKey() {
		PasskeysManager pm = PasskeysManager.getInstance(RuntimeEnvironment.getApplication());
		pm.savePasskey(key("VIP"));
		pm.savePasskey(key("GOLD||1"));
		pm.savePasskey(key("hiddenStaff"));
		Passkey hs = key("hidden-A||2");
		pm.savePasskey(hs);
		// In these keys, the ones containing || come out swappable and the ones starting with
		// hidden come out hidden; a key can be both.
		assertTrue(hs.isHidden() && hs.isSwappable());
		// the new swappable key replaced GOLD||1
		assertEquals("[VIP, hiddenStaff, hidden-A||2]", keys(pm.getAllPasskeys()).toString());
		assertEquals("[VIP]", keys(pm.getVisiblePasskeys()).toString());
		Passkey sw = key("SILVER||3");
		pm.savePasskey(sw);
		assertTrue(sw.isSwappable() && !sw.isHidden());
		// SILVER||3 replaces hidden-A||2 as the one swappable key, so the visible list gains it
		// while hiddenStaff stays hidden.
		assertEquals("[VIP, SILVER||3]", keys(pm.getVisiblePasskeys()).toString());

		pm.savePasskey(key("VIP"));
		// removePasskey gets a new object with the same key, so removal matches on the key text;
		// after VIP was saved a second time, no copy of it is left.
		pm.removePasskey(key("VIP"));
		assertFalse(pm.havePasskey("VIP"));
		assertEquals("[hiddenStaff, SILVER||3]", keys(pm.getAllPasskeys()).toString());
	}

	@Test
	public void bookmarksNotesAndNotificationsDelete() {
		Context c = RuntimeEnvironment.getApplication();
		BookmarkManager bm = BookmarkManager.getInstance(c);
		Bookmark b = new Bookmark();
		b.setId("c101");
		bm.saveBookmark(b);
		bm.saveBookmark(b);
		// Saving the same bookmark twice gives two entries, yet one removeBookmark call with that
		// id leaves isBookmarked false, so every entry with that id is removed.
		assertEquals(2, bm.getAllBookmarks().size());
		bm.removeBookmark("c101");
		assertFalse(bm.isBookmarked("c101"));

		NotesManager nm = NotesManager.getInstance(c);
		Note a = new Note(), z = new Note();
		a.setNote("a");
		a.setLastModified(new Date(1000));
		z.setNote("z");
		z.setLastModified(new Date(2000));
		nm.saveNote(a);
		nm.saveNote(z);
		// Removes a, the note saved first; the only note left is z.
		nm.removeNote(a);
		assertEquals(1, nm.getAllNotes().size());
		assertEquals("z", nm.getAllNotes().get(0).getNote());

		NotificationManager ntm = NotificationManager.getInstance(c);
		Notification n = new Notification();
		n.setId("l1");
		n.setSummary("Tonight's list");
		n.setContentList(true);
		ntm.saveNotification(n);
		Notification got = ntm.getAllNotifications().get(0);
		assertEquals("Tonight's list", got.getSummary());
		assertTrue(got.isContentList() && !got.isRead());
		// A saved notification starts unread, so the unread count is 1; updateReadMessage marks it
		// read by id and the count drops to 0.
		assertEquals(1, ntm.getUnreadCount());
		ntm.updateReadMessage("l1");
		assertTrue(ntm.getAllNotifications().get(0).isRead());
		assertEquals(0, ntm.getUnreadCount());
		ntm.removeNotification("l1");
		assertEquals(0, ntm.getAllNotifications().size());
	}

	@Test
	public void noteTitleIsFirstLineAndFileNameAndTypeComeFromThePath() {
		Note n = new Note();
		// With no text the title is the empty string, not null; with text it is the first line
		// trimmed, so "  Parking " gives Parking.
		assertEquals("", n.getTitle());
		n.setNote("  Parking \n Level 3\nrow F");
		assertEquals("Parking", n.getTitle());

		DownloadedFile f = new DownloadedFile();
		f.setPath("http://127.0.0.1:18080/files/Guide.PDF");
		// The file name is the text after the last slash, with its case kept; an upper-case PDF
		// extension still maps to application/pdf, and a path with no extension gives a null type.
		assertEquals("Guide.PDF", f.getFileName());
		assertEquals("application/pdf", f.getMimeType());
		f.setPath("http://127.0.0.1:18080/files/readme");
		assertNull(f.getMimeType());
	}
}
