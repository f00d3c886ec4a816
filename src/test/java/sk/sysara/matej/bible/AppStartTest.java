/*
 * Drives the launcher activity under Robolectric and checks that it starts the Bible list at once,
 * then prints the texts of the list's window and of the dialog it shows, so the test output
 * records the first screen. The recursive texts helper is also used by BibleListJobsTest.
 */
package sk.sysara.matej.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sk.sysara.matej.bible.gui.BibleListActivity;
import sk.sysara.matej.bible.gui.BibleViewActivity;

/** Starts the app from its launcher, as the README's start command does, and prints the first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsTheFirstScreen() throws Exception {
		// The launch intent is a bare ACTION_MAIN, as the system launcher sends it.
		BibleViewActivity launcher = TestSupport.start(BibleViewActivity.class, new Intent(Intent.ACTION_MAIN));
		// Peeking, unlike getNextStartedActivity, leaves the intent in the shadow's queue, so
		// startNext below can still take it.
		Intent next = shadowOf(launcher).peekNextStartedActivity();
		System.out.println("Launcher started: " + next.getComponent().getShortClassName() + " " + next.getExtras());
		assertEquals(BibleListActivity.class.getName(), next.getComponent().getClassName());
		Activity first = TestSupport.startNext(launcher);
		System.out.println("First screen: " + first.getTitle() + " " + texts(first.getWindow().getDecorView()));
		// getLatestDialog returns the last dialog created even when it has been dismissed, so
		// isShowing is asserted as well.
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		System.out.println("Dialog: " + texts(terms.getWindow().getDecorView()));
	}

	/** The texts that a view tree shows. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A hidden view adds nothing, and its children add nothing either, because the recursion
		// stops here.
		if (view.getVisibility() != View.VISIBLE) return out;
		// Empty texts are skipped; buttons and edit fields are TextViews too, so their labels and
		// contents are collected.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			// Children are visited in index order, so the result is a depth-first, pre-order list
			// of the texts.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}
}
