/*
 * Lets the user choose an RGB color and an intensity for a top-to-bottom translucent gradient,
 * previews it over a background color, and hands the choice back to the caller. onCreate first
 * restores the values from saved state, then falls back to launch extras, then to defaults. The
 * seek bar and the minus/plus buttons change the intensity. The color comes back from
 * ColorCreateActivity through onActivityResult. Each change redraws the preview through
 * updateGradient, and the confirm button returns color and intensity in the result intent.
 */
package sk.sysara.matej.bible.gui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.activity.ColorCreateActivity;

public class GradientActivity extends BaseActivity {

	/**
	 * When the launch intent has no string under this key, the title falls back to a fixed English
	 * text.
	 */
	public static final String KEY_TITLE = "title";
	
	/**
	 * These background channels are read only from the launch intent, each defaulting to 255
	 * (white), and are neither saved nor returned.
	 */
	public static final String KEY_GREEN_COLOR_VALUE_BGCOLOR = "color_green_bgcolor";
	public static final String KEY_RED_COLOR_VALUE_BGCOLOR = "color_red_bgcolor";
	public static final String KEY_BLUE_COLOR_VALUE_BGCOLOR = "color_blue_bgcolor";

	/**
	 * The same keys serve the launch extras, the saved instance state and the result intent.
	 */
	public static final String KEY_RED_COLOR_VALUE = "color_red";
	public static final String KEY_GREEN_COLOR_VALUE = "color_green";
	public static final String KEY_BLUE_COLOR_VALUE = "color_blue";
	
	public static final String KEY_INTENSITY_VALUE = "key_intensity_value";

	private SeekBar seekBarIntensity;
	private TextView textViewNavigator;
	private TextView textViewIntensity;

	/**
	 * -1 marks a value as not yet set, which lets onCreate tell whether saved state supplied it.
	 */
	private int intensity = -1;
	private int colorR = -1;
	private int colorG = -1;
	private int colorB = -1;

	private String textIntensity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gradient_layout);
		
		textViewNavigator = (TextView)findViewById(R.id.textViewGradientTest);

		seekBarIntensity = (SeekBar)findViewById(R.id.seekBarIntensity);
		textViewIntensity = (TextView)findViewById(R.id.textView_I_view);
		textIntensity  = getResources().getString(R.string.intensity);
		
		final SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				if (seekbar == seekBarIntensity) {
					intensity = progress;
				}
				// This also fires when updateGradientAndSeekBars calls setProgress with a new
				// value, which just redraws the same values.
				updateGradient();
			}
		};

		seekBarIntensity.setOnSeekBarChangeListener(seekbarListener);

		final Button intensityMinus = (Button)findViewById(R.id.I_minus_1);
		intensityMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intensity -= 1;
				// Intensity is used directly as an alpha channel, so it is kept within 0..255.
				if (intensity < 0) {
					intensity = 0;
				}
				updateGradientAndSeekBars();
			}
		});

		final Button intensityPlus = (Button)findViewById(R.id.I_plus_1);
		intensityPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intensity += 1;
				if (intensity > 255) {
					intensity = 255;
				}
				updateGradientAndSeekBars();
			}
		});
		
		final Button openColorCreate = (Button)findViewById(R.id.buttonNavColor);
		openColorCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startColorPlaceSettingIntent = new Intent(GradientActivity.this, ColorCreateActivity.class);
				// The current color is sent packed as one opaque int, and onActivityResult reads
				// the reply under the same key.
				startColorPlaceSettingIntent.putExtra("color_value", Color.rgb(colorR, colorG, colorB));
				startActivityForResult(startColorPlaceSettingIntent, REQUEST_SET_COLOR);
			}
		});

		final Button finalColorSet = (Button)findViewById(R.id.confirm_color);
		finalColorSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();
				intent.putExtra(KEY_RED_COLOR_VALUE, colorR);
				intent.putExtra(KEY_GREEN_COLOR_VALUE, colorG);
				intent.putExtra(KEY_BLUE_COLOR_VALUE, colorB);
				intent.putExtra(KEY_INTENSITY_VALUE, intensity);
				// The result carries the same keys a caller can pass as launch extras.
				setActivityResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// Saved state takes priority over the launch intent, so a recreated activity keeps the
		// user's edits.
		if (savedInstanceState != null) {
			colorR = savedInstanceState.getInt(KEY_RED_COLOR_VALUE, -1);
			colorG = savedInstanceState.getInt(KEY_GREEN_COLOR_VALUE, -1);
			colorB = savedInstanceState.getInt(KEY_BLUE_COLOR_VALUE, -1);
			intensity = savedInstanceState.getInt(KEY_INTENSITY_VALUE, -1);
		}
		
		// If any value is still -1, all four are reloaded from the launch extras. Missing extras
		// give black at intensity 100.
		if (colorR == -1 || colorG == -1 || colorB == -1 || intensity == -1) {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				colorR = launchIntent.getIntExtra(KEY_RED_COLOR_VALUE, 0);
				colorG = launchIntent.getIntExtra(KEY_GREEN_COLOR_VALUE, 0);
				colorB = launchIntent.getIntExtra(KEY_BLUE_COLOR_VALUE, 0);
				intensity = launchIntent.getIntExtra(KEY_INTENSITY_VALUE, 100);
			}
			else {
				colorR = 0;
				colorG = 0;
				colorB = 0;
				intensity = 100;
			}
		}
		
		if (getIntent() != null) {
			String title = getIntent().getStringExtra(KEY_TITLE);
			if (title == null) {
				title = "Gradient Settings";
			}
			setTitle(title);
		}
		
		// This runs last so that both the preview and the seek bar reflect whichever values were
		// loaded.
		updateGradientAndSeekBars();
	}

	private void updateGradientAndSeekBars() {
		updateGradient();
		seekBarIntensity.setProgress(intensity);
	}

	private void updateGradient() {
		textViewIntensity.setText(textIntensity + ": " + intensity);
		// Alpha stops run from top to bottom. For intensity 100 they are 40, 10, 0, 0, 0, 40, 75,
		// 100, so the middle is fully transparent. The (int) cast truncates: intensity 5 gives 0.5
		// at the second stop, which becomes 0.
		GradientDrawable maskShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[]{
					Color.argb(((int)(intensity*0.4)), colorR, colorG, colorB), //0.4 = 40%
					Color.argb(((int)(intensity*0.1)), colorR, colorG, colorB), //0.1 = 10%
					Color.argb(0, colorR, colorG, colorB),
					Color.argb(0, colorR, colorG, colorB),
					Color.argb(0, colorR, colorG, colorB),
					Color.argb(((int)(intensity*0.4)), colorR, colorG, colorB), //0.4 = 40%
					Color.argb(((int)(intensity*0.75)), colorR, colorG, colorB), //0.75 = 75%
					Color.argb(intensity, colorR, colorG, colorB)});
		
		Intent launchIntent = getIntent();
		int rBg = launchIntent.getIntExtra(KEY_RED_COLOR_VALUE_BGCOLOR, 255); 
		int gBg = launchIntent.getIntExtra(KEY_GREEN_COLOR_VALUE_BGCOLOR, 255); 
		int bBg = launchIntent.getIntExtra(KEY_BLUE_COLOR_VALUE_BGCOLOR, 255);	
		
		ColorDrawable cBg = new ColorDrawable(Color.rgb(rBg, gBg, bBg));
		
		// The background is listed first so that it is drawn underneath, showing through the
		// gradient's transparent stops.
		Drawable[] layers = new Drawable[] {cBg, maskShape};
		LayerDrawable mask = new LayerDrawable(layers);
		
		textViewNavigator.setBackground(mask);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving under the launch-extra keys lets onCreate read both sources the same way.
		outState.putInt(KEY_RED_COLOR_VALUE, colorR);
		outState.putInt(KEY_GREEN_COLOR_VALUE, colorG);
		outState.putInt(KEY_BLUE_COLOR_VALUE, colorB);
		outState.putInt(KEY_INTENSITY_VALUE, intensity);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the color changes here. Intensity is untouched, so the seek bar does not need
		// updating.
		if (requestCode == REQUEST_SET_COLOR && resultCode == RESULT_OK && data != null && data.hasExtra("color_value")) {
			int colorValue = data.getIntExtra("color_value", 0);
			this.colorR = Color.red(colorValue);
			this.colorG = Color.green(colorValue);
			this.colorB = Color.blue(colorValue);
			updateGradient();
		}
	}
	
	/**
	 * This is the request code that onActivityResult matches to recognise the reply from
	 * ColorCreateActivity.
	 */
	protected static final int REQUEST_SET_COLOR = 0;
}
