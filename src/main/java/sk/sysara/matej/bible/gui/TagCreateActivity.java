/*
 * Shows a form for creating or editing one tag and returns the entered values to the caller. The
 * launching intent supplies the mode, the tag's current name, description, colour and id, and the
 * list of names already taken. On confirm the name is trimmed and checked, and then name,
 * description, colour, mode and the incoming id are sent back with RESULT_OK. The activity ends
 * with RESULT_CANCELED at once when the application's navigator exists but has no open bible.
 */
package sk.sysara.matej.bible.gui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.widget.ColorPickerView;
import sk.sysara.matej.bible.core.BibleApplication;

public class TagCreateActivity extends BaseActivity {	
	/**
	 * Read from KEY_MODE. Only these two values set the title and the button text below.
	 */
	public final static int MODE_CREATE_TAG = 1;
	public final static int MODE_EDIT_TAG = 2;	
	
	/**
	 * Echoed back unchanged in the result so the caller knows which tag was edited. It is -1 when
	 * the caller did not send it.
	 */
	public final static String KEY_ID_TAG = "key_id_tag";
	public final static String KEY_NAME_TAG = "key_name_tag";
	public final static String KEY_DESCRIBTION_TAG = "key_describtion_tag";
	public final static String KEY_COLOR_TAG = "key_color_tag";
	public final static String KEY_TAG_NAMES_RESERVED = "key_tag_names_reserved";
	public final static String KEY_MODE = "key_mode";
	
	/*
	 * GUI
	 */
	private EditText editTextName;
	private EditText editTextDescription;
	private ColorPickerView colorPicker;
	
	/*
	 * private
	 */
	private int mode;
	/**
	 * Names that the entered name may not match, ignoring case. They come from
	 * KEY_TAG_NAMES_RESERVED.
	 */
	private String[] reservedNames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_create_layout);
	
		/*
		 * Application state cheking: if bible navigator is set, it must have an open bible
		 * 		- if not, quit result cancell
		 */
		if(getApplication() instanceof BibleApplication) {
			BibleApplication a = (BibleApplication) getApplication();
			if(a.getBibleNavigator() != null) {
				if( !a.getBibleNavigator().isOpenBible()) {
					this.setActivityResult(RESULT_CANCELED);
					finish();
					return;
				}
			}
		}
				
		/*
		 * GUI references
		 */		
		editTextName = (EditText) findViewById(R.id.edittext_name);
		editTextDescription = (EditText) findViewById(R.id.edittext_description);
		colorPicker = (ColorPickerView) findViewById(R.id.colorPicker);
		// Create mode is the default, and it is kept when there is no intent at all.
		mode = MODE_CREATE_TAG;
		Button buttonAction = (Button) findViewById(R.id.confirm);
		
		/*
		 * GUI initialization and state restoring
		 * 
		 */
		Intent intent = getIntent();
        if(intent != null) {
        	mode = intent.getIntExtra(KEY_MODE, MODE_CREATE_TAG);		// if key mode not specified, set create mode
        	if(mode == MODE_EDIT_TAG) {
        		// The intent values are applied only on first creation, so they are not laid again
        		// over the state being restored after recreation.
        		if(savedInstanceState == null) {
        			// first fill for edit tag
        			editTextName.setText(intent.getStringExtra(KEY_NAME_TAG));
            		editTextDescription.setText(intent.getStringExtra(KEY_DESCRIBTION_TAG));
    				// A colour of argb(0,0,0,0) is 0 (fully transparent). It is the fallback when
    				// the caller sent no colour.
    				int defaultColor = intent.getIntExtra(KEY_COLOR_TAG, Color.argb(0, 0, 0, 0));
					colorPicker.setDefaultColor(defaultColor);
					colorPicker.setColor(defaultColor);
        		}
				// set title and button
        		this.setTitle(getString(R.string.title_edit_tag));
        		buttonAction.setText(R.string.button_save);
        	}
        	/* reserved names for create and edit tag */
            reservedNames = intent.getStringArrayExtra(KEY_TAG_NAMES_RESERVED);
        }		
		// This also runs when the intent is null, because mode kept its create default.
		if(mode == MODE_CREATE_TAG) {
			// first fill for create new tag 
			if(savedInstanceState == null) {
				int defaultColor = Color.argb(0, 0, 0, 0);
				colorPicker.setDefaultColor(defaultColor);
				colorPicker.setColor(defaultColor);
			}
			this.setTitle(getString(R.string.title_create_tag));
			buttonAction.setText(R.string.button_create);
		}
					
		/*
		 * listeners
		 */
		buttonAction.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A name of only spaces trims to "" and is rejected. The description is stored
				// untrimmed.
				String name = editTextName.getEditableText().toString().trim();
	 			if(name.length() == 0) {
	 				Toast.makeText(TagCreateActivity.this, TagCreateActivity.this.getString(R.string.alert_fill_name), Toast.LENGTH_SHORT).show();
	 			} else if(TagCreateActivity.this.isReservedName(name)) {
	 				Toast.makeText(TagCreateActivity.this, TagCreateActivity.this.getString(R.string.alert_reserved_name), Toast.LENGTH_SHORT).show();
	 			} else {
	 				Intent intent = new Intent();
	 				intent.putExtra(KEY_COLOR_TAG, colorPicker.getColor());
	 				intent.putExtra(KEY_NAME_TAG, name);
	 				intent.putExtra(KEY_DESCRIBTION_TAG, editTextDescription.getEditableText().toString());
	 				intent.putExtra(KEY_MODE, mode);
	 				// Passes the caller's tag id straight through, so a create result carries -1.
	 				if(TagCreateActivity.this.getIntent() != null)
	 					intent.putExtra(KEY_ID_TAG, TagCreateActivity.this.getIntent().getIntExtra(KEY_ID_TAG, -1));
	 				TagCreateActivity.this.setActivityResult(RESULT_OK, intent);
	 				finish();
	 			}
			}
		});
	}	
		
	/**
	 * Returns false when there is no intent. A name equal to the tag's original name, ignoring
	 * case, is always allowed, so editing "Love" to "love" passes even though "Love" is reserved.
	 * Otherwise any reserved name that matches ignoring case rejects the input.
	 */
	private boolean isReservedName(String name) {
		if( this.getIntent() == null)
			return false;
		String originalName = this.getIntent().getStringExtra(TagCreateActivity.KEY_NAME_TAG);
		if( (originalName != null) && originalName.equalsIgnoreCase(name)) {
			return false;
		}
		for (String n : reservedNames) {
			if(n.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
	
}
