/*
 * A single-field text editor driven entirely by intent extras: label, initial text, title, whether
 * a value is required, a list of reserved values and custom alert texts. On confirm, the trimmed
 * text is checked against the mandatory and reserved rules, and a failure shows a toast. On
 * success the activity returns a copy of the launching intent with the untrimmed text under
 * KEY_EDITED_STRING. The current text is saved across recreation.
 */
package sk.sysara.matej.bible.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.core.BibleApplication;

public class EditTextActivity extends BaseActivity {

	public static final String KEY_MANDATORY_ALERT = "key_mandatory_alert";
	public static final String KEY_RESERVED_ALERT = "key_reserved_alert";
	public static final String KEY_LABEL_STRING = "key_label_string";
	public static final String KEY_EDITED_STRING = "key_edited_string";
	public static final String KEY_RESERVED_STRINGS = "key_reserved_strings";
	public static final String KEY_MANDATORY = "key_mandatory";

	private EditText editText;
	private boolean mandatory;
	private String defaultString;
	private String[] reservedStrings;
	private String reservedAlert;
	private String mandatoryAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_edit);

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

		editText = (EditText) findViewById(R.id.editText);


		Intent intent = getIntent();
		if (intent != null) {
			((TextView) findViewById(R.id.textView)).setText(intent.getStringExtra(KEY_LABEL_STRING));
			// defaultString keeps the original value so that isReservedString lets the user keep
			// it unchanged, even when it is on the reserved list.
			defaultString = intent.getStringExtra(KEY_EDITED_STRING);

			editText.setText(defaultString);

			if (savedInstanceState == null) {
				editText.setSelection(editText.length());
				editText.requestFocus();
			}

			setTitle(intent.getStringExtra("key_title"));
			reservedStrings = intent.getStringArrayExtra(KEY_RESERVED_STRINGS);

			// Input is required unless the caller explicitly passes false.
			mandatory = intent.getBooleanExtra(KEY_MANDATORY, true);

			mandatoryAlert = intent.getStringExtra(KEY_MANDATORY_ALERT);
			reservedAlert = intent.getStringExtra(KEY_RESERVED_ALERT);

			// After recreation, the text saved in onSaveInstanceState replaces the original value
			// set above.
			if (savedInstanceState != null) {
				editText.setText(savedInstanceState.getString(KEY_EDITED_STRING));
			}

		} else {
			setActivityResult(RESULT_CANCELED);
			finish();
			return;
		}

		((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mandatory rule is checked first, so blank input shows only the mandatory
				// alert. Each alert falls back to a default string, which is then kept in its
				// field.
				if (mandatory && editText.getEditableText().toString().trim().length() == 0) {
					if (mandatoryAlert == null) {
						mandatoryAlert = getString(R.string.alert_fill_field_default);
					}
					Toast.makeText(EditTextActivity.this, mandatoryAlert, Toast.LENGTH_SHORT).show();
				} else if (isReservedString(editText.getEditableText().toString().trim())) {
					if (reservedAlert == null) {
						reservedAlert = getString(R.string.alert_reserved_string_default);
					}
					Toast.makeText(EditTextActivity.this, reservedAlert, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getIntent());
					// The returned value is untrimmed, even though validation used the trimmed
					// text.
					intent.putExtra(KEY_EDITED_STRING, editText.getEditableText().toString());
					setActivityResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Matches the trimmed input against reservedStrings without regard to case. With no list,
	 * nothing is reserved, and a value equal to defaultString (ignoring case) is always allowed.
	 * For example, with reserved {"Main"} and default "main", "MAIN" passes; with default "Other"
	 * it is rejected.
	 */
	private boolean isReservedString(String matchString) {
		if (reservedStrings == null) {
			return false;
		} else if (defaultString != null
				&& defaultString.equalsIgnoreCase(matchString)) {
			return false;
		} else {
			for (String reservedString : reservedStrings) {
				if (reservedString.equalsIgnoreCase(matchString)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_EDITED_STRING, editText.getEditableText().toString());
	}

}
