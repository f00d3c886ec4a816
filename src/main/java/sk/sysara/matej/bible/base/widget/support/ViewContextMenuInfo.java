/*
 * Context menu info that carries only the view the menu was opened for.
 */
package sk.sysara.matej.bible.base.widget.support;

import android.view.ContextMenu;
import android.view.View;

public class ViewContextMenuInfo implements ContextMenu.ContextMenuInfo {

    public View targetView;

    public ViewContextMenuInfo(View targetView) {
        this.targetView = targetView;
    }
}
