/*
 * Lets the user change the name, description and language of an installed Bible, and keeps two
 * stores in step: the Bible row inside that Bible's own database and its BibleInfo row in the app
 * database. onCreate reads the Bible id from the intent and loads BibleInfo to fill the fields and
 * find the database path. The confirm button writes both stores and returns the path as the
 * result. The path is carried across recreation in the saved state, and onResume closes the screen
 * if that file no longer exists.
 */
package sk.sysara.matej.bible.gui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.sql.SQLException;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;

public class EditBibleActivity extends BaseActivity {

	public static final String KEY_ID_EDITED_BIBLE = "key_id_edited_bible";

	private EditText editTextName;
	private EditText editTextDescription;
	private EditText editTextLanguage;

	private int idBible;
	private String bibleDbPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_bible_info);
		setTitle(getString(R.string.title_edit_bible));

		editTextName = (EditText) findViewById(R.id.edittext_name);
		editTextDescription = (EditText) findViewById(R.id.edittext_description);
		editTextLanguage = (EditText) findViewById(R.id.edittext_language);

		// -1 marks a missing id, both for a null intent and for an absent extra, and such a screen
		// is cancelled at once.
		idBible = getIntent() != null ? getIntent().getIntExtra(KEY_ID_EDITED_BIBLE, -1) : -1;

		if (idBible == -1) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Fields are filled from the database only on first creation; after recreation the
		// EditText widgets restore their own text, so only the path is read back from the bundle.
		if (savedInstanceState == null) {
			try {
				BibleInfo bi = ((DbProvider) getApplication()).getAppDbHelper().getBibleInfoDao().queryForId(idBible);
				bibleDbPath = ((BibleApplication) getApplication()).getBibleNavigator().bibleDbUtil.getDbPath(bi);
				editTextName.setText(bi.getName());
				editTextDescription.setText(bi.getDescription());
				editTextLanguage.setText(bi.getLanguage());
			} catch (SQLException ex) {
				Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
				// On a database error bibleDbPath stays null, so the check below cancels the
				// screen after the toast.
				Log.e("DB ERROR", ex.getMessage(), ex);
			}
		} else {
			bibleDbPath = savedInstanceState.getString("key_bible_db_path");
		}

		// This check ends the screen after a failed query or a saved state without a path;
		// onResume depends on the path being non-null.
		if (bibleDbPath == null) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}

		((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					BibleDbHelper dbHelper = ((DbProvider) getApplication()).getBibleDbHelper(bibleDbPath);
					// Only the first Bible row is edited, and only its name and description;
					// language is written only to BibleInfo below.
					Bible bible = dbHelper.getBibleDao().queryBuilder().queryForFirst();
					if (bible != null) {
						bible.setName(editTextName.getEditableText().toString());
						bible.setDescription(editTextDescription.getEditableText().toString());
						dbHelper.getBibleDao().update(bible);
					} else {
						Toast.makeText(EditBibleActivity.this,
								getResources().getString(R.string.msg_edit_bible_fail), Toast.LENGTH_LONG).show();
						// Without a Bible row the app database is left untouched and the screen
						// stays open.
						return;
					}

					// Blank or whitespace-only fields are stored as NULL in BibleInfo through
					// stringForDB, while the Bible row above receives the raw untrimmed text.
					UpdateBuilder<BibleInfo, Integer> ub = ((DbProvider) getApplication()).getAppDbHelper()
							.getBibleInfoDao().updateBuilder();
					ub.updateColumnValue("name", stringForDB(editTextName.getEditableText().toString()));
					ub.updateColumnValue("description",
							stringForDB(editTextDescription.getEditableText().toString()));
					ub.updateColumnValue("language",
							stringForDB(editTextLanguage.getEditableText().toString()));
					ub.where().idEq(idBible);
					ub.update();

					// The caller gets back the path of the edited database under the same key that
					// the saved state uses.
					Intent result = new Intent();
					result.putExtra("key_bible_db_path", bibleDbPath);
					setActivityResult(RESULT_OK, result);
					finish();
				} catch (SQLException ex) {
					Toast.makeText(EditBibleActivity.this, getResources().getString(R.string.msg_edit_bible_fail),
							Toast.LENGTH_LONG).show();
					Log.e("DB ERROR", ex.getMessage(), ex);
				}

			}
		});
	}

	/**
	 * Trims s and returns null for null, empty or all-whitespace input; for example "  Name "
	 * becomes "Name" and "   " becomes null.
	 */
	private String stringForDB(String s) {
		if (s != null) {
			s = s.trim();
			if (s.length() != 0) {
				return s;
			}
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("key_bible_db_path", bibleDbPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This check runs on every resume, so a Bible database deleted while this screen was in
		// the background cancels the edit.
		if (!new File(bibleDbPath).exists()) {
			setActivityResult(RESULT_CANCELED);
			finish();
		}
	}

}
