/*
 * Shows the open Bible's books and chapters as two side-by-side lists taken from the application's
 * BibleNavigator, and returns the chosen book and chapter as the activity result. Tapping a book
 * refills the chapter list; tapping a chapter puts both numbers, 1-based, into the result intent
 * and finishes. Row size, style and colours come from shared preferences and are reloaded when
 * those keys change. When zooming is enabled, a pinch on either list rescales the text and stores
 * the new size when the pinch ends. The 0-based fields selectedBook and selectedChapter are shared
 * by the click handlers and by the row styling in both adapters.
 */
package sk.sysara.matej.bible.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.widget.LineView;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.Config;

public class NavigatorDualListActivity extends BaseListActivity{
	
	/**
	 * Set only when the application holds a navigator with an open Bible; without one, onCreate
	 * cancels and finishes before any view is built.
	 */
	private BibleNavigator navigator;
	
	/**
	 * Mirrors the zooming preference; when false, the three pinch callbacks return at once and the
	 * text size stays fixed.
	 */
	private boolean multitouchZooming;
	private int sizeText,						// velkost textu v navigatore 
				styleText,						// styl textu v navigatore
				colorText,						// farba textu v navigatore
				colorSelectionText,				// farba textu v selekcii v navigatore
				colorBg,						// farba pozadia v navigatore
				colorSelectionBg;				// farba pozadia v selekcii v navigatore
	
	private String[] itemsBook, 
					 itemsChapter;
	/**
	 * Both indexes are 0-based, while navigator positions and result extras are 1-based, so every
	 * crossing adds or subtracts 1.
	 */
	private int selectedBook = -1, 					// -1 = ziadna selekcia
				selectedChapter = -1; 				// -1 = ziadna selekcia
	
	/**
	 * One listener is attached to both lists so that a pinch can start on either one, and the
	 * click handlers ask it whether the touch was a gesture.
	 */
	private OnGestureListener gestureListenerForList;
	private BaseAdapter adapterBook, adapterChapter; 

	private ListView listViewBooks,
			listViewChapters;
	private LineView separator;
	
	/**
	 * Used as result extra keys and as the instance-state key for the selected book.
	 */
	public static final String KEY_SELECTED_BOOK = "key_selected_book";
	public static final String KEY_SELECTED_CHAPTER = "key_selected_chapter";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBarVisible(false);
		
		if (getApplication() instanceof BibleApplication){
			BibleApplication application = (BibleApplication) getApplication();
			if (application.getBibleNavigator() != null	&& application.getBibleNavigator().isOpenBible()){
				navigator = application.getBibleNavigator();
			}
		}
		if (navigator == null){
			// RESULT_CANCELED tells the caller that no position was chosen.
			setActivityResult(RESULT_CANCELED); 
			finish(); // nie je navigator = nie je co posuvat...
			return;
		}
	   
		setContentView(R.layout.navigator_dual_list_layout);
		
		separator = (LineView) findViewById(R.id.separator);
		
		listViewBooks = (ListView) findViewById(R.id.bookList);
		listViewChapters = (ListView) findViewById(R.id.chapterList);
		
		// A fully transparent selector hides the list's own highlight, so only the per-row
		// drawables from setPreferencesForTextView show the selection.
		listViewBooks.setSelector(new ColorDrawable(Color.argb(0,0,0,0)));
		listViewChapters.setSelector(new ColorDrawable(Color.argb(0,0,0,0)));
		

		// Načítam preferencie:
		loadPreferences(getSharedPreferences());
		listViewBooks.setDivider(null);
		listViewChapters.setDivider(null);  
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
		// prah gesta: 0.6 cm prepocitane na pixely
		gestureListenerForList = new OnGestureListener(dm.densityDpi * 0.23622048F) {
			private int originValue;
		
			
			@Override
			protected void onStartPinch(float x, float y) {
				if (!multitouchZooming) return;
				// The size at the start of the pinch is the base, so the ratio is applied to it
				// and not compounded onto every step.
				originValue = sizeText;
			}
	
			@Override
			protected void onChangePinch(float centerX, float centerY, float ratio) {
				if (!multitouchZooming) return;
				// With a start size of 20 and a ratio of 1.5 this gives 30, which is then clamped
				// into the range from MIN_TEXTSIZE to MAX_TEXTSIZE.
				int size = (int) (originValue * ratio);
				if (size > Config.MAX_TEXTSIZE)  size = Config.MAX_TEXTSIZE;
				else if (size < Config.MIN_TEXTSIZE) size = Config.MIN_TEXTSIZE;
				// Skips the refresh when the clamped size has not changed, which avoids rebinding
				// every row on each small pinch step.
				if (size == sizeText) return;
				sizeText = size;
				
				//refresh
				if (adapterBook != null) adapterBook.notifyDataSetChanged();
				if (adapterChapter != null) adapterChapter.notifyDataSetChanged();
			}
	
			@Override
			protected void onSwipeToLeft() {}
	
			@Override
			protected void onSwipeToRight() {}

			@Override
			protected void onFinishPinch() {
				// The size is stored only when the pinch ends, as the int that the navigator and the
				// preferences read.
				if (!multitouchZooming) return;
				// zapisanie preferencie
				getSharedPreferences().edit().putInt(getString(R.string.pref_key_navigator_textsize), sizeText).commit();
				
				if (adapterBook != null) adapterBook.notifyDataSetChanged();
				if (adapterChapter != null) adapterChapter.notifyDataSetChanged();
			}
		};
		listViewBooks.setOnTouchListener(gestureListenerForList);
		listViewChapters.setOnTouchListener(gestureListenerForList);
			
		listViewBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
		     * Callback method, that throw when user click on certain item in dual list.
		     */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A touch that became a pinch or swipe also ends as an item click, so the click is
				// dropped here to keep a zoom from selecting a book.
				if (gestureListenerForList.isRecognizedGesture()) return; // ignoruj this one action
				selectedBook = position;
				/*TU CHAPTER adapter*/
				itemsChapter = navigator.getNamesChapter(new Position(selectedBook+1,1,1));
				adapterChapter.notifyDataSetChanged();
				// Rebinding the book rows moves the highlight to the book that was just tapped.
				adapterBook.notifyDataSetChanged();
			}
		});
		
		listViewChapters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
		     * Callback method, that throw when user click on certain item in dual list.
		     */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (gestureListenerForList.isRecognizedGesture()) return; // ignoruj this one action
				// Tapping a chapter returns at once; the chapter is never kept in selectedChapter
				// first.
				Intent result = new Intent();
				result.putExtra(KEY_SELECTED_BOOK, selectedBook+1);
				result.putExtra(KEY_SELECTED_CHAPTER, position+1);
				setActivityResult(RESULT_OK, result);
				finish();
			}
		});
		
		// Only the book is saved in onSaveInstanceState, so after a restore the chapter falls back
		// to the navigator's current chapter.
		if (savedInstanceState != null){
			selectedBook = savedInstanceState.getInt(KEY_SELECTED_BOOK, navigator.getBibleInfo().getActualPositionBook()-1);
			selectedChapter = savedInstanceState.getInt(KEY_SELECTED_CHAPTER, navigator.getBibleInfo().getActualPositionChapter()-1);
		} else if (getIntent() != null){
			selectedBook = navigator.getBibleInfo().getActualPositionBook()-1;
			selectedChapter = navigator.getBibleInfo().getActualPositionChapter()-1;
		}
		
		setBookAdapter(navigator.getBookNames()); 
		// The chapter list is built for the restored or current book, which is not always the book
		// being read.
		setChapterAdapter(navigator.getNamesChapter(new Position(selectedBook+1,1,1)));
		
		// posunutie listov na aktualnu poziciu; po layoute znova, ked je znama vyska listu
		if (savedInstanceState == null) {
			// The first run happens before layout, when getHeight() is 0, and puts the row at the
			// top; the posted run repeats it after layout so the row sits a third of the way down
			// the list.
			Runnable r = new Runnable()	{
				public void run() {  
					if (selectedBook >= 0) listViewBooks.setSelectionFromTop(selectedBook, listViewBooks.getHeight()/3);
				}
			};
			r.run();
			listViewBooks.post(r);
			
			Runnable r2 = new Runnable()	{
				public void run() {  
					// The chapter is scrolled to only when the shown book is the one being read,
					// because selectedChapter refers to that book.
					if ((selectedChapter >= 0) && ((selectedBook == navigator.getBibleInfo().getActualPositionBook()-1))) 
						listViewChapters.setSelectionFromTop(selectedChapter, listViewChapters.getHeight()/3);
				}
			};
			r2.run();
			listViewChapters.post(r2);
		}	
	}
	
	@Override
	protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// Only the keys this screen uses trigger a reload, and a zooming change does not touch the
		// colours.
		if (key.equals(getString(R.string.pref_key_zooming_bible)))
			loadPreferencesForMultitouchZooming(sharedPreferences);
		else if (key.equals(getString(R.string.pref_key_navigator_textsize)) ||
				 key.equals(getString(R.string.pref_key_navigator_textstyle)) ||
				 key.equals(getString(R.string.pref_key_navigator_textcolor)) ||
				 key.equals(getString(R.string.pref_key_navigator_selection_textcolor)) ||
				 key.equals(getString(R.string.pref_key_navigator_backgroundcolor)) ||
				 key.equals(getString(R.string.pref_key_navigator_selection_backgroundcolor)))
				 loadPreferencesForNavigator(sharedPreferences);
	}
	
	private void loadPreferences(SharedPreferences sharedPreferences) {
		
		loadPreferencesForNavigator(sharedPreferences);
		loadPreferencesForMultitouchZooming(sharedPreferences);
	}
	
	private void loadPreferencesForNavigator(SharedPreferences sharedPreferences) {

		try {
			// If the default string does not parse, sizeText keeps its previous value (0 on first load).
			sizeText = sharedPreferences.getInt(getString(R.string.pref_key_navigator_textsize),Integer.valueOf(getString(R.string.pref_value_navigator_textsize)));
		} catch (NumberFormatException e) { }
		
		String style = sharedPreferences.getString(getString(R.string.pref_key_navigator_textstyle),getString(R.string.pref_value_navigator_textstyle));
		// Matching ignores case, and any unknown style falls back to Typeface.NORMAL.
		if (style.equalsIgnoreCase("normal")) styleText = Typeface.NORMAL;
		else if (style.equalsIgnoreCase("bold")) styleText = Typeface.BOLD;
		else if (style.equalsIgnoreCase("italic")) styleText = Typeface.ITALIC;
		else if (style.equalsIgnoreCase("bold-italic")) styleText = Typeface.BOLD_ITALIC;
		else styleText = Typeface.NORMAL;
			
		colorText = sharedPreferences.getInt(getString(R.string.pref_key_navigator_textcolor),getResources().getColor(R.color.pref_value_navigator_textcolor));
		colorSelectionText = sharedPreferences.getInt(getString(R.string.pref_key_navigator_selection_textcolor),getResources().getColor(R.color.pref_value_navigator_selection_textcolor));
		colorBg = sharedPreferences.getInt(getString(R.string.pref_key_navigator_backgroundcolor),getResources().getColor(R.color.pref_value_navigator_backgroundcolor));
		colorSelectionBg = sharedPreferences.getInt(getString(R.string.pref_key_navigator_selection_backgroundcolor),getResources().getColor(R.color.pref_value_navigator_selection_backgroundcolor));
		
		// pozadie selekcie nesmie byt uplne nepriehladne
		if (Color.alpha(colorSelectionBg) > 254) 
			colorSelectionBg = Color.argb(254,Color.red(colorSelectionBg), Color.green(colorSelectionBg), Color.blue(colorSelectionBg));
		
		// The background and separator change at once, while the rows pick up the new values the
		// next time the adapters bind them.
		setBackgroundColor(colorBg); //for main dual list activity layout
		separator.setForegroundColor(colorText);
	}
	
	private void loadPreferencesForMultitouchZooming(
			SharedPreferences sharedPreferences) {
		multitouchZooming = sharedPreferences.getBoolean(getString(R.string.pref_key_zooming_bible),
				getResources().getBoolean(R.bool.pref_value_zooming_bible));
	}
	
	private void setBookAdapter(String[] itemsBook) {
		this.itemsBook = itemsBook;
		if (this.itemsBook != null){
			// The adapter reads itemsBook through the outer instance and not through the
			// parameter, so later changes to the field are what it shows.
			adapterBook = new BaseAdapter() {
				@Override
				public long getItemId(int position) {
					return position;
				}
				
				@Override
				public String getItem(int position) {
					if (NavigatorDualListActivity.this.itemsBook == null) return null;
					if (NavigatorDualListActivity.this.itemsBook.length > position) return NavigatorDualListActivity.this.itemsBook[position];
					else return null;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
	                // Recycled rows are reused, so each bind must reset the text, the background
	                // and the colours; setPreferencesForTextView does all three.
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.translucent_list_row, null);
	                }
	                
	                String item = NavigatorDualListActivity.this.itemsBook[position];
					if (item != null) {
			            TextView text = (TextView) v.findViewById(R.id.textItem);
			            if (text != null){
			            	text.setText(item);
			            	setPreferencesForTextView(text,position,true);
			            }
			        }
					return v;
				}
				
				@Override
				public int getCount() {
					if (NavigatorDualListActivity.this.itemsBook == null) return 0;
					return NavigatorDualListActivity.this.itemsBook.length;
				}
			};
			listViewBooks.setAdapter(adapterBook);
		}
	}

	private void setChapterAdapter(String[] itemsChapter) {
		this.itemsChapter = itemsChapter;
		if (this.itemsChapter != null){
			// It works like the book adapter, but on itemsChapter, and it passes isBook false so
			// that the chapter highlight rule applies.
			adapterChapter = new BaseAdapter() {
				@Override
				public long getItemId(int position) {
					return position;
				}
				
				@Override
				public String getItem(int position) {
					if (NavigatorDualListActivity.this.itemsChapter == null) return null;
					if (NavigatorDualListActivity.this.itemsChapter.length > position) return NavigatorDualListActivity.this.itemsChapter[position];
					else return null;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.translucent_list_row, null);
	                }
					
	                String item = NavigatorDualListActivity.this.itemsChapter[position];
					if (item != null) {
			            TextView text = (TextView) v.findViewById(R.id.textItem);
			            if (text != null){
			            	text.setText(item);
			            	setPreferencesForTextView(text,position,false);
			            }
			        }
					return v;
				}
				@Override
				public int getCount() {
					if (NavigatorDualListActivity.this.itemsChapter == null) return 0;
					return NavigatorDualListActivity.this.itemsChapter.length;
				}
			};
			listViewChapters.setAdapter(adapterChapter);
		}
	}
	
	/**
	 * Builds new drawables and a new ColorStateList for every bound row, since the selected state
	 * depends on the position. In both the StateListDrawable and the ColorStateList the first
	 * matching state set wins, so pressed and focused come before the empty set, which is the
	 * fallback and shows the selection colours only for the selected row.
	 */
	private void setPreferencesForTextView(TextView text, int position, boolean isBook){
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP,sizeText);
		text.setTypeface(Typeface.DEFAULT, styleText);
		ColorDrawable colorPressed = new ColorDrawable(colorSelectionBg);
		ColorDrawable colorTransparent = new ColorDrawable(Config.DEFAULT_COLOR_TRANSPARET);
		// kapitola je oznacena iba v aktualnej knihe
		boolean selected = isBook ? (position == selectedBook) : (position == selectedChapter) && (selectedBook == navigator.getBibleInfo().getActualPositionBook()-1) ;  	
		StateListDrawable stateListDrawable = new StateListDrawable();							
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, colorPressed);
		stateListDrawable.addState(new int[] {android.R.attr.state_focused}, colorPressed);
		stateListDrawable.addState(new int[] { }, selected ? colorPressed : colorTransparent);
		// The colours come from the preferences, so the background is set in code rather than from
		// the row layout.
		text.setBackgroundDrawable(stateListDrawable);
		text.setTextColor(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] { android.R.attr.state_focused }, // focused
                new int[] { } // empty: default
        }, new int[] {
        		colorSelectionText,
        		colorSelectionText,
        		selected ? colorSelectionText : colorText}));
		text.append(""); // vynuti prekreslenie textu
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved as the 0-based index; onCreate reads it back under the same key.
		outState.putInt(KEY_SELECTED_BOOK, selectedBook);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void finish() {
		super.finish();
		// The fade replaces the default transition for every way out, including the early finish
		// in onCreate.
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
	}
}
