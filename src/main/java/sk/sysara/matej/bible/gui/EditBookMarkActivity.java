/*
 * Shows a name and description form for a bookmark, prefilled from intent extras, and on confirm
 * returns the caller's own intent with the edited texts added. When the intent carries a title
 * description, a scrollable verse preview is shown. Tapping the title toggles that preview, and
 * its visibility is remembered in this activity's private preferences. The screen cancels itself
 * if the navigator reports no open Bible or if the intent is null.
 */
package sk.sysara.matej.bible.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.core.BibleApplication;

public class EditBookMarkActivity extends BaseActivity {

	public static final String KEY_NAME = "key_name";
	public static final String KEY_DESCRIPTION = "key_description";

	private TextView textViewVerse;
	private View separatorVerse;
	private boolean enabledContextVerse;
	private EditText editTextName;
	private EditText editTextDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_bookmark_layout);

		// The open-Bible check is skipped when the application is not a BibleApplication or has no
		// navigator.
		if (getApplication() instanceof BibleApplication) {
			BibleApplication application = (BibleApplication) getApplication();
			if (application.getBibleNavigator() != null) {
				if (!application.getBibleNavigator().isOpenBible()) {
					setActivityResult(RESULT_CANCELED);
					finish();
					return;
				}
			}
		}

		Intent intent = getIntent();
		if (intent == null) {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}
		setTitle(intent.getStringExtra("key_title"));

		editTextName = (EditText) findViewById(R.id.edittext_name);
		editTextDescription = (EditText) findViewById(R.id.edittext_description);

		// The verse view and separator are looked up only in this branch, so
		// setVisibleContextualVerse must run only when enabledContextVerse is true.
		enabledContextVerse = intent.getStringExtra("key_title_description") != null;
		if (enabledContextVerse) {
			SharedPreferences pref = getPreferences(MODE_PRIVATE);

			textViewVerse = (TextView) findViewById(R.id.textViewVerse);
			separatorVerse = findViewById(R.id.separatorVerse);

			textViewVerse.setMovementMethod(new ScrollingMovementMethod());
			textViewVerse.setText(intent.getStringExtra("key_title_description"));

			// The stored flag wins; the boolean resource is only the default until the user first
			// toggles the preview.
			setVisibleContextualVerse(pref.getBoolean("key_visible_contextual_verse",
					getResources().getBoolean(R.bool.visible_contextual_verse)));
		}

		((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copying the launching intent sends back every extra the caller passed, along
				// with KEY_NAME and KEY_DESCRIPTION.
				Intent intent = new Intent(getIntent());
				intent.putExtra(KEY_NAME, editTextName.getEditableText().toString());
				intent.putExtra(KEY_DESCRIPTION, editTextDescription.getEditableText().toString());
				setActivityResult(RESULT_OK, intent);
				finish();
			}
		});

		// Prefilling only on first creation keeps the text typed before recreation, which the
		// EditText restores by itself; the cursor is placed at the end of the name.
		if (savedInstanceState == null) {
			editTextName.setText(intent.getStringExtra(KEY_NAME));
			editTextName.setSelection(editTextName.length());
			editTextName.requestFocus();
			editTextDescription.setText(intent.getStringExtra(KEY_DESCRIPTION));
		}
		// The title also serves as the hint shown while the name field is empty.
		editTextName.setHint(intent.getStringExtra("key_title"));
	}

	@Override
	protected boolean onTitleClick() {
		// The title click is consumed only when a verse preview exists; otherwise BaseActivity
		// handles it.
		if (enabledContextVerse) {
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			boolean oldstate = pref.getBoolean("key_visible_contextual_verse",
					getResources().getBoolean(R.bool.visible_contextual_verse));
			// Reads the current flag with the same default as onCreate, writes its negation
			// asynchronously with apply, then updates the views to match.
			pref.edit().putBoolean("key_visible_contextual_verse", !oldstate).apply();
			setVisibleContextualVerse(!oldstate);
			return true;
		} else {
			return super.onTitleClick();
		}
	}

	private void setVisibleContextualVerse(boolean visible) {
		textViewVerse.setVisibility(visible ? View.VISIBLE : View.GONE);
		separatorVerse.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
