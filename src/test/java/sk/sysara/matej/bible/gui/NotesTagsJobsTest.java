package sk.sysara.matej.bible.gui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.back;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.bar;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.clickDialog;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.context;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.items;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.list;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.navigator;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.reader;
import static sk.sysara.matej.bible.gui.TitlesBookmarksJobsTest.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.TestSupport;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.activity.ColorCreateActivity;
import sk.sysara.matej.bible.base.widget.ColorPickerView;
import sk.sysara.matej.bible.db.model.Note;

/**
 * The notes of a verse and tags, run from the reader's verse context menu
 * and bar menu on the Bible of {@link TitlesBookmarksJobsTest} (Genesis 1:2 "And the earth was
 * without form, and void." carries the note "a note").
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTagsJobsTest {

	// ---- steps -------------------------------------------------------------------------------

	/** The editor's pieces: verse segments as they are, notes in brackets. */
	private static String pieces(LinearLayout content) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < content.getChildCount(); i++) {
			out.append(i % 2 == 0 ? textOf(content.getChildAt(i)) : "[" + textOf(content.getChildAt(i)) + "]");
		}
		return out.toString();
	}

	/** The text field of an editor piece: the segment itself, or the first field of a note row. */
	private static EditText field(View piece) {
		return piece instanceof EditText ? (EditText) piece : (EditText) ((ViewGroup) piece).getChildAt(0);
	}

	private static String textOf(View piece) {
		return field(piece).getText().toString();
	}

	/** Types text into a verse segment at an offset, as the keyboard does: the cursor is there first. */
	private static void typeAt(LinearLayout content, int piece, int offset, int end, String text) {
		EditText segment = field(content.getChildAt(piece));
		segment.setSelection(end);
		segment.getText().replace(offset, end, text);
		TestSupport.waitForTasks();
	}

	private static List<String> storedNotes() throws Exception {
		List<String> out = new ArrayList<>();
		for (Note note : TestSupport.app().getBibleDbHelper(navigator().getDbPath()).getNoteDao().queryForAll()) {
			out.add(note.getIndex() + " " + note.getText() + " " + Integer.toHexString(note.getColor()));
		}
		return out;
	}

	/** Creates a tag from a tag screen's "new tag" item; returns the form, which stays open when the name is refused. */
	private static Activity newTag(BaseActivity screen, String name) throws Exception {
		bar(screen, 1);
		Activity form = TestSupport.startNext(screen);
		type(form, R.id.edittext_name, name);
		form.findViewById(R.id.confirm).performClick();
		if (form.isFinishing()) back(screen, form);
		return form;
	}

	/** Renames a tag through the "edit" item of its row. */
	private static void editTag(BaseActivity screen, int row, String oldName, String name) throws Exception {
		context(list(screen), row, 4);
		Activity form = TestSupport.startNext(screen);
		assertEquals(oldName, ((EditText) form.findViewById(R.id.edittext_name)).getText().toString());
		type(form, R.id.edittext_name, name);
		form.findViewById(R.id.confirm).performClick();
		back(screen, form);
	}

	/** The stored tags of the verse at a row of the reader. */
	private static String tagsOf(BibleViewActivity reader, int row) {
		int position = ((sk.sysara.matej.bible.core.BibleNavigator.VerseData) list(reader).getAdapter().getItem(row)).getPosition();
		return navigator().getTagManager().getActiveTags(navigator().getVerse(position).getTagBlocks()).toString();
	}

	/** Opens the reader's "add tags" or "remove tags" on the selection and ticks the tags at the rows. */
	private static void tagSelection(BibleViewActivity selection, int which, int... rows) throws Exception {
		bar(selection, 16);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
		TestSupport.waitForTasks();
		Activity tags = TestSupport.startNext(selection);
		for (int row : rows) shadowOf(list(tags)).performItemClick(row);
		tags.findViewById(R.id.buttonSave).performClick();
		back(selection, tags);
	}

	// ---- notes ------------------------------------------------------------------------------

	@Test
	public void notesAddSeveralEditColourDeleteThenResetAndDeleteAll() throws Exception {
		BibleViewActivity reader = reader();
		context(list(reader), 1, 29);
		NotesEditorActivity editor = (NotesEditorActivity) TestSupport.startNext(reader);
		LinearLayout content = (LinearLayout) editor.findViewById(R.id.linearLayout);
		assertEquals("And the earth was without form, and void.[a note]", pieces(content));
		assertEquals("an imported note has no colour of its own", 0xFF81C784, field(content.getChildAt(1)).getCurrentTextColor());
		typeAt(content, 0, 3, 3, "but");
		// the keyboard replaces "earth" with "earthly": only the new letters become a note, after the word
		typeAt(content, 2, 5, 10, "earthly");
		assertEquals("And[but] the earth[ly] was without form, and void.[a note]", pieces(content));

		field(content.getChildAt(5)).setText("edited");
		((ViewGroup) content.getChildAt(1)).getChildAt(1).performClick();
		ColorCreateActivity colour = (ColorCreateActivity) TestSupport.startNext(editor);
		((ColorPickerView) colour.findViewById(R.id.color_picker)).setColor(0xff00ff00);
		colour.findViewById(R.id.confirm_color).performClick();
		back(editor, colour);
		field(content.getChildAt(3)).setText("");
		TestSupport.waitForTasks();
		assertEquals("And[but] the earth was without form, and void.[edited]", pieces(content));
		editor.findViewById(R.id.buttonSave).performClick();
		back(reader, editor);
		assertEquals(asList("3 but ff00ff00", "41 edited 0"), storedNotes());
		String shown = ((TextView) list(reader).getAdapter().getView(1, null, list(reader)).findViewById(R.id.textViewVerse)).getText().toString();
		String note = "[" + reader.getString(R.string.verse_notes_indicator) + "]";
		assertTrue(shown, shown.endsWith("And " + note + " the earth was without form, and void. " + note));
		// the green note's mark is tinted toward green from the Dark theme's notes colour #81C784
		assertEquals(0xFF34E935, ReaderJobsTest.markColour((TextView) list(reader).getChildAt(1).findViewById(R.id.textViewVerse), note, false));

		context(list(reader), 1, 29);
		editor = (NotesEditorActivity) TestSupport.startNext(reader);
		content = (LinearLayout) editor.findViewById(R.id.linearLayout);
		bar(editor, 2);
		assertEquals("And the earth was without form, and void.", pieces(content));
		bar(editor, 1);
		assertEquals("And[but] the earth was without form, and void.[edited]", pieces(content));
		bar(editor, 2);
		editor.findViewById(R.id.buttonSave).performClick();
		back(reader, editor);
		assertEquals(asList(), storedNotes());
	}

	// ---- tags -------------------------------------------------------------------------------

	@Test
	@Config(shadows = TestSupport.DeviceDialogs.class)
	public void verseTagsCheckedCreatedEditedSearchedAndDeleted() throws Exception {
		BibleViewActivity reader = reader();
		context(list(reader), 1, 8);
		TagSelectionListActivity tags = (TagSelectionListActivity) TestSupport.startNext(reader);
		newTag(tags, "Faith");
		newTag(tags, "Hope");
		assertFalse("a name in use is refused", newTag(tags, "faith").isFinishing());
		assertEquals(reader.getString(R.string.alert_reserved_name), ShadowToast.getTextOfLatestToast());
		shadowOf(list(tags)).performItemClick(0);
		tags.findViewById(R.id.buttonSave).performClick();
		back(reader, tags);
		assertEquals("[Faith]", tagsOf(reader, 1));

		context(list(reader), 1, 8);
		tags = (TagSelectionListActivity) TestSupport.startNext(reader);
		shadowOf(list(tags)).performItemClick(0);
		shadowOf(list(tags)).performItemClick(1);
		editTag(tags, 1, "Hope", "Trust");
		context(list(tags), 0, 5);
		Activity search = TestSupport.startNext(tags);
		ExpandableListView found = (ExpandableListView) search.findViewById(android.R.id.list);
		assertEquals(1, found.getExpandableListAdapter().getGroupCount());
		assertEquals(1, found.getExpandableListAdapter().getChildrenCount(0));
		context(list(tags), 0, 3);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(asList("Trust"), items(list(tags)));
		tags.findViewById(R.id.buttonSave).performClick();
		back(reader, tags);
		assertEquals("[Trust]", tagsOf(reader, 1));
	}

	@Test
	public void tagsAddedAndRemovedOnASelectedInterval() throws Exception {
		BibleViewActivity reader = reader();
		context(list(reader), 1, 8);
		TagSelectionListActivity tags = (TagSelectionListActivity) TestSupport.startNext(reader);
		newTag(tags, "Faith");
		newTag(tags, "Hope");
		tags.findViewById(R.id.buttonSave).performClick();
		back(reader, tags);
		context(list(reader), 0, 11);
		BibleViewActivity selection = (BibleViewActivity) TestSupport.startNext(reader);
		context(list(selection), 2, 17);
		context(list(selection), 0, 18);
		tagSelection(selection, 0, 0, 1);
		tagSelection(selection, 1, 1);
		selection.onBackPressed();
		back(reader, selection);
		for (int row = 0; row < 3; row++) assertEquals("[Faith]", tagsOf(reader, row));
	}

	/** The tag manager, when started, creates, edits (a tag may keep its own name) and deletes tags. */
	@Test
	public void tagManagerCreatesEditsAndDeletesTags() throws Exception {
		BibleViewActivity reader = reader();
		TagManagerListActivity manager = TestSupport.start(TagManagerListActivity.class, new Intent(reader, TagManagerListActivity.class));
		newTag(manager, "Love");
		newTag(manager, "Joy");
		assertEquals(asList("Joy", "Love"), items(list(manager)));
		editTag(manager, 1, "Love", "LOVE");
		assertFalse(newTag(manager, "love").isFinishing());
		context(list(manager), 0, 3);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(asList("LOVE"), items(list(manager)));
		bar(manager, 2);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(asList(), items(list(manager)));
		assertEquals(0, navigator().getTagManager().getCountActiveTags());
	}

	/** The verse screens close cancelled in onCreate (a device then neither starts nor resumes them) when started without what they need. */
	@Test
	public void verseScreensWithoutTheirExtrasCloseCancelled() throws Exception {
		for (Class<? extends Activity> screen : asList(NotesEditorActivity.class, TagSelectionListActivity.class,
				TagSimpleSelectionListActivity.class, BookMarkListActivity.class)) {
			Activity started = Robolectric.buildActivity(screen, new Intent(TestSupport.app(), screen)).create().get();
			assertTrue(screen.getSimpleName(), started.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(started).getResultCode());
		}
	}
}
