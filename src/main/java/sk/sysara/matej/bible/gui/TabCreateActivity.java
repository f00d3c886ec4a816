/*
 * Lets the user choose three colours for a new tab, for the bible name, the reference and the
 * background, each with its own colour picker. On first start each picker is set from the matching
 * intent extra, falling back to light gray, white and transparent. Confirming returns the three
 * chosen colours as result extras under the same keys.
 */
package sk.sysara.matej.bible.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.widget.ColorPickerView;

/**
 * The Activity for creating new "tab" with its set of colors.
 *
 */
public class TabCreateActivity extends BaseActivity
{
	/** Extra key for color of BIBLE NAME. */
	public static final String KEY_COLOR_BIBLE_NAME = "key_color_bible_name";
	/** Extra key for color of REFERENCE. */
	public static final String KEY_COLOR_REFERENCE = "key_color_reference";
	/** Extra key for color of BACKGROUND. */
	public static final String KEY_COLOR_BACKGROUND = "key_color_background";
	
	private ColorPickerView colorPickerBibleName;
	private ColorPickerView colorPickerReference;
	private ColorPickerView colorPickerBackground;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_create_layout);
		
		setTitle(getString(R.string.title_create_tab));
		
		colorPickerBibleName = (ColorPickerView)findViewById(R.id.colorPickerBibleName);
		colorPickerReference = (ColorPickerView)findViewById(R.id.colorPickerReference);
		colorPickerBackground = (ColorPickerView)findViewById(R.id.colorPickerBackground);
		
		// Skipped when recreated from saved state, so the extras are applied only on first start.
		if(savedInstanceState == null && getIntent() != null)
		{
			final Intent intent = getIntent();
			
			int color = intent.getIntExtra(KEY_COLOR_BIBLE_NAME, getResources().getColor(R.color.LightGray));
			colorPickerBibleName.setDefaultColor(color);
			colorPickerBibleName.setColor(color);
			
			color = intent.getIntExtra(KEY_COLOR_REFERENCE, getResources().getColor(R.color.White));
			colorPickerReference.setDefaultColor(color);
			colorPickerReference.setColor(color);
			
			color = intent.getIntExtra(KEY_COLOR_BACKGROUND, Color.TRANSPARENT);
			colorPickerBackground.setDefaultColor(color);
			colorPickerBackground.setColor(color);
		}		
		
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The result carries each picker's current colour under the same keys that were
				// read from the intent.
				final Intent intent = new Intent();
				intent.putExtra(KEY_COLOR_BIBLE_NAME, colorPickerBibleName.getColor());
				intent.putExtra(KEY_COLOR_REFERENCE, colorPickerReference.getColor());
				intent.putExtra(KEY_COLOR_BACKGROUND, colorPickerBackground.getColor());
				
				setActivityResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
