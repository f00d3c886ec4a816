/*
 * A compound color editor: it inflates its own layout and keeps the ARGB color as four int fields,
 * each in 0..255. Seek bars and the plus/minus buttons edit those fields. Every change goes
 * through updateColor, which refreshes the labels, the "new" preview swatch and the gradient
 * tracks, then notifies the listener. updateColorAndSeekBars also pushes the fields back into the
 * seek bars, whose change callback then reruns updateColor. The view can collapse to a swatch that
 * toggles on click, and it saves and restores its color and flags across instance-state saves.
 */
package sk.sysara.matej.bible.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.drawable.SquaresDrawable;
import sk.sysara.matej.bible.base.utilities.Utils;

public class ColorPickerView
	extends LinearLayout{

	/**
	 * References captured from the inflated layout in setViewsReferences. Every setter
	 * dereferences them, so init must run before any of them.
	 */
	private View
			viewColor,
			viewColorOld,
			viewColorNew,
			viewArrowSymbol,
			viewSeekBars,
			rowA
			;
	
	private SeekBar
			seekBarRed,
			seekBarGreen,
			seekBarBlue,
			seekBarAplha
			;
	
	private TextView
			textViewRed,
			textViewGreen,
			textViewBlue,
			textViewAplha
			;
	
	private String
			textRed,
			textGreen,
			textBlue,
			textAlpha
			;
	
	/**
	 * The color currently being edited, as separate components. getColor and the preview recombine
	 * them with Color.argb.
	 */
	private int
			colorR = 0x0,
			colorG = 0x0,
			colorB = 0x0,
			alpha  = 0x0
			;
	
	private boolean
			enabledAlpha = false,
			expandableWidget = false
	;
	
	/**
	 * The source color shown in the "old" swatch. It is kept apart from the edited components and
	 * only changes through setDefaultColor.
	 */
	private int
			defaultColor
			;
	
	private OnChangeColorListener listener;
	
	public ColorPickerView(Context context) {
		super(context);
		init();
		// processAttributes calls setters that touch the views, so it must come after init.
		processAttributes(null);
	}
	
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		processAttributes(attrs);
	}
	
	private void init(){
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.color_picker_widget, this, true);
		// References are captured here, before the ids are removed on the next step, because
		// findViewById needs those ids.
		setViewsReferences(rootView);

		//remove ids from inflated views
		Utils.removeAllIds(rootView);
	}
	
	private void processAttributes(AttributeSet attrs){
		if(attrs != null){
			TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPickerView, 0, 0);
			
			//setup View - colorView
			setColorViewVisible(styledAttrs.getBoolean(R.styleable.ColorPickerView_colorViewVisible, true));
			setDefaultColor(styledAttrs.getColor(R.styleable.ColorPickerView_defaultColor, Color.BLACK));
			// The edited components start as a copy of the default color.
			colorR = Color.red(getDefaultColor());
			colorG = Color.green(getDefaultColor());
			colorB = Color.blue(getDefaultColor());
			alpha  = Color.alpha(getDefaultColor());
			
			//setup View - seek bars
			setAlphaEnabled(styledAttrs.getBoolean(R.styleable.ColorPickerView_alphaEnabled, true));

			//setup View - expandability
			int expImpl = styledAttrs.getInt(R.styleable.ColorPickerView_expandable, 0);
			// The expandable attribute is an int: 0 means not expandable, any other value makes
			// the swatch clickable, and only 2 starts expanded. For example, 1 gives an expandable
			// widget that starts collapsed.
			boolean expandable = !(expImpl == 0);	
			setExpandableWidget(expandable);
			
			if(isExpandableWidget()){
				setExpanded(expImpl==2);
			}
			
			// The TypedArray is released only after every attribute has been read.
			styledAttrs.recycle();
		} else {
			//setup View - colorView
			setColorViewVisible(true);
			setDefaultColor(Color.BLACK);
			colorR = Color.red(getDefaultColor());
			colorG = Color.green(getDefaultColor());
			colorB = Color.blue(getDefaultColor());
			alpha  = Color.alpha(getDefaultColor());
			
			//setup View - seek bars
			setAlphaEnabled(true);

			//setup View - expandability
			setExpandableWidget(false);
		}
	}
	
	/**
	 * Retrieves if Alpha component of source color is active 
	 * @return	{@code true} if Alpha component of source color is active;<br>
	 * 			{@code false} otherwise
	 */
	public boolean isAlphaEnabled(){
		return enabledAlpha;
	}
	
	/**
	 * Marks Alpha component of source color to be active and producing effect on changed color value
	 * @param enabled		If Alpha component of source color is active 
	 */
	public void setAlphaEnabled(boolean enabled){
		this.enabledAlpha = enabled;
		if(enabled){
			rowA.setVisibility(View.VISIBLE);
		} else {
			rowA.setVisibility(View.GONE);
			// Disabling alpha forces the color to fully opaque; enabling it again keeps 0xFF until
			// the user changes it.
			alpha = 0xFF;
		}
		updateColorAndSeekBars(false);
	}

	/**
	 * Retrieves current color from widget  
	 * @return	Integer representation of Color from widget;
	 * 			Alpha component is {@code 0xFF} if {@link ColorPickerView#isAlphaEnabled()} is set <b>false</b>
	 */
	public int getColor(){
		return Color.argb(alpha, colorR, colorG, colorB);
	}
	
	/**
	 * Sets color explicitly with this method
	 * @param newColor Alpha compontent of {@code newColor} is ignored if {@link ColorPickerView#isAlphaEnabled()} is set <b>false</b> 
	 */
	public void setColor(int newColor){
		// With alpha disabled, the current alpha (0xFF after disabling) is kept. For example,
		// setColor(0x80FF0000) then gives getColor() == 0xFFFF0000.
		alpha  = isAlphaEnabled() ? Color.alpha(newColor) : alpha;
		colorR = Color.red(newColor);
		colorG = Color.green(newColor);
		colorB = Color.blue(newColor);
		
		updateColorAndSeekBars(false);
	}
	
	/**
	 * Returns source color
	 * @return reference to initial color
	 */
	public int getDefaultColor() {
		return defaultColor;
	}
	
	/**
	 * Sets source color
	 * @param defaultColor reference to initial color 
	 */
	public void setDefaultColor(int defaultColor) {
		this.defaultColor = defaultColor;
		// Only the "old" swatch changes; the edited color is left as it is.
		this.viewColorOld.setBackgroundColor(this.defaultColor);
	}
	
	public boolean isColorViewVisible() {
		return viewColor.getVisibility() == View.VISIBLE;
	}
	
	public void setColorViewVisible(boolean visible) {
		viewColor.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public boolean isExpandableWidget(){
		return expandableWidget;
	}
	
	public void setExpandableWidget(boolean expandable){
		this.expandableWidget = expandable;

		if(expandable){
			// A click toggles the seek-bar panel. With the flag off, the listener is removed so
			// clicks do nothing.
			viewColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setExpanded(!isExpanded());
				}
			});
		} else {
			viewColor.setOnClickListener(null);
		}
	}
	
	/**
	 * Determines if widget is expanded
	 * @return	{@code true} if widget is expanded to allow editing;<br>
	 * 			{@code false} if widget is collapsed
	 */
	public boolean isExpanded(){
		// A non-expandable widget reports false even though its seek bars may be visible.
		return isExpandableWidget()
				? viewSeekBars.getVisibility() == View.VISIBLE
				: false;
	}

	/**
	 * Set expanded state of widget
	 * @param expand	{@code true} to expand this widget to allow editing;<br>
	 * 					{@code false} to collapse this widget
	 */
	public void setExpanded(boolean expand){
		// Has no effect unless the widget is expandable, so this flag must be set first.
		if(!isExpandableWidget()) return;

		int visibility = expand ? View.VISIBLE : View.GONE;
		viewColorOld.setVisibility(visibility);
		viewArrowSymbol.setVisibility(visibility);
		viewSeekBars.setVisibility(visibility);
		
		// Margins are 2dp on every side, and the bottom margin is 4x that (8dp) when expanded. At
		// density 2 that gives 4px around and 16px at the bottom.
		int margins = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		
		LinearLayout.LayoutParams colorLayoutParams = (LinearLayout.LayoutParams)viewColor.getLayoutParams();
		int bottomMargin = margins;
		if(expand){
			bottomMargin *= 4;
		}
		colorLayoutParams.setMargins(margins, margins, margins, bottomMargin);
		viewColor.setLayoutParams(colorLayoutParams);
	}
	
	public OnChangeColorListener getOnChangeColorListener() {
		return listener;
	}

	public void setOnChangeColorListener(OnChangeColorListener listener) {
		this.listener = listener;
	}

	private void setViewsReferences(View rootView){
		//Squares background for alpha testing
		int size = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
		
		rootView.findViewById(R.id.viewColorSquaresBg)
			.setBackground(new SquaresDrawable(size, size, Color.WHITE, Color.GRAY));
		viewColor = rootView.findViewById(R.id.viewColor);
		viewColorOld = rootView.findViewById(R.id.viewColorDefault);
		viewColorNew = rootView.findViewById(R.id.viewColorNew);
		viewArrowSymbol = rootView.findViewById(R.id.textViewArrowSymbol);
		viewSeekBars = rootView.findViewById(R.id.tableLayoutSeekBars);
		rowA = rootView.findViewById(R.id.tableRowA);
		
		seekBarRed = (SeekBar) rootView.findViewById(R.id.seekBarRed);
		seekBarGreen = (SeekBar) rootView.findViewById(R.id.seekBarGreen);
		seekBarBlue = (SeekBar) rootView.findViewById(R.id.seekBarBlue);
		seekBarAplha = (SeekBar) rootView.findViewById(R.id.seekBarAlpha);
		
		textViewRed = (TextView) rootView.findViewById(R.id.textView_R_view);
		textViewGreen = (TextView) rootView.findViewById(R.id.textView_G_view);
		textViewBlue = (TextView) rootView.findViewById(R.id.textView_B_view);
		textViewAplha = (TextView) rootView.findViewById(R.id.textView_A_view);
		
		textRed = getResources().getString(R.string.title_color_Red);
		textGreen = getResources().getString(R.string.title_color_Green);
		textBlue = getResources().getString(R.string.title_color_Blue);
		textAlpha = getResources().getString(R.string.title_color_Alpha);
		
		SeekBar.OnSeekBarChangeListener seekBarLIstener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// intentionally empty;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// intentionally empty;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The bars share one listener, and identity comparison routes the progress value
				// to the matching component.
				if(seekBar == seekBarRed){
					colorR = progress;
				} else if(seekBar == seekBarGreen){
					colorG = progress;
				} else if(seekBar == seekBarBlue){
					colorB = progress;
				} else if(seekBar == seekBarAplha){
					alpha = progress;
				}
				// Only updateColor runs here, not updateColorAndSeekBars, so the bars are not
				// written back from their own callback.
				updateColor(fromUser);
			}
		};
	
		seekBarRed.setOnSeekBarChangeListener(seekBarLIstener);
		seekBarGreen.setOnSeekBarChangeListener(seekBarLIstener);
		seekBarBlue.setOnSeekBarChangeListener(seekBarLIstener);
		seekBarAplha.setOnSeekBarChangeListener(seekBarLIstener);
		
		rootView.findViewById(R.id.R_minus_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each button steps its component by one and clamps it to 0..0xFF. For example,
				// colorR 0 minus one gives -1, which becomes 0.
				colorR--;
				if(colorR < 0){
					colorR = 0;
				}
				updateColorAndSeekBars(true);
			}
		});
		
		rootView.findViewById(R.id.R_plus_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				colorR++;
				if(colorR > 0xFF){
					colorR = 0xFF;
				}
				updateColorAndSeekBars(true);
			}
		});
		
		rootView.findViewById(R.id.G_minus_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				colorG--;
				if(colorG < 0){
					colorG = 0;
				}
				updateColorAndSeekBars(true);
			}
		});
		
		rootView.findViewById(R.id.G_plus_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				colorG++;
				if(colorG > 0xFF){
					colorG = 0xFF;
				}
				updateColorAndSeekBars(true);
			}
		});
		
		rootView.findViewById(R.id.B_minus_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				colorB--;
				if(colorB < 0){
					colorB = 0;
				}
				updateColorAndSeekBars(true);
			}
		});
		
		rootView.findViewById(R.id.B_plus_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				colorB++;
				if(colorB > 0xFF){
					colorB = 0xFF;
				}
				updateColorAndSeekBars(true);
			}
		});
		
		rootView.findViewById(R.id.A_minus_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alpha--;
				if(alpha < 0){
					alpha = 0;
				}
				updateColorAndSeekBars(true);
			}
		});
		
		rootView.findViewById(R.id.A_plus_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alpha++;
				if(alpha > 0xFF){
					alpha = 0xFF;
				}
				updateColorAndSeekBars(true);
			}
		});
	}
	
	/**
	 * The UI is refreshed before the bars are set. setProgress fires onProgressChanged with
	 * fromUser false when a bar's value changes, so that reruns updateColor(false). The listener
	 * can therefore get follow-up notifications flagged false after one flagged true.
	 */
	private void updateColorAndSeekBars(boolean fromUser){
		updateColor(fromUser);
		seekBarRed.setProgress(colorR);
		seekBarGreen.setProgress(colorG);
		seekBarBlue.setProgress(colorB);
		seekBarAplha.setProgress(alpha);
	}
	
	private void updateColor(boolean fromUser){
		textViewRed.setText(textRed + " " + colorR);
		textViewGreen.setText(textGreen + " " + colorG);
		textViewBlue.setText(textBlue + " " + colorB);
		textViewAplha.setText(textAlpha + " " + alpha);
		
		// The preview uses alpha, so a low alpha shows the squares background through it.
		viewColorNew.setBackgroundColor(Color.argb(alpha, colorR, colorG, colorB));
		
		// A new gradient is built for every bar on each update, because each track shows the range
		// of its own component with the other components held at their current values.
		setSeekBarProgressDrawable(seekBarAplha, 
				new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, getColorsForProgress('a', alpha, colorR, colorG, colorB)));
		setSeekBarProgressDrawable(seekBarRed, 
				new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, getColorsForProgress('r', alpha, colorR, colorG, colorB)));
		setSeekBarProgressDrawable(seekBarGreen, 
				new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, getColorsForProgress('g', alpha, colorR, colorG, colorB)));
		setSeekBarProgressDrawable(seekBarBlue, 
				new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, getColorsForProgress('b', alpha, colorR, colorG, colorB)));
		
		fireEvent(fromUser);
	}
	
	/**
	 * Builds 256 gradient stops, with stop i setting the chosen component to i. For example, 'g'
	 * with R=10, B=20 runs from rgb(10,0,20) to rgb(10,255,20). The 'r', 'g' and 'b' tracks use
	 * rgb, so they stay opaque whatever alpha is. The 'a' track fades the current RGB from
	 * transparent to opaque. Any other component letter leaves all stops 0.
	 */
	private int[] getColorsForProgress(char component, 
			int alpha, int colorR, int colorG, int colorB){
		
		final int COLOR_COMPONENT_MAX_VALUE = 256;
		int[] output = new int[COLOR_COMPONENT_MAX_VALUE];
		for(int i=0; i<COLOR_COMPONENT_MAX_VALUE; i++){
			switch (component) {
			case 'a' :
				output[i] = Color.argb(i, colorR, colorG, colorB);
				break;
			case 'r' :
				output[i] = Color.rgb(i, colorG, colorB);
				break;
			case 'g' :
				output[i] = Color.rgb(colorR, i, colorB);
				break;
			case 'b' :
				output[i] = Color.rgb(colorR, colorG, i);
				break;
			}
		}
		
		return output;
	}

	private void setSeekBarProgressDrawable(SeekBar bar, GradientDrawable progressDrawable){
		// The new drawable takes the old one's bounds so the track keeps its current size. The
		// corner radius is a fifth of the height; for example, height 20 gives radius 4. Before
		// layout the bounds may be empty, which gives radius 0.
		Rect bounds = bar.getProgressDrawable().getBounds();
		progressDrawable.setCornerRadius(((float)bounds.height()/5f));
		bar.setProgressDrawable(progressDrawable);
		bar.getProgressDrawable().setBounds(bounds);
	}
	
	private void fireEvent(boolean fromUser){
		// With no listener set, changes are applied silently.
		if(listener == null) return;
		listener.onChangeColor(this, getColor(), fromUser);
	}
	
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.color = getColor();
		savedState.oldColor = getDefaultColor();
		savedState.enabledAlpha = isAlphaEnabled();
		savedState.visibleColorView = isColorViewVisible();
		// expandableWidget itself is not saved; it comes from the XML attributes at construction.
		savedState.expanded = isExpanded();
		return savedState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	    if(!(state instanceof SavedState)) {
	       super.onRestoreInstanceState(state);
	       return;
	    }
	    
	    SavedState savedState = (SavedState)state;
	    super.onRestoreInstanceState(savedState.getSuperState());
	    // The component fields are written directly, and the UI is refreshed by the
	    // setAlphaEnabled call at the end.
	    this.colorR = Color.red(savedState.color);
	    this.colorG = Color.green(savedState.color);
	    this.colorB = Color.blue(savedState.color);
	    this.alpha = Color.alpha(savedState.color);
	    setDefaultColor(savedState.oldColor);
	    setColorViewVisible(savedState.visibleColorView);
	    // The saved expanded state is applied only if the widget is expandable.
	    if(isExpandableWidget()){
	    	setExpanded(savedState.expanded);
	    }
	    // Called last because it runs updateColorAndSeekBars, which redraws everything from the
	    // restored fields. If alpha was disabled, alpha becomes 0xFF again.
	    setAlphaEnabled(savedState.enabledAlpha);
	}
	
	static class SavedState extends BaseSavedState {
	    private int color;
	    private int oldColor;
	    private boolean enabledAlpha;
	    private boolean visibleColorView;
	    private boolean expanded;
		
		SavedState(Parcelable superState) {
			super(superState);
		}

	    /**
	     * Fields are read in exactly the order writeToParcel writes them; the booleans travel as
	     * bytes of 0 or 1.
	     */
	    private SavedState(Parcel in) {
	        super(in);
	        this.color = in.readInt();
	        this.oldColor = in.readInt();
	        this.enabledAlpha = in.readByte() != 0;
	        this.visibleColorView = in.readByte() != 0;
	        this.expanded = in.readByte() != 0;
	    }
	    
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeInt(this.color);
	        dest.writeInt(this.oldColor);
	        dest.writeByte((byte) (this.enabledAlpha ? 1 : 0));
	        dest.writeByte((byte) (this.visibleColorView ? 1 : 0));
	        dest.writeByte((byte) (this.expanded ? 1 : 0));
	    }
	    
	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}
	
	public static interface OnChangeColorListener{
		public void onChangeColor(ColorPickerView sender, int newColor, boolean fromUser);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posted rather than run directly, so the bars and gradients are rebuilt after attachment,
		// when the bars may have real bounds for setSeekBarProgressDrawable to copy.
		this.post(new Runnable() {
			@Override
			public void run() {
				updateColorAndSeekBars(false);
			}
		});
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		checkIfHasChild();
		super.addView(child, index, params);
	}

	@Override
	public void addView(View child, int index) {
		checkIfHasChild();
		super.addView(child, index);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		checkIfHasChild();
		super.addView(child, params);
	}

	@Override
	public void addView(View child) {
		checkIfHasChild();
		super.addView(child);
	}
	
	@Override
	public void addView(View child, int width, int height) {
		checkIfHasChild();
		super.addView(child, width, height);
	}

	/**
	 * Every addView overload checks this first. Inflating with attachToRoot true adds the layout
	 * through addView, so once the view has any child, any further add throws.
	 */
	private void checkIfHasChild(){
		if(getChildCount() != 0){
			throw new IllegalStateException("ColorPickerView cannot has more than 1 child!");
		}
	}
}
