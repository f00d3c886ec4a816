/*
 * Builds maps from preference keys to default values, one map per preference category, out of
 * Android resources. It uses these maps to reset, export and import the app's SharedPreferences.
 * getPreferenceKeys picks a category builder by a PREFS constant, and each builder makes a fresh
 * HashMap on every call, reading key names and defaults through the stored Context. Export starts
 * from that map, overlays the currently stored values for its keys, and serializes the whole map
 * with Java object serialization. Import reads such a map back, coerces a few numeric keys to
 * Integer or Float, and merges it over the defaults. Every write to SharedPreferences goes through
 * savePreferencesMap, which applies all entries with one asynchronous editor call and removes keys
 * whose value is null.
 */
package sk.sysara.matej.bible.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.core.localservices.ImportExportAsyncTask;

/**
 * Utility class for easy handling of Preferences in MyBible application.
 */
public class BiblePreferencesUtil {

    /*
     * 	Constants virtually enumerating preference types.
     */
    public interface PREFS {
        /**
         * Selector values accepted by getPreferenceKeys and passed on as the type argument of the
         * import, export and reset methods; any other int makes getPreferenceKeys throw
         * IllegalArgumentException. Every key listed by the other categories also appears under
         * ALL.
         */
        public static final int ALL = 0;
        /**
         * APPEARANCE holds colors, text sizes and styles, composition flags and layout options in
         * one set, so it fully contains the COLOR, TEXT, TEXT_SIZE and TEXT_STYLE keys.
         */
        public static final int APPEARANCE = 1;
        /**
         * COLOR holds only the color entries and the gradient intensity, while THEME holds the
         * same entries plus the apply-colors stub, so resetting THEME also removes that stored
         * key.
         */
        public static final int COLOR = 2;
        /**
         * TEXT is exactly the union of TEXT_SIZE and TEXT_STYLE; the three builders repeat the
         * same puts, so a new text key has to be added to TEXT and to one of the other two for
         * that union to keep holding.
         */
        public static final int TEXT = 3;
        /**
         * BEHAVIORAL shares fullscreen mode and the scroll button with APPEARANCE, so resetting or
         * importing either category rewrites those two keys.
         */
        public static final int BEHAVIORAL = 4;
        /**
         * OTHER is computed rather than listed: it is ALL minus every key of APPEARANCE, COLOR,
         * TEXT and BEHAVIORAL.
         */
        public static final int OTHER = 5;
        public static final int THEME = 6;
        public static final int TEXT_SIZE = 7;
        public static final int TEXT_STYLE = 8;
    }
    
    /**
     * Source of every key name and default value; it is queried anew on each builder call rather
     * than cached, so each returned map is built from a fresh round of resource lookups.
     */
    protected final Context context;
    
    /**
     * No work is done here; resources are first read when a key map is requested.
     */
    public BiblePreferencesUtil(Context context) {
        this.context = context;
    }
    
    /**
     * Method returns Map with the default Preference keys and values - according to the requested type.
     * @param type желанный тип предпочтений
     * @return Map with the default Preference keys and values - according to the requested type.
     */
    public Map<String, Object> getPreferenceKeys(int type) {
                
        // Dispatches on the PREFS constant. Each branch returns a newly built HashMap, so callers
        // such as importPreferences may remove or overwrite entries without affecting later calls.
        // Categories overlap: fullscreen mode, for example, appears under APPEARANCE, BEHAVIORAL
        // and ALL, so a reset of any one of them rewrites it.
        switch (type) {
        case PREFS.ALL:
            return getAllPreferenceKeys();
        case PREFS.APPEARANCE:
            return this.getAppearancePreferenceKeys();
        case PREFS.COLOR:
            return this.getColorPreferenceKeys();
        case PREFS.TEXT:
            return this.getTextPreferenceKeys();
        case PREFS.BEHAVIORAL:
            return this.getBehavioralPreferenceKeys();
        case PREFS.OTHER:
            // Start from the full set and strip every key owned by the four named groups; a key
            // ends up here only if it is listed in getAllPreferenceKeys and in none of the
            // appearance, color, text or behavioral builders.
            Map<String, Object> prefs = this.getAllPreferenceKeys();
            // Only the key sets of the four groups matter here; their default values are
            // discarded, and every value in the result comes from the full set built just above.
            Set<String> unwantedKeys = new HashSet<String>(this.getAppearancePreferenceKeys().keySet());
            unwantedKeys.addAll(this.getColorPreferenceKeys().keySet());
            unwantedKeys.addAll(this.getTextPreferenceKeys().keySet());
            unwantedKeys.addAll(this.getBehavioralPreferenceKeys().keySet());
            //	remove appearance, color, text and behavioral keys from All preferences keys retrieved above.
            for (String key : unwantedKeys) {
                // Removing a key that prefs does not hold changes nothing, so no membership check
                // is needed before the remove.
                prefs.remove(key);
            }
            return prefs;
        case PREFS.THEME:
            return this.getThemePreferenceKeys();
        case PREFS.TEXT_SIZE:
            return this.getTextSizePreferenceKeys();
        case PREFS.TEXT_STYLE:
            return this.getTextStylePreferenceKeys();
        // Unknown selectors fail fast; in importPreferences and resetPreferences this happens
        // before any SharedPreferences change is made.
        default:
            throw new IllegalArgumentException("Argument type is unknown!");
        }        
        
    }    
    
    /**
     * Informative method returning collection of preferences keys for colors - background and text colors.
     * @return collection of preferences keys for colors
     */
    private Map<String, Object> getColorPreferenceKeys() {
    	
		// Every value here is an Integer: colors come from Resources.getColor as packed ARGB ints
		// and the gradient intensity from getInteger, so savePreferencesMap stores all of them
		// with putInt. The same entries are repeated in the theme, appearance and full builders,
		// so a new color key has to be added to each of them to keep those categories consistent.
		Map<String, Object> keys = new HashMap<String, Object>();
		
		//	navigator bar idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_bar_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_selection_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_line_bottom_color), this.context.getResources().getColor(R.color.pref_value_navigator_bar_line_bottom_color));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_gradient_color), this.context.getResources().getColor(R.color.pref_value_navigator_bar_gradient_color));
        // Intensity is the one entry in this group that is not a color; it is still an int value
        // and is reset together with the colors.
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_gradient_intensity), this.context.getResources().getInteger(R.integer.pref_value_navigator_bar_gradient_intensity));
        
        //	body text idioms
        //	general body items
        keys.put(this.context.getString(R.string.pref_key_body_textcolor), this.context.getResources().getColor(R.color.pref_value_body_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_body_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_body_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_body_selection_backgroundcolor));
        
        //	composition items
        keys.put(this.context.getString(R.string.pref_key_body_notes_textcolor), this.context.getResources().getColor(R.color.pref_value_body_notes_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_notes_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_notes_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textcolor), this.context.getResources().getColor(R.color.pref_value_body_tags_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_tags_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_tags_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textcolor), this.context.getResources().getColor(R.color.pref_value_body_refs_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_refs_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_refs_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_titles_textcolor), this.context.getResources().getColor(R.color.pref_value_body_titles_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_titles_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_titles_selection_textcolor));
        
        //	parallel text items
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textcolor), this.context.getResources().getColor(R.color.pref_value_body_parallel_text_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_parallel_text_selection_textcolor));
		
		//	navigator idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_selection_backgroundcolor));
        
        return keys;
    	
    }
    
    /**
     * Informative method returning collection of preferences keys for texts - size and style.
     * @return collection of preferences keys for texts - size and style.
     */
    private Map<String, Object> getTextPreferenceKeys() {
    	
        // Values mix three types: absolute sizes are Integer from getInteger, size ratios are
        // Float parsed from string resources, and styles and the alignment are String. A ratio
        // resource that does not parse as a float makes Float.parseFloat throw
        // NumberFormatException out of this builder, and so out of getPreferenceKeys and whichever
        // of import, export or reset called it.
        Map<String, Object> keys = new HashMap<String, Object>();
        	
    	//	navigator bar idioms
    	keys.put(this.context.getString(R.string.pref_key_navigator_bar_textsize), this.context.getResources().getInteger(R.integer.pref_value_navigator_bar_textsize));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_textstyle), this.context.getString(R.string.pref_value_navigator_bar_textstyle));
    	
    	//	navigator idioms
    	keys.put(this.context.getString(R.string.pref_key_navigator_textsize), this.context.getResources().getInteger(R.integer.pref_value_navigator_textsize));
        keys.put(this.context.getString(R.string.pref_key_navigator_textstyle), this.context.getString(R.string.pref_value_navigator_textstyle));
        
        //	body text idioms
        //	general body items
        keys.put(this.context.getString(R.string.pref_key_body_textsize), this.context.getResources().getInteger(R.integer.pref_value_body_textsize));
        keys.put(this.context.getString(R.string.pref_key_body_textstyle), this.context.getString(R.string.pref_value_body_textstyle));
        
        //	composition items
        keys.put(this.context.getString(R.string.pref_key_body_notes_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_notes_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_notes_textstyle), this.context.getString(R.string.pref_value_body_notes_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_tags_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textstyle), this.context.getString(R.string.pref_value_body_tags_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_refs_textsize_ratio)));
        // The expanded-refs ratio is a separate key from the plain refs ratio. Like the notes and
        // parallel-text ratios, it is absent from getKeysForMigrationToFloat, so an imported value
        // for it is saved with whatever type it was read as.
        keys.put(this.context.getString(R.string.pref_key_body_refs_expanded_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_refs_expanded_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textstyle), this.context.getString(R.string.pref_value_body_refs_textstyle));        
        keys.put(this.context.getString(R.string.pref_key_body_titles_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_titles_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_titles_textstyle), this.context.getString(R.string.pref_value_body_titles_textstyle));     
        
        //	parallel text items
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_parallel_text_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textstyle), this.context.getString(R.string.pref_value_body_parallel_text_textstyle));        	
                	                
        // Title alignment is filed under text here and under the style group, so a TEXT or
        // TEXT_STYLE reset also resets it.
        keys.put(this.context.getString(R.string.pref_key_titles_text_alignment), this.context.getString(R.string.pref_value_titles_text_alignment));
    	
        return keys;
        
    }
    
    /**
     * Informative method returning collection of preferences keys for text sizes.
     * @return collection of preferences keys for text sizes.
     */
    private Map<String, Object> getTextSizePreferenceKeys() {
    	
        // A subset of getTextPreferenceKeys holding only the size entries: three Integer absolute
        // sizes and six Float ratios parsed from string resources. Styles and alignment are left
        // out, so a TEXT_SIZE reset or import leaves them as stored.
        Map<String, Object> keys = new HashMap<String, Object>();
        	
    	//	navigator bar idioms
    	keys.put(this.context.getString(R.string.pref_key_navigator_bar_textsize), this.context.getResources().getInteger(R.integer.pref_value_navigator_bar_textsize));
	
    	//	navigator idioms
    	keys.put(this.context.getString(R.string.pref_key_navigator_textsize), this.context.getResources().getInteger(R.integer.pref_value_navigator_textsize));
        
        //	body text idioms
        //	general body items
        keys.put(this.context.getString(R.string.pref_key_body_textsize), this.context.getResources().getInteger(R.integer.pref_value_body_textsize));
        
        //	composition items
        keys.put(this.context.getString(R.string.pref_key_body_notes_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_notes_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_tags_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_refs_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_refs_expanded_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_refs_expanded_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_titles_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_titles_textsize_ratio)));
        
        //	parallel text items
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_parallel_text_textsize_ratio)));
            	                
    	
        return keys;
        
    }
    
    /**
     * Informative method returning collection of preferences keys for text styles.
     * @return collection of preferences keys for text styles.
     */
    private Map<String, Object> getTextStylePreferenceKeys() {
    	
        // The style half of getTextPreferenceKeys: every value, including the title alignment, is
        // a String read with getString, so this map never goes through the int or float branches
        // of savePreferencesMap.
        Map<String, Object> keys = new HashMap<String, Object>();
        	
    	//	navigator bar idioms
    	keys.put(this.context.getString(R.string.pref_key_navigator_bar_textstyle), this.context.getString(R.string.pref_value_navigator_bar_textstyle));
    	
    	//	navigator idioms
        keys.put(this.context.getString(R.string.pref_key_navigator_textstyle), this.context.getString(R.string.pref_value_navigator_textstyle));
        
        //	body text idioms
        //	general body items
        keys.put(this.context.getString(R.string.pref_key_body_textstyle), this.context.getString(R.string.pref_value_body_textstyle));
        
        //	composition items
        keys.put(this.context.getString(R.string.pref_key_body_notes_textstyle), this.context.getString(R.string.pref_value_body_notes_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textstyle), this.context.getString(R.string.pref_value_body_refs_textstyle));        
        keys.put(this.context.getString(R.string.pref_key_body_tags_textstyle), this.context.getString(R.string.pref_value_body_tags_textstyle));        
        keys.put(this.context.getString(R.string.pref_key_body_titles_textstyle), this.context.getString(R.string.pref_value_body_titles_textstyle));     
        
        //	parallel text items
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textstyle), this.context.getString(R.string.pref_value_body_parallel_text_textstyle));        	
                	                
        keys.put(this.context.getString(R.string.pref_key_titles_text_alignment), this.context.getString(R.string.pref_value_titles_text_alignment));
    	
        return keys;
        
    }    
        
    /**
     * Informative method returning collection of preferences keys for appearance - colors, font size, and many others
     * @return collection of preferences keys for appearance - colors, font size, and many others
     */
	private Map<String, Object> getAppearancePreferenceKeys() {
    	
		// The widest visual group. It holds the apply-colors stub, the fullscreen flag and
		// navigator format, all color entries, the show, fold and color-composition flags, all
		// text sizes and styles, title display and alignment, tab sizing, the parallel column
		// ratio, the scroll button and the compact navigator bar. It leaves out screen rotation
		// and sleep mode, refs expandability, titles read-only, zooming, the button shortcuts and
		// the component switches.
		Map<String, Object> keys = new HashMap<String, Object>();
		// A null default makes savePreferencesMap remove the stored key instead of writing a
		// value, so a reset of this group clears it; on import, a value for this key found in the
		// file replaces the null and is written.
		keys.put(this.context.getString(R.string.pref_key_apply_colors), null);		//	just stub value just for reset purposes
		keys.put(this.context.getString(R.string.pref_key_fullscreen_mode), this.context.getResources().getBoolean(R.bool.pref_value_fullscreen_mode));
    	keys.put(this.context.getString(R.string.pref_key_navigator_format), this.context.getString(R.string.pref_value_navigator_format));    	
		
		//	navigator bar idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_bar_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_selection_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_line_bottom_color), this.context.getResources().getColor(R.color.pref_value_navigator_bar_line_bottom_color));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_gradient_color), this.context.getResources().getColor(R.color.pref_value_navigator_bar_gradient_color));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_gradient_intensity), this.context.getResources().getInteger(R.integer.pref_value_navigator_bar_gradient_intensity));
        
        //	body text idioms
        //	general body items
        keys.put(this.context.getString(R.string.pref_key_body_textcolor), this.context.getResources().getColor(R.color.pref_value_body_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_body_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_body_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_body_selection_backgroundcolor));
        
        //	composition items
        keys.put(this.context.getString(R.string.pref_key_body_notes_textcolor), this.context.getResources().getColor(R.color.pref_value_body_notes_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_notes_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_notes_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textcolor), this.context.getResources().getColor(R.color.pref_value_body_tags_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_tags_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_tags_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textcolor), this.context.getResources().getColor(R.color.pref_value_body_refs_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_refs_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_refs_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_titles_textcolor), this.context.getResources().getColor(R.color.pref_value_body_titles_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_titles_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_titles_selection_textcolor));
        
        //	parallel text items
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textcolor), this.context.getResources().getColor(R.color.pref_value_body_parallel_text_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_parallel_text_selection_textcolor));
		
		//	navigator idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_selection_backgroundcolor));
        
        //	composition preferences        
        keys.put(this.context.getString(R.string.pref_key_show_notes), this.context.getResources().getBoolean(R.bool.pref_value_show_notes));
        keys.put(this.context.getString(R.string.pref_key_body_notes_folding), this.context.getResources().getBoolean(R.bool.pref_value_body_notes_folding));
        keys.put(this.context.getString(R.string.pref_key_body_notes_color_composition), this.context.getResources().getBoolean(R.bool.pref_value_body_notes_color_composition));
        keys.put(this.context.getString(R.string.pref_key_show_tags_text), this.context.getResources().getBoolean(R.bool.pref_value_show_tags_text));
        keys.put(this.context.getString(R.string.pref_key_body_tags_color_composition), this.context.getResources().getBoolean(R.bool.pref_value_body_tags_color_composition));
        keys.put(this.context.getString(R.string.pref_key_show_refs_text), this.context.getResources().getBoolean(R.bool.pref_value_show_refs_text));
        // The refs shown limit is an Integer default and is one of the keys forced to Integer on
        // import, so an imported "5" is saved as 5 with putInt.
        keys.put(this.context.getString(R.string.pref_key_body_refs_max_shown), this.context.getResources().getInteger(R.integer.pref_value_body_refs_max_shown));        
		
		//	text range idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_bar_textsize), this.context.getResources().getInteger(R.integer.pref_value_navigator_bar_textsize));
		keys.put(this.context.getString(R.string.pref_key_navigator_bar_textstyle), this.context.getString(R.string.pref_value_navigator_bar_textstyle));
        keys.put(this.context.getString(R.string.pref_key_navigator_textsize), this.context.getResources().getInteger(R.integer.pref_value_navigator_textsize));
        keys.put(this.context.getString(R.string.pref_key_navigator_textstyle), this.context.getString(R.string.pref_value_navigator_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_textsize), this.context.getResources().getInteger(R.integer.pref_value_body_textsize));
        keys.put(this.context.getString(R.string.pref_key_body_textstyle), this.context.getString(R.string.pref_value_body_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_notes_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_notes_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_notes_textstyle), this.context.getString(R.string.pref_value_body_notes_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_tags_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textstyle), this.context.getString(R.string.pref_value_body_tags_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_refs_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_refs_expanded_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_refs_expanded_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textstyle), this.context.getString(R.string.pref_value_body_refs_textstyle));        
        keys.put(this.context.getString(R.string.pref_key_body_titles_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_titles_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_titles_textstyle), this.context.getString(R.string.pref_value_body_titles_textstyle));     
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_parallel_text_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textstyle), this.context.getString(R.string.pref_value_body_parallel_text_textstyle));
        
        keys.put(this.context.getString(R.string.pref_key_show_titles), this.context.getResources().getBoolean(R.bool.pref_value_show_titles));
        keys.put(this.context.getString(R.string.pref_key_titles_text_alignment), this.context.getString(R.string.pref_value_titles_text_alignment));
        
        //	tabs style idioms
        keys.put(this.context.getString(R.string.pref_key_tabs_textsize), this.context.getResources().getInteger(R.integer.pref_value_tabs_textsize));
        // Tab bar width is a Float parsed from a string resource and is in the Float migration
        // set, so an imported Integer 120 is saved as 120.0f.
        keys.put(this.context.getString(R.string.pref_key_tabs_bar_width), Float.parseFloat(this.context.getString(R.string.pref_value_tabs_bar_width)));
        
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_column_width_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_parallel_text_column_width_ratio)));
    	keys.put(this.context.getString(R.string.pref_key_body_show_scroll_button), this.context.getResources().getBoolean(R.bool.pref_value_body_show_scroll_button));
        
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_compact), this.context.getResources().getBoolean(R.bool.pref_value_navigator_bar_compact));    	
    	        
    	
        return keys;
    	
    }
    
    /**
     * Informative method returning collection of preferences keys for themes.
     * @return collection of preferences keys for themes.
     */
	private Map<String, Object> getThemePreferenceKeys() {
    	
	   	// The color group plus the apply-colors stub. On reset, the stub's null value makes
	   	// savePreferencesMap remove the stored apply-colors key while every color is rewritten to
	   	// its resource default.
	   	Map<String, Object> keys = new HashMap<String, Object>();
		keys.put(this.context.getString(R.string.pref_key_apply_colors), null);		//	just stub value just for reset purposes
		
		//	navigator bar idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_bar_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_selection_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_line_bottom_color), this.context.getResources().getColor(R.color.pref_value_navigator_bar_line_bottom_color));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_gradient_color), this.context.getResources().getColor(R.color.pref_value_navigator_bar_gradient_color));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_gradient_intensity), this.context.getResources().getInteger(R.integer.pref_value_navigator_bar_gradient_intensity));
        
        //	body text idioms
        //	general body items
        keys.put(this.context.getString(R.string.pref_key_body_textcolor), this.context.getResources().getColor(R.color.pref_value_body_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_body_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_body_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_body_selection_backgroundcolor));
        
        //	composition items
        keys.put(this.context.getString(R.string.pref_key_body_notes_textcolor), this.context.getResources().getColor(R.color.pref_value_body_notes_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_notes_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_notes_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textcolor), this.context.getResources().getColor(R.color.pref_value_body_tags_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_tags_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_tags_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textcolor), this.context.getResources().getColor(R.color.pref_value_body_refs_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_refs_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_refs_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_titles_textcolor), this.context.getResources().getColor(R.color.pref_value_body_titles_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_titles_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_titles_selection_textcolor));
        
        //	parallel text items
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textcolor), this.context.getResources().getColor(R.color.pref_value_body_parallel_text_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_parallel_text_selection_textcolor));
		
		//	navigator idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_selection_backgroundcolor));
        
        return keys;
    	
    }
	
	/**
	 * MAIN section of this class: Returns collection of all possible MyBible preferences keys and values. 
	 * @return collection of all possible MyBible preferences keys and values.
	 */
	private Map<String, Object> getAllPreferenceKeys() {
		
	   	// Union of every category: it contains each key the other builders list. The screen
	   	// rotation and sleep modes, refs expandability, titles read-only, zooming, button
	   	// shortcuts and component switches appear elsewhere only in the behavioral group. Export
	   	// with ALL therefore writes each of these keys, filling any that were never stored with
	   	// these defaults.
	   	Map<String, Object> keys = new HashMap<String, Object>();
		keys.put(this.context.getString(R.string.pref_key_apply_colors), null);		//	just stub value just for reset purposes
		keys.put(this.context.getString(R.string.pref_key_fullscreen_mode), this.context.getResources().getBoolean(R.bool.pref_value_fullscreen_mode));
    	keys.put(this.context.getString(R.string.pref_key_navigator_format), this.context.getString(R.string.pref_value_navigator_format));    	
    	// Rotation and sleep modes are String defaults, so they are saved with putString and are
    	// never touched by the numeric migration.
    	keys.put(this.context.getString(R.string.pref_key_screen_rotation_mode), this.context.getString(R.string.pref_value_screen_rotation_mode));
    	keys.put(this.context.getString(R.string.pref_key_screen_sleep_mode), this.context.getString(R.string.pref_value_screen_sleep_mode));
		
		//	navigator bar idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_bar_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_bar_selection_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_line_bottom_color), this.context.getResources().getColor(R.color.pref_value_navigator_bar_line_bottom_color));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_gradient_color), this.context.getResources().getColor(R.color.pref_value_navigator_bar_gradient_color));
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_gradient_intensity), this.context.getResources().getInteger(R.integer.pref_value_navigator_bar_gradient_intensity));
        
        //	body text idioms
        //	general body items
        keys.put(this.context.getString(R.string.pref_key_body_textcolor), this.context.getResources().getColor(R.color.pref_value_body_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_body_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_body_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_body_selection_backgroundcolor));
        
        //	composition items
        keys.put(this.context.getString(R.string.pref_key_body_notes_textcolor), this.context.getResources().getColor(R.color.pref_value_body_notes_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_notes_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_notes_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textcolor), this.context.getResources().getColor(R.color.pref_value_body_tags_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_tags_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_tags_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textcolor), this.context.getResources().getColor(R.color.pref_value_body_refs_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_refs_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_refs_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_titles_textcolor), this.context.getResources().getColor(R.color.pref_value_body_titles_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_titles_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_titles_selection_textcolor));
        
        //	parallel text items
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textcolor), this.context.getResources().getColor(R.color.pref_value_body_parallel_text_textcolor));
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_body_parallel_text_selection_textcolor));
		
		//	navigator idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_selection_textcolor), this.context.getResources().getColor(R.color.pref_value_navigator_selection_textcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_backgroundcolor));
        keys.put(this.context.getString(R.string.pref_key_navigator_selection_backgroundcolor), this.context.getResources().getColor(R.color.pref_value_navigator_selection_backgroundcolor));
        
        //	composition preferences        
        keys.put(this.context.getString(R.string.pref_key_show_notes), this.context.getResources().getBoolean(R.bool.pref_value_show_notes));
        keys.put(this.context.getString(R.string.pref_key_body_notes_folding), this.context.getResources().getBoolean(R.bool.pref_value_body_notes_folding));
        keys.put(this.context.getString(R.string.pref_key_body_notes_color_composition), this.context.getResources().getBoolean(R.bool.pref_value_body_notes_color_composition));
        keys.put(this.context.getString(R.string.pref_key_show_tags_text), this.context.getResources().getBoolean(R.bool.pref_value_show_tags_text));
        keys.put(this.context.getString(R.string.pref_key_body_tags_color_composition), this.context.getResources().getBoolean(R.bool.pref_value_body_tags_color_composition));
        keys.put(this.context.getString(R.string.pref_key_show_refs_text), this.context.getResources().getBoolean(R.bool.pref_value_show_refs_text));
        keys.put(this.context.getString(R.string.pref_key_body_refs_max_shown), this.context.getResources().getInteger(R.integer.pref_value_body_refs_max_shown));
        // Refs expandability is listed in the full and behavioral groups but not in the appearance
        // group, unlike the composition flags just above it.
        keys.put(this.context.getString(R.string.pref_key_body_refs_expandable), this.context.getResources().getBoolean(R.bool.pref_value_body_refs_expandable));       
		
		//	text range idioms
		keys.put(this.context.getString(R.string.pref_key_navigator_bar_textsize), this.context.getResources().getInteger(R.integer.pref_value_navigator_bar_textsize));
		keys.put(this.context.getString(R.string.pref_key_navigator_bar_textstyle), this.context.getString(R.string.pref_value_navigator_bar_textstyle));
        keys.put(this.context.getString(R.string.pref_key_navigator_textsize), this.context.getResources().getInteger(R.integer.pref_value_navigator_textsize));
        keys.put(this.context.getString(R.string.pref_key_navigator_textstyle), this.context.getString(R.string.pref_value_navigator_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_textsize), this.context.getResources().getInteger(R.integer.pref_value_body_textsize));
        keys.put(this.context.getString(R.string.pref_key_body_textstyle), this.context.getString(R.string.pref_value_body_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_notes_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_notes_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_notes_textstyle), this.context.getString(R.string.pref_value_body_notes_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_tags_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_tags_textstyle), this.context.getString(R.string.pref_value_body_tags_textstyle));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_refs_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_refs_expanded_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_refs_expanded_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_refs_textstyle), this.context.getString(R.string.pref_value_body_refs_textstyle));        
        keys.put(this.context.getString(R.string.pref_key_body_titles_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_titles_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_titles_textstyle), this.context.getString(R.string.pref_value_body_titles_textstyle));     
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textsize_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_parallel_text_textsize_ratio)));
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_textstyle), this.context.getString(R.string.pref_value_body_parallel_text_textstyle));
        
        keys.put(this.context.getString(R.string.pref_key_show_titles), this.context.getResources().getBoolean(R.bool.pref_value_show_titles));
        keys.put(this.context.getString(R.string.pref_key_titles_text_alignment), this.context.getString(R.string.pref_value_titles_text_alignment));
        keys.put(this.context.getString(R.string.pref_key_titles_read_only), this.context.getResources().getBoolean(R.bool.pref_value_titles_read_only));
        
        //	tabs style idioms
        keys.put(this.context.getString(R.string.pref_key_tabs_textsize), this.context.getResources().getInteger(R.integer.pref_value_tabs_textsize));
        keys.put(this.context.getString(R.string.pref_key_tabs_bar_width), Float.parseFloat(this.context.getString(R.string.pref_value_tabs_bar_width)));
        
        keys.put(this.context.getString(R.string.pref_key_body_parallel_text_column_width_ratio), Float.parseFloat(this.context.getString(R.string.pref_value_body_parallel_text_column_width_ratio)));
    	keys.put(this.context.getString(R.string.pref_key_body_show_scroll_button), this.context.getResources().getBoolean(R.bool.pref_value_body_show_scroll_button));
    	keys.put(this.context.getString(R.string.pref_key_zooming_bible), this.context.getResources().getBoolean(R.bool.pref_value_zooming_bible));
        
        keys.put(this.context.getString(R.string.pref_key_navigator_bar_compact), this.context.getResources().getBoolean(R.bool.pref_value_navigator_bar_compact));
        
        // Shortcut defaults are read through getResources().getString, which yields the same
        // string as Context.getString; both end up as String values.
        keys.put(this.context.getString(R.string.pref_key_chapter_button_shortcut), this.context.getResources().getString(R.string.pref_value_chapter_button_shortcut));
        keys.put(this.context.getString(R.string.pref_key_title_button_shortcut), this.context.getResources().getString(R.string.pref_value_title_button_shortcut));
        
        // Component switches are Boolean defaults; outside this map they appear only in the
        // behavioral group.
        keys.put(this.context.getString(R.string.pref_key_component_titles_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled));
        keys.put(this.context.getString(R.string.pref_key_component_notes_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_notes_is_enabled));
        keys.put(this.context.getString(R.string.pref_key_component_bookmarks_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_bookmarks_is_enabled));
        keys.put(this.context.getString(R.string.pref_key_component_tags_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled));
        keys.put(this.context.getString(R.string.pref_key_component_cross_reference_system_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_cross_reference_system_is_enabled));
        
        return keys;
    	
    }
	
    /**
	 * Informative method returning collection of behavioral preferences keys.
	 * @return collection of behavioral preferences keys.
	 */
	private Map<String, Object> getBehavioralPreferenceKeys() {
    	
	   	// Every value in this group is a Boolean or a String, so none of these keys takes part in
	   	// the Integer or Float migration. Fullscreen mode and the scroll button also belong to the
	   	// appearance group, so resetting either group rewrites them.
	   	Map<String, Object> keys = new HashMap<String, Object>();
    	keys.put(this.context.getString(R.string.pref_key_fullscreen_mode), this.context.getResources().getBoolean(R.bool.pref_value_fullscreen_mode));
    	keys.put(this.context.getString(R.string.pref_key_screen_rotation_mode), this.context.getString(R.string.pref_value_screen_rotation_mode));
    	keys.put(this.context.getString(R.string.pref_key_screen_sleep_mode), this.context.getString(R.string.pref_value_screen_sleep_mode));    	

	   	
    	keys.put(this.context.getString(R.string.pref_key_titles_read_only), this.context.getResources().getBoolean(R.bool.pref_value_titles_read_only));
    	keys.put(this.context.getString(R.string.pref_key_body_refs_expandable), this.context.getResources().getBoolean(R.bool.pref_value_body_refs_expandable));

    	keys.put(this.context.getString(R.string.pref_key_body_show_scroll_button), this.context.getResources().getBoolean(R.bool.pref_value_body_show_scroll_button));
    	keys.put(this.context.getString(R.string.pref_key_zooming_bible), this.context.getResources().getBoolean(R.bool.pref_value_zooming_bible));
    	
    	keys.put(this.context.getString(R.string.pref_key_chapter_button_shortcut), this.context.getResources().getString(R.string.pref_value_chapter_button_shortcut));
        keys.put(this.context.getString(R.string.pref_key_title_button_shortcut), this.context.getResources().getString(R.string.pref_value_title_button_shortcut));
        
        keys.put(this.context.getString(R.string.pref_key_component_titles_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled));
        keys.put(this.context.getString(R.string.pref_key_component_notes_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_notes_is_enabled));
        keys.put(this.context.getString(R.string.pref_key_component_bookmarks_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_bookmarks_is_enabled));
        keys.put(this.context.getString(R.string.pref_key_component_tags_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled));
        keys.put(this.context.getString(R.string.pref_key_component_cross_reference_system_is_enabled), this.context.getResources().getBoolean(R.bool.pref_value_component_cross_reference_system_is_enabled));
        
		return keys;    	
    }    
    
    /**
     * Loads application preferences from supplied File. The loaded preferences are {@link android.content.SharedPreferences.Editor#apply asynchronously applied}. 
     * @param preferences		preferences to be loaded to
     * @param importPathname	pathname of the import File
     * @param type				type of preferences to be imported
     * @param exceptKeys		preferences keys which shall be kept out of preference change - it means will keep default values instead of loaded ones
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    public void importPreferences(SharedPreferences preferences, String importPathname, int type, String...exceptKeys) throws IOException, ClassNotFoundException {
    	// Wraps the pathname in a File and delegates; nothing is checked here, so a missing file
    	// surfaces as FileNotFoundException when the File overload opens it.
    	this.importPreferences(preferences, new File(importPathname), type, exceptKeys);
    }
    
    /**
     * Loads application preferences from supplied File. The loaded preferences are {@link android.content.SharedPreferences.Editor#apply asynchronously applied}. 
     * @param preferences		preferences to be loaded to
     * @param importFile		the File with preferences content
     * @param type				type of preferences to be imported
     * @param exceptKeys		preferences keys which shall be kept out of preference change - it means will keep default values instead of loaded ones
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    public void importPreferences(SharedPreferences preferences, File importFile, int type, String...exceptKeys) throws IOException, ClassNotFoundException {
    	// Opens the file and hands the stream to the InputStream overload, which closes the
    	// ObjectInputStream it obtains for that stream.
    	this.importPreferences(preferences, new FileInputStream(importFile), type, exceptKeys);
    }
    
    /**
     * Loads application preferences from supplied InputStream. The loaded preferences are {@link android.content.SharedPreferences.Editor#apply asynchronously applied}. 
     * @param preferences		preferences to be loaded to
     * @param importStream		the InputStream to read from
     * @param type				type of preferences to be imported
     * @param exceptKeys		preferences keys which shall be kept out of preference change - it means will keep default values instead of loaded ones
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    public void importPreferences(SharedPreferences preferences, InputStream importStream, int type, String...exceptKeys) throws IOException, ClassNotFoundException {
    	
    	// Declared outside the try so the finally block can close it; it stays null if
    	// openImportStream fails, and then nothing is closed here.
    	ObjectInputStream in = null;
    	try {
			//	reading incoming preferences stream
			in = ImportExportAsyncTask.openImportStream(importStream);
			// The stream has to hold a single serialized Map<String, Object> of the kind
			// exportPreferences writes. Another object type fails the cast with
			// ClassCastException, and a class unknown to this process raises
			// ClassNotFoundException.
			@SuppressWarnings("unchecked")
			Map<String, Object> importedPreferencesMap = (Map<String, Object>) in.readObject();
			// Coerces the numeric keys before merging. A text size read as the String "18" is
			// saved as Integer 18 via putInt. A value that cannot be parsed is dropped from the
			// imported map, so the resource default for that key stands.
			this.migratePreferencesToIntAndFloat(importedPreferencesMap);
			// The defaults of the requested category decide which keys get written. Imported keys
			// outside the category are ignored, and category keys missing from the file are reset
			// to their defaults rather than left as stored.
			Map<String, Object> preferencesMap = this.getPreferenceKeys(type);
			// Except keys are taken out of the map entirely, so savePreferencesMap never touches
			// them and they keep whatever value is currently stored. A null varargs array, as from
			// passing (String[]) null, is skipped.
			if (exceptKeys != null) {
				for (String exceptKey : exceptKeys) {
					preferencesMap.remove(exceptKey);
				}
			}
			// save imported values to appropriate existing preferences keys
			for (Entry<String, Object> entry : importedPreferencesMap.entrySet()) {
				// Membership is decided by containsKey rather than by a null check, because the
				// apply-colors key carries a null default yet still has to accept an imported
				// value.
				if (preferencesMap.containsKey(entry.getKey())) {
					preferencesMap.put(entry.getKey(), entry.getValue());
				}
			}
			// All merged values go through one editor and are applied asynchronously, so the
			// method can return before they reach disk, though later reads from the same
			// SharedPreferences object already see them.
			savePreferencesMap(preferences, preferencesMap);
		}
		finally {
			// A failure while closing is only logged, so it cannot replace an exception already
			// thrown from the try block or turn a finished import into a failure.
			if (in != null) {
				try {
		    		in.close();
		    	} catch (IOException ioe) {
		    		Log.e("IOException", ioe.getMessage(), ioe);
		    	}
			}
		}    	
    	
    }    
    
    /**
     * Writes actual application preferences to supplied File.
     * @param preferences		preferences to be loaded from
     * @param exportPathname	pathname of the export File
     * @param type				type of preferences to be exported
     * @throws IOException
     */
    public void exportPreferences(SharedPreferences preferences, String exportPathname, int type) throws IOException {
    	// Delegates to the File overload, which replaces any existing file at this path and
    	// creates missing parent directories.
    	this.exportPreferences(preferences, new File(exportPathname), type);
    }
    
    /**
     * Writes actual application preferences to supplied File.
     * @param preferences		preferences to be loaded from
     * @param exportFile		the File with preferences content
     * @param type				type of preferences to be exported
     * @throws IOException
     */
    public void exportPreferences(SharedPreferences preferences, File exportFile, int type) throws IOException {
    	//	ensure old preferences file is deleted
		if (exportFile.exists() && !exportFile.delete()) {
			// An existing file that cannot be deleted aborts the export before any stream is
			// opened, so the old content is left as it was.
			throw new IOException("File '" + exportFile.getAbsolutePath() + "' cannot be delete!");
		}
		else{
			// The parent directories are created only on the branch where no delete failed. mkdirs
			// reports failure through its return value, which is ignored, so a directory that
			// cannot be made shows up as FileNotFoundException when the stream is opened.
			exportFile.getParentFile().mkdirs();
		}
		try {
			// The stream opened here is closed by the OutputStream overload's finally block,
			// through the ObjectOutputStream wrapped around it.
			this.exportPreferences(preferences, new FileOutputStream(exportFile), type);
		}
		catch (Throwable e) {
			// Any failure, checked or unchecked, deletes the partly written file so that no broken
			// export is left at the path, then rethrows the same exception unchanged.
			exportFile.delete();
			throw e;
		}    	    	
    }

	/**
     * Writes actual application preferences to supplied OutputStream.
     * @param preferences		preferences to be loaded from
     * @param exportStream		the OutputStream to write to
     * @param type				type of preferences to be exported
     * @throws IOException
     */
    public void exportPreferences(SharedPreferences preferences, OutputStream exportStream, int type) throws IOException {
    	// Declared outside the try so the finally block can flush and close it.
    	ObjectOutputStream out = null;
		try {
			// Creating the ObjectOutputStream already writes the serialization header before the
			// category is checked. An unknown type therefore throws after the header is out, and
			// the File overload then deletes the file.
			out = new ObjectOutputStream(exportStream);
			//	first fill the Map with keys for supplied type - this takes care about only certain preferences to be saved
			Map<String, Object> prefsMap = this.getPreferenceKeys(type);
			//	then fill the gaps with 'currently stored' preferences values
			Map<String, ?> spm = preferences.getAll();
			// Only keys declared for the category are overwritten with stored values; declared
			// keys that were never stored keep their resource default. The exported map thus
			// always carries the category's full key set, with the apply-colors entry left null
			// unless a value for it is stored.
			for (Entry<String, ?> entry : spm.entrySet()) {
				String key = entry.getKey();
				//	stored keys not declared for the supplied type are ignored
				if (prefsMap.containsKey(key)) {
					// The stored value is copied with whatever type SharedPreferences returned, so
					// a text size stored as a String is exported as a String and converted only
					// when it is imported.
					prefsMap.put(key, entry.getValue());
				}
			}
			//	write it to the output stream 
	        out.writeObject(prefsMap);
	    }
		finally {
	    	// Flushing before the close pushes the buffered serialized bytes to the underlying
	    	// stream, and the close then closes that stream as well.
	    	if (out != null) {
		    	out.flush();
		    	out.close();
	    	}
		}
    	
    }    

    /**
     * Resets application preferences to default values.
     * @param preferences	preferences to be reset
     * @param type			type of preferences to be reset
     */
    public void resetPreferences(SharedPreferences preferences, int type) {
        
        // A reset is a save of the category's defaults. Each listed key gets its resource value,
        // null-valued keys such as the apply-colors stub are removed, and keys outside the
        // category are left untouched.
        Map<String, Object> keys = this.getPreferenceKeys(type);
        savePreferencesMap(preferences, keys);
                
    }
    
    /**
     * Saves supplied map of preferences to the SharedPreferences in {@link android.content.SharedPreferences.Editor#apply asynchronous} way.
     * Keys with null values are removed.
     * @param preferences		preferences to store values to
     * @param prefsToSaved		map of preferences to be saved
     */
    private void savePreferencesMap(SharedPreferences preferences, Map<String, Object> prefsToSaved) {
        
        // One editor collects every change so that all of them are applied together by the single
        // apply call at the end.
        Editor prefsEditor = preferences.edit();        
        for (Entry<String, Object> entry : prefsToSaved.entrySet()) {
        	Object value = entry.getValue();
        	String key = entry.getKey();
        	// A null value means deleting the key; this is how the apply-colors stub clears its
        	// stored entry on reset and import.
        	if (value == null) {
        		prefsEditor.remove(key);
        	}
        	else {
        		//	determine the type of value
        		if (value instanceof Boolean) {
        			// Values are matched by runtime class. A type not covered by these branches,
        			// such as a Double or a Set, falls through every test and is skipped without
        			// error, so its key keeps its stored value.
        			prefsEditor.putBoolean(key, (Boolean)value);
        		}
        		else if (value instanceof Float) {
        			// Boolean, Float, Integer, Long and String are unrelated classes, so the order
        			// of these tests does not change which put method is chosen.
        			prefsEditor.putFloat(key, (Float)value);
        		}
        		else if (value instanceof Integer) {
        			prefsEditor.putInt(key, (Integer)value);
        		}
        		else if (value instanceof Long) {
        			prefsEditor.putLong(key, (Long)value);
        		}
        		else if (value instanceof String) {
        			prefsEditor.putString(key, (String)value);
        		}
        		
        	}
		}
		// apply updates the in-memory preferences at once and writes to disk in the background,
		// and it reports no write failure to the caller.
		prefsEditor.apply();
    }
    
    /**
     * Brings Integer and Floating point values for SharedPreferences within this application to the appropriate type.
     * Values which cannot be converted are removed.
     * @param preferences       SharedPreferences to be worked with
     */
    public void migratePreferencesToIntAndFloat(SharedPreferences preferences) {
        	
    	// getKeysForMigrationToInt builds a fresh set on each call, so adding the Float keys to it
    	// does not change later calls. The combined set lists every key whose stored type gets
    	// normalized.
    	Set<String> keysToMigrate = this.getKeysForMigrationToInt();
		// here we use Float
		keysToMigrate.addAll(this.getKeysForMigrationToFloat());
		
		Map<String, Object> migratedPreferences = new HashMap<String, Object>();
		// Only the candidate keys are copied out of the stored preferences, so the save below
		// touches no other key.
		Map<String, ?> prefs = preferences.getAll();		
		//	gather which keys contain value, and which dont!
		for (Entry<String, ?> pref : prefs.entrySet()) {
			if (keysToMigrate.contains(pref.getKey())) {
				migratedPreferences.put(pref.getKey(), pref.getValue());
			}
		}
		
		//	do the type migration ...
		migratePreferencesToIntAndFloat(migratedPreferences);
		
		//	... and place all migrated (and also not!) values back to corresponding preferences entries
		for (String key : keysToMigrate) {
			// After migration, a candidate key is missing either because it was never stored or
			// because its value failed to parse. Mapping it to null makes savePreferencesMap
			// remove it, so a stored text size of "abc" is deleted, while values that already had
			// the right type are written back unchanged.
			if (!migratedPreferences.containsKey(key)) {
				migratedPreferences.put(key, null);
			}
		}
			
		//	save 'migrated' preferences to the data store
		savePreferencesMap(preferences, migratedPreferences);
        	    		        	
    }
    
    /**
     * Ensures migration of SharedPreferences with provided keys to the consistent types (Float or Integer).
     * @param preferencesMap	map with values and keys of SharedPreferences to be migrated
     */
    private void migratePreferencesToIntAndFloat(Map<String, Object> preferencesMap) {
    	
    	/*
    	 * 	MIGRATION TO INTEGER
    	 */
    	Set<String> keys = this.getKeysForMigrationToInt();
		// Each Integer key holding a non-Integer value is parsed from its toString form. The
		// String "18" becomes 18 and the Long 18 becomes 18, but the Float 18.0 gives "18.0",
		// which parseInt rejects, so that key is removed.
		for (String key : keys) {
			Object value = preferencesMap.get(key);
			// Absent or null values are skipped, so this pass never adds a key that the map did
			// not already hold with a value.
			if (value != null) {
				if (!(value instanceof Integer)) {
					//	parse the value from its string form
					try {
						Integer intValue = Integer.parseInt(value.toString());
						preferencesMap.put(key, intValue);
					} catch (Exception e) {
						preferencesMap.remove(key);
					}
				}						
			}		        		
		}
		
    	/*
    	 * 	MIGRATION TO FLOAT
    	 */
		keys = this.getKeysForMigrationToFloat();
		// Float keys follow the same rule with Float.parseFloat: the Integer 2 becomes 2.0f and
		// "1.25" becomes 1.25f, while an unparsable string removes the key.
		for (String key : keys) {
			Object value = preferencesMap.get(key);
			if (value != null) {
				if (!(value instanceof Float)) {
					//	parse the value from its string form
					try {
						Float floatValue = Float.parseFloat(value.toString());
						preferencesMap.put(key, floatValue);
					} catch (Exception e) {
						preferencesMap.remove(key);
					}
				}						
			}		        		
		}    	
    }
    
    /**
     * Returns keys for all SharedPreferences which should be migrated to Integer preferences datatype.
     * @return keys for all SharedPreferences which should be migrated to Integer preferences datatype
     */
    private Set<String> getKeysForMigrationToInt() {
    	
    	// Keys whose values have to be Integer: the refs shown limit and the four absolute text
    	// sizes for navigator bar, navigator, body and tabs. Each call returns a new mutable set,
    	// which the SharedPreferences overload relies on when it adds the Float keys.
    	Set<String> set = new HashSet<String>();
    	//  note: these are KEYS which should migrate to Integer
		set.add(this.context.getString(R.string.pref_key_body_refs_max_shown));
		set.add(this.context.getString(R.string.pref_key_navigator_bar_textsize));
		set.add(this.context.getString(R.string.pref_key_navigator_textsize));
		set.add(this.context.getString(R.string.pref_key_body_textsize));
		set.add(this.context.getString(R.string.pref_key_tabs_textsize));
		return set;
    	
    }
    
    /**
     * Returns keys for all SharedPreferences which should be migrated to Float preferences datatype.
     * @return keys for all SharedPreferences which should be migrated to Float preferences datatype
     */
    private Set<String> getKeysForMigrationToFloat()  {
    	
    	// Keys whose values have to be Float: the tags, refs and titles size ratios and the tab
    	// bar width. The notes, expanded-refs and parallel-text ratios are not listed, so
    	// migration leaves their types as found.
    	Set<String> set = new HashSet<String>();
		set.add(this.context.getString(R.string.pref_key_body_tags_textsize_ratio));
		set.add(this.context.getString(R.string.pref_key_body_refs_textsize_ratio));
		set.add(this.context.getString(R.string.pref_key_body_titles_textsize_ratio));
		set.add(this.context.getString(R.string.pref_key_tabs_bar_width));
    	
    	return set;
    }    
    
}
