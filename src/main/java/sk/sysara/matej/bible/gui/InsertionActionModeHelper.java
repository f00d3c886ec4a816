/*
 * Hands a custom insertion action mode callback to a read-only note segment editor; the setter it
 * calls exists only from API 23.
 */
package sk.sysara.matej.bible.gui;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ActionMode;

@TargetApi(Build.VERSION_CODES.M)
public final class InsertionActionModeHelper
{
   public static void setCallback(NotesEditorActivity.ROEditText editText, ActionMode.Callback callback)
   {
      editText.setCustomInsertionActionModeCallback(callback);
   }
}
