/*
 * Opens the postcard row, picks the second of two templates, types a message and checks the mail
 * intent that the send button hands to a chooser. The message and the picked template's image URL
 * are joined with a blank line.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostcardTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void postcardRowListsTemplatesAndSendsThePickedOne() {
		Activity templates = WageringTest.open(WageringTest.play(), "Send a postcard");
		assertEquals(TemplateActivity.class, templates.getClass());
		// Waits for both template rows to appear.
		Device.settle(3000);
		ViewGroup list = (ViewGroup) templates.findViewById(R.id.templates);
		assertEquals(2, list.getChildCount());
		list.getChildAt(1).performClick();
		Activity postcard = Device.next(templates, 5000);
		assertEquals(PostcardActivity.class, postcard.getClass());
		((EditText) postcard.findViewById(R.id.postcardMessage)).setText("Greetings from the harbour");
		postcard.findViewById(R.id.postcardSend).performClick();
		// Send starts a wrapper intent; the mail intent itself travels in its EXTRA_INTENT extra.
		Intent mail = shadowOf(postcard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// the templates are added as their images arrive, so either may be second
		String url = postcard.getIntent().getStringExtra("imageURL").trim();
		assertTrue(url, url.matches("http://127.0.0.1:18080/files/(garden|harbour).png"));
		// For example, a message and garden.png give the message, two newlines, then the full file
		// URL.
		assertEquals("Greetings from the harbour\n\n" + url, mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
