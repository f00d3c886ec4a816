/*
 * Screen where the user picks a color and gets it back as the activity result, with the starting
 * color shown next to the current choice. The caller passes the starting color and whether alpha
 * is editable as intent extras. The confirm button puts the picker's color into the result and
 * finishes. A bar menu copies, pastes or resets the color, and every change that is not a picker
 * touch calls updateColor so the preview swatch and title stay in step.
 */
package sk.sysara.matej.bible.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseActivity;
import sk.sysara.matej.bible.base.drawable.SquaresDrawable;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.base.widget.ColorPickerView;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;

public class ColorCreateActivity extends BaseActivity {

    /**
     * Used both for the incoming starting color and for the chosen color in the returned result.
     */
    public static final String KEY_COLOR_VALUE = "color_value";
    public static final String KEY_ENABLED_ALPHA = "enabled_alpha";
    /**
     * Ids that onBarMenuItemSelected matches against; the second addItem argument below is a
     * separate number.
     */
    private static final int COPY_COLOR_ID = 1;
    private static final int PASTE_COLOR_ID = 2;
    private static final int RESET_COLOR_ID = 3;

    private View viewColorDefault;
    private View viewColorNew;
    private ColorPickerView colorPicker;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.color_create_layout );

        // Checkerboard of 14dp white and gray squares behind the swatches, so transparency in a
        // color is visible.
        findViewById( R.id.linearLayoutColor ).setBackground(
                new SquaresDrawable(
                        (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                14.0F,
                                getResources().getDisplayMetrics() ),
                        (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                14.0F,
                                getResources().getDisplayMetrics() ),
                        Color.WHITE,
                        Color.GRAY )
        );

        // views in layout
        viewColorDefault = findViewById( R.id.viewColorOld );
        viewColorNew = findViewById( R.id.viewColorNew );

        // attaching listener to ColorPicker
        colorPicker = (ColorPickerView) findViewById( R.id.color_picker );
        // Only touch changes refresh the preview here; the setColor calls in this class follow up
        // with updateColor themselves.
        colorPicker.setOnChangeColorListener( new ColorPickerView.OnChangeColorListener() {
            @Override
            public void onChangeColor( ColorPickerView picker, int color, boolean fromTouch ) {
                if ( fromTouch ) {
                    updateColor();
                }
            }
        } );
        findViewById( R.id.confirm_color ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent data = new Intent();
                // Returns whatever the picker holds, so confirming without changes gives back the
                // starting color.
                data.putExtra( KEY_COLOR_VALUE, colorPicker.getColor() );
                setActivityResult( Activity.RESULT_OK, data );
                finish();
            }
        } );

        // set initial data
        Intent intent = getIntent();
        if ( intent != null ) {
            // doesn't overwrite our data, when screen is rotating
            if ( savedInstanceState == null ) {
                colorPicker.setDefaultColor( intent.getIntExtra( KEY_COLOR_VALUE, Color.BLACK ) );
                colorPicker.setColor( colorPicker.getDefaultColor() );
                colorPicker.setAlphaEnabled( getIntent().getBooleanExtra( KEY_ENABLED_ALPHA, false ) );
            }
            // Set on every creation because the old-color swatch is a plain view background; a
            // missing extra falls back to black, as the picker's default does.
            viewColorDefault.setBackgroundColor( intent.getIntExtra( KEY_COLOR_VALUE, Color.BLACK ) );
        } else {
            viewColorDefault.setBackgroundColor( Color.BLACK );
        }
        // Covers first creation; after rotation the restored color arrives later, in
        // onRestoreInstanceState, which calls this again.
        updateColor();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // The picker restores its color without a touch event, so the preview and title follow here.
        updateColor();
    }

    private void updateColor() {
        viewColorNew.setBackgroundColor( colorPicker.getColor() );
        // The prefix and ColorUtils formatting both follow the alpha flag, so the title shows
        // either four or three channels.
        setTitle( (colorPicker.isAlphaEnabled() ? "ARGB: " : "RGB: ")
                + ColorUtils.colorToString( colorPicker.getColor(), colorPicker.isAlphaEnabled() ) );
    }

    @Override
    public boolean onCreateBarMenu( BaseMenu baseMenu ) {
        super.onCreateBarMenu( baseMenu );

        baseMenu.addItem( COPY_COLOR_ID, 3, R.string.menu_copy ).setIcon( R.drawable.ic_action_copy );
        baseMenu.addItem( PASTE_COLOR_ID, 5, R.string.menu_paste ).setIcon( R.drawable.ic_action_paste );
        baseMenu.addItem( RESET_COLOR_ID, 9, R.string.menu_reset ).setIcon( R.drawable.ic_action_reset );

        return true;
    }

    @Override
    public boolean onPrepareBarMenu( BaseMenu baseMenu ) {
        super.onPrepareBarMenu( baseMenu );

        // Recomputed each time the menu is prepared, so paste is enabled only while
        // ActivityUtilities reports a copied color.
        baseMenu.findItem( PASTE_COLOR_ID ).setEnabled( ActivityUtilities.isCopiedColor( this ) );

        return true;
    }

    @Override
    public boolean onBarMenuItemSelected( BaseMenu.Item item ) {
        switch ( item.getId() ) {
            case COPY_COLOR_ID:
                ActivityUtilities.copyColor( this, colorPicker.getColor(), colorPicker.isAlphaEnabled() );
                return true;
            case PASTE_COLOR_ID:
                // Checked again at selection, so paste does nothing when no copied color is
                // available.
                if ( ActivityUtilities.isCopiedColor( this ) ) {
                    colorPicker.setColor( ActivityUtilities.getCopiedColor( this ) );
                    updateColor();
                }
                return true;
            case RESET_COLOR_ID:
                // Goes back to the caller's starting color (black if none was passed), not to a
                // previously pasted one.
                colorPicker.setColor( colorPicker.getDefaultColor() );
                updateColor();
                return true;

            default:
                // Ids not handled here go to BaseActivity.
                return super.onBarMenuItemSelected( item );
        }
    }
}
