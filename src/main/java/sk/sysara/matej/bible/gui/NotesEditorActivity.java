/*
 * Edits the notes attached to one verse, shown inline with the verse text. The verse is cut at
 * each note's character index into read-only segments, and the layout alternates segment, note
 * editor, segment, so it holds 2n+1 children for n notes. Typing into a segment does not change
 * it; the typed characters become a new note at the caret and the segment is split around it,
 * while erasing a note merges its neighbours back. The working list lives in Data, survives
 * configuration changes, and is written to the database only when Save is pressed.
 */
package sk.sysara.matej.bible.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.activity.ColorCreateActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.base.utilities.DiffTool;
import sk.sysara.matej.bible.base.utilities.Utils;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Verse;

/**
 * Activity for editing notes associated with verse.
 *
 */
public class NotesEditorActivity extends BaseActivity
{
	/**
	 * Bundle key for the editor ids of all children in layout order, so the rebuilt editors can
	 * reuse them.
	 */
	private static final String KEY_ET_IDS = "key_et_ids";

	private static final int RESET_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	
	/**
	 * Path of the bible database, passed to getBibleDbHelper for every load and save.
	 */
	private String bibleDbPath;
	
	/**
	 * Verse position from the intent; used as the verse id and as the key that every note row is
	 * stored under.
	 */
	private int position;
	
	private LinearLayout content;
	
	private static final int ACTIVITY_SELECT_COLOR = 1;
	
	private Data data;
	
	/**
	 * Base text colour for notes, blended with each note's own colour in ViewItem.setColor.
	 */
	private int colorNote;
	
	/**
	 * Character-level diff used to find which characters were typed into a read-only segment.
	 */
	private final DiffTool<Character> diffTool = new DiffTool.Default<>(Character.class);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notes_editor_layout);
		
		content = (LinearLayout)findViewById(R.id.linearLayout);

		final Intent intent = getIntent();

		bibleDbPath = intent.getStringExtra("key_bible_db_path");
		// -1 is the missing-extra default; with no path or no position the activity cancels.
		position = intent.getIntExtra("key_position", -1);

		if(bibleDbPath == null || position == -1)
		{
			setActivityResult(Activity.RESULT_CANCELED);
			finish();

			return;
		}
		
		// Also cancels when the navigator reports no bible open; if the application is not a
		// BibleApplication or has no navigator, this check is skipped.
		if(getApplication() instanceof BibleApplication &&
				((BibleApplication)getApplication()).getBibleNavigator() != null &&
				!((BibleApplication)getApplication()).getBibleNavigator().isOpenBible())
		{
			setActivityResult(Activity.RESULT_CANCELED);
			finish();

			return;
		}
		
		setTitle(intent.getStringExtra("key_title"));
		
		colorNote = getResources().getColor(R.color.pref_value_body_notes_textcolor);
		
		// Data retained across a configuration change is reused so unsaved edits survive;
		// otherwise it is loaded from the database.
		data = (Data)getLastNonConfigurationInstance();
		
		if(data == null)
		{
			data = loadData();
			
			if(data == null)
			{
				setActivityResult(Activity.RESULT_CANCELED);
				finish();

				return;
			}
		}
		
		// Saved editor ids are passed only when restoring, so the rebuilt editors get the same ids
		// as before.
		deployNotesData(data, savedInstanceState != null? savedInstanceState.getIntArray(KEY_ET_IDS): null);
		
		// One child means no notes, only the whole verse as one segment; on first start the caret
		// goes to its end.
		if (savedInstanceState == null && content.getChildCount() == 1)
		{
			final ViewItem viewItem = (ViewItem)content.getChildAt(0).getTag();
			final EditText editText = viewItem.editText;
			editText.setSelection(editText.length());
			editText.requestFocus();
		}
		
		((Button)findViewById(R.id.buttonSave)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final List <Note> notes = new ArrayList<>();
				
				// Notes get their stored order from their list position; i is a short, and
				// afterTextChanged stops adding notes at Short.MAX_VALUE so the counter cannot
				// wrap.
				short i = 0;
				
				for(final Note note: data.notes)
				{
					note.setPosition(position);
					note.setOrder(i++);
					notes.add(note);
				}

				try
				{
					final BibleDbHelper bibleDbHelper = ((BibleApplication)getApplication()).getBibleDbHelper(bibleDbPath);
					
					// All existing rows for this position are deleted and the list re-created in
					// one transaction, so a failure leaves the stored notes as they were.
					TransactionManager.callInTransaction(bibleDbHelper.getConnectionSource(), new Callable<Void>()
					{
						@Override
						public Void call() throws Exception
						{
							final Dao<Note, Void> dao = bibleDbHelper.getNoteDao();
							
							final DeleteBuilder<Note, Void> deleteBuilder = dao.deleteBuilder();
							
							deleteBuilder.where().eq("position", position);
							
							deleteBuilder.delete();
							
							for(final Note note: notes)
							{
								dao.create(note);
							}
							
							return null;
						}
					});
					
					((BibleApplication)getApplication()).getBibleNavigator().updateNotes(bibleDbPath, position, notes);
				}
				catch (SQLException e)
				{
					// On a database error the activity stays open with the edits still in place.
					Log.e("DB ERROR", e.getMessage(), e);
					
					Toast.makeText(NotesEditorActivity.this, getString(R.string.database_error), Toast.LENGTH_LONG).show();
					
					return;
				}
				
				setActivityResult(Activity.RESULT_OK);
				
				finish();				
			}
		});
	}
	
	/**
	 * Reads the verse and its notes ordered by the order column; on a database error it shows a
	 * toast and returns null, which callers treat as failure.
	 */
	private Data loadData()
	{
		try
		{
			final BibleDbHelper bibleDbHelper = ((BibleApplication)getApplication()).getBibleDbHelper(bibleDbPath);

			final Data data = new Data();

			final Verse verse = bibleDbHelper.getVerseDao().queryForId(position);

			data.verse = verse;

			final Dao<Note, Void> noteDao = bibleDbHelper.getNoteDao();

			data.notes = noteDao.queryBuilder().orderBy("order", true).where().eq("position", position).query();

			return data;
		}
		catch (SQLException e)
		{
			Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();

			Log.e("DB ERROR", e.getMessage(), e);
			
			return null;
		}
	}

	@Override
	public boolean onCreateBarMenu(BaseMenu menu)
	{
		super.onCreateBarMenu(menu);
		
		final BaseMenu.Item resetItem = menu.addItem(RESET_ID, 3, R.string.menu_reset);
		resetItem.setIcon(R.drawable.ic_action_reset);

		final BaseMenu.Item deleteItem = menu.addItem(DELETE_ID, 5, R.string.menu_delete_all);
		deleteItem.setIcon(R.drawable.ic_action_trash);
		
		return true;
	}
	
	@Override
	public boolean onPrepareBarMenu(BaseMenu menu)
	{
		super.onPrepareBarMenu(menu);
		
		final BaseMenu.Item deleteItem = menu.findItem(DELETE_ID);
		// Delete all is disabled when there is nothing to delete.
		deleteItem.setEnabled(!data.notes.isEmpty());
		
		return true;
	}

	@Override
	public boolean onBarMenuItemSelected(BaseMenu.Item item)
	{
		switch (item.getId())
		{
			// Reset drops unsaved edits by reloading from the database; if loading fails the
			// current data stays.
			case RESET_ID:

				Data data = loadData();
				if (data != null)
				{
					this.data = data;
					deployNotesData(this.data, null);
				}

				return true;

			case DELETE_ID:

				// Clearing the list leaves a single segment holding the whole verse; nothing is
				// stored until Save.
				this.data.notes.clear();
				deployNotesData(this.data, null);

				return true;
		}

		return super.onBarMenuItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Ids are saved per child in layout order, the same order createViewItems hands them back
		// out.
		final int ids[] = new int[content.getChildCount()];
		
		for(int i = 0; i < ids.length; i++)
		{
			ids[i] = ((ViewItem)content.getChildAt(i).getTag()).editText.getId();
		}
		
		outState.putIntArray(KEY_ET_IDS, ids);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return data;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The picker returns the context bundle it was given, so key_identifier is the id of the
		// editor whose colour button was pressed.
		if(requestCode == ACTIVITY_SELECT_COLOR && resultCode == Activity.RESULT_OK && data != null)
		{
			final Bundle bundle = data.getBundleExtra("key_context_bundle");
			final int identifier = bundle.getInt("key_identifier");
			
			for(int i = 0; i < content.getChildCount(); i++)
			{
				final ViewItem viewItem = (ViewItem)content.getChildAt(i).getTag();
				if(viewItem.editText.getId() == identifier)
				{
					// If the result carries no colour, the note keeps its current one.
					viewItem.setColor(data.getIntExtra("color_value", viewItem.note.getColor()));
					viewItem.note.setCreatedByUser(true);
					
					break;
				}
			}
		}
	}

	/**
	 * Read-only segment editor: suggestions, long click, selection and the action mode menus are
	 * switched off, leaving typing as the way to change it, which ViewItem turns into a new note.
	 */
	static class ROEditText extends EditText implements ActionMode.Callback
	{
		public ROEditText(Context context)
		{
			super(context);
			
			// The visible-password input type with no suggestions asks the keyboard not to offer
			// suggestions or autocorrection.
			this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			this.setTypeface(Typeface.DEFAULT);
			this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION | EditorInfo.IME_ACTION_NONE);
			this.setBackground(getResources().getDrawable(R.drawable.transparent_background));
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textSizeMedium));
			this.setPadding(getPaddingLeft() / 2, getPaddingTop(), getPaddingRight() / 2, getPaddingBottom());
			this.setLongClickable(false);
			this.setTextIsSelectable(false);

			// This class is its own action mode callback; onCreateActionMode returns false, which
			// stops the selection menu from appearing.
			this.setCustomSelectionActionModeCallback(this);

			// The insertion callback setter exists only from API 23, so the call sits in a
			// separate class marked for that level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				InsertionActionModeHelper.setCallback(this, this);
			}
		}

		@Override
		public boolean isSuggestionsEnabled()
		{
			return false;
		}

		boolean canPaste()
		{
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menu)
		{
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}
	}
	
	/**
	 * State kept across configuration changes: the verse, and its notes in display order, each
	 * with a character index into the verse text.
	 */
	private static class Data
	{
		private List<Note> notes;
		
		private Verse verse;
	}
	
	/**
	 * Splits the segment viewItem at caret position and inserts a note with text str between the
	 * halves. Example: a segment at offset 10 with text abcdef and position 2 gives a note at
	 * index 12, a segment ab at offset 10 and a segment cdef at offset 12.
	 */
	private synchronized void addNewNote(ViewItem viewItem, int position, String str)
	{
		final View item = content.findViewWithTag(viewItem);
		int index = content.indexOfChild(item) + 1;
		
		Note nextNote = null;
		
		// The first later note in the layout fixes where the new note goes in data.notes, keeping
		// that list in display order; with none, it goes last.
		for(int i = index; i < content.getChildCount(); i++)
		{
			if((nextNote = ((ViewItem)content.getChildAt(i).getTag()).note) != null)
			{
				break;
			}
		}

		final Note note = new Note();
		note.setIndex(viewItem.offset + position);
		note.setText(str);
		note.setColor(0);

		data.notes.add(nextNote != null? data.notes.indexOf(nextNote): data.notes.size(), note);

		// The remainder is added first and the note then inserted at the same index, which pushes
		// the remainder after it.
		ViewItem vi = createViewItem(note.getIndex(), viewItem.text.substring(position), null, null);
		content.addView(vi.viewItem, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		viewItem.text = viewItem.text.substring(0, position);
		
		// The listener is removed while the text is replaced so the change is not taken as typing.
		viewItem.editText.removeTextChangedListener(viewItem);
		viewItem.editText.setText(viewItem.text);
		viewItem.editText.addTextChangedListener(viewItem);
		viewItem.editText.setSelection(position);

		vi = createViewItem(note.getIndex(), null, note, null);
		content.addView(vi.viewItem, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		vi.editText.requestFocus();
	}
	
	/**
	 * Removes a note editor and merges the segments on either side; a note always sits between two
	 * segments, so index-1 and index+1 exist.
	 */
	private synchronized void removeNote(ViewItem viewItem)
	{
		final View item = content.findViewWithTag(viewItem);
		if(item == null)
		{
			return;
		}
		
		final int index = content.indexOfChild(item);

		final ViewItem up = (ViewItem)content.getChildAt(index - 1).getTag();
		final ViewItem down = (ViewItem)content.getChildAt(index + 1).getTag();
		
		// Removing at the same index twice drops the note and then the segment below it, which has
		// moved up into that index.
		content.removeViewAt(index);
		content.removeViewAt(index);
		
		data.notes.remove(viewItem.note);

		up.text += down.text;
		
		up.editText.removeTextChangedListener(up);
		up.editText.setText(up.text);
		up.editText.addTextChangedListener(up);
		// The caret goes to the join: up at offset 0 with ab and down at offset 2 with cdef give
		// abcdef with the caret at 2.
		up.editText.setSelection(down.offset - up.offset);
		up.editText.requestFocus();

		final InputMethodManager imm = (InputMethodManager)getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
        if(imm != null)
        {
        	imm.showSoftInput(up.editText, InputMethodManager.SHOW_IMPLICIT);
        }
	}
	
	/**
	 * Rebuilds every child view from data; any edit not already in data is lost.
	 */
	private void deployNotesData(Data data, int[] savedIds)
	{
		content.removeAllViews();

		final List<ViewItem> items = createViewItems(data.verse, data.notes, savedIds);

		for(final ViewItem item: items)
		{
			content.addView(item.viewItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private List<ViewItem> createViewItems(Verse verse, List<Note> notes, int[] savedIds)
	{
		int offset = 0;

		// Saved ids are used only if their count matches the 2n+1 views to build; otherwise fresh
		// ids are generated.
		final boolean areIdsAlreadySaved = savedIds != null && savedIds.length == notes.size() * 2 + 1;
		int idIndex = 0;

		final List<ViewItem> result = new ArrayList<>(notes.size() * 2 + 1);

		final String text = verse.getText() != null? verse.getText(): "";

		for(final Note note: notes)
		{
			final int index = note.getIndex();
			// Requires note indices to be ascending and within the verse text, or substring
			// throws.
			final String verseText = text.substring(offset, index);
			result.add(createViewItem(offset, verseText, null, areIdsAlreadySaved? Integer.valueOf(savedIds[idIndex++]): null));

			result.add(createViewItem(index, null, note, areIdsAlreadySaved? Integer.valueOf(savedIds[idIndex++]): null));

			offset = index;
		}

		result.add(createViewItem(offset, text.substring(offset), null, areIdsAlreadySaved? Integer.valueOf(savedIds[idIndex]): null));

		return result;
	}

	/**
	 * Builds a note editor when note is non-null, otherwise a read-only segment holding str; a
	 * note's index is reset to startOffset.
	 */
	private ViewItem createViewItem(int startOffset, String str, Note note, Integer viewId)
	{
		final ViewItem viewItem = new ViewItem();
		
		viewItem.offset = startOffset;
		
		if (note != null)
		{
			viewItem.note = note;
			viewItem.note.setIndex(viewItem.offset);
			viewItem.viewItem = LayoutInflater.from(this).inflate(R.layout.note_edit_layout, content, false);
			
			viewItem.editText = (EditText)viewItem.viewItem.findViewById(R.id.editText);
			viewItem.buttonColor = (ImageView)viewItem.viewItem.findViewById(R.id.buttonColor);

			Utils.removeAllIds(viewItem.viewItem);
			
			viewItem.buttonColor.setOnClickListener(viewItem);
			
			viewItem.setColor(viewItem.note.getColor());
			
			// An empty note is shown as one space marked with an Annotation span; afterTextChanged
			// drops that space when storing the text, and the editor only counts as emptied once
			// the space too is erased.
			if(viewItem.note.getText().length() == 0)
			{
				viewItem.editText.setText(" ");
				viewItem.editText.getText().setSpan(new Annotation("space", null), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{
				viewItem.editText.setText(viewItem.note.getText());
			}
		}
		else
		{
			viewItem.text = str;
			viewItem.editText = new ROEditText(this);
			viewItem.viewItem = viewItem.editText;
			viewItem.editText.setText(viewItem.text);
		}

		viewItem.editText.setSelection(viewItem.editText.length());
		// The id links the editor to saved state and to colour picker results.
		viewItem.editText.setId(viewId != null? viewId: View.generateViewId());
		viewItem.editText.addTextChangedListener(viewItem);
		
		viewItem.viewItem.setTag(viewItem);
		
		return viewItem;
	}
	
	/**
	 * Per-child controller: holds the view, its note or segment text and its offset in the verse,
	 * and watches the editor's text.
	 */
	private class ViewItem implements TextWatcher, View.OnClickListener
	{
		private View viewItem;
		
		private EditText editText;

		/**
		 * Segment text as last shown; used to undo typing in a segment.
		 */
		private String text;
		
		private Note note;
		
		/**
		 * Character offset in the verse text where this child starts.
		 */
		private int offset;
		
		private CharSequence beforeText;

		private int beforeSelection;
		
		private ImageView buttonColor;

		@Override
		public void onClick(View v)
		{
			final Intent i = new Intent(NotesEditorActivity.this, ColorCreateActivity.class);
			i.putExtra("color_value", note.getColor());
			
			i.putExtra("enabled_alpha", true);
			
			final Bundle identifier = new Bundle();
			identifier.putInt("key_identifier", editText.getId());
			i.putExtra("key_context_bundle", identifier);

			startActivityForResult(i, ACTIVITY_SELECT_COLOR);
		}
		
		private void setColor(int color)
		{
			if(note == null)
			{
				return;
			}
			
			note.setColor(color);

			editText.setTextColor(ColorUtils.blend(colorNote, color, 0.6));
		}
		
		private int end;
		
		private int start;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// For segments, records the range [start, start+count) of the newly inserted
			// characters.
			if(note == null)
			{
				this.start = start;
				this.end = start + count;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			if(note == null)
			{
				// Keeps the replaced characters and the caret as they were before the edit, for
				// the diff and for restoring.
				beforeText = s.subSequence(start, start + count);
				beforeSelection = editText.getSelectionStart();
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if(note != null)
			{
				if(editText.getText().length() == 0)
				{
					// Removal is posted and the text checked again, so the note survives if text
					// returns before the task runs.
					editText.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(editText.getText().length() == 0)
							{
								removeNote(ViewItem.this);
							}
						}
					});
					
					return;
				}
				
				final Editable editable = editText.getText();

				final String str = editable.toString();

				// skip the placeholder space of an empty note
				note.setText(str.substring(
						editable.getSpans(0, 1, Annotation.class).length != 0? 1: 0));

				note.setCreatedByUser(true);

				return;
			}
			
			// For segments, the old replaced characters are diffed against the new range to find
			// what was typed.
			final String afterText = editText.getText().toString();
			
			final Character before[] = new Character[beforeText.length()];
			for(int i = 0; i < beforeText.length(); i++)
			{
				before[i] = beforeText.charAt(i);
			}
			
			final Character after[] = new Character[end - start];
			for(int i = start; i < end; i++)
			{
				after[i - start] = afterText.charAt(i);
			}
			
			// Positions of the new range that are not keys here are taken as typed characters.
			final SparseIntArray newCharacters = diffTool.getLCSIndices(after, before, start, 0);

			final StringBuilder strBuilder = new StringBuilder();
			for(int i = start; i < end; i++)
			{
				if(newCharacters.indexOfKey(i) < 0)
				{
					strBuilder.append(afterText.charAt(i));
				}
			}
			
			// With nothing new, or with 32767 notes already (2n+1 children halved gives n), the
			// segment text and caret are restored and no note is added.
			if(strBuilder.length() == 0 || content.getChildCount() / 2 >= Short.MAX_VALUE)
			{
				editText.removeTextChangedListener(this);
				editText.setText(text);
				editText.setSelection(beforeSelection);
				editText.addTextChangedListener(this);
				
				return;
			}

			// The note starts at the caret as it was before the edit and its text is trimmed;
			// typed whitespace alone leaves it empty, which then shows as the placeholder space.
			addNewNote(this, beforeSelection, strBuilder.toString().trim());
		}
	}
}
