/*
 * Callback interface whose one method receives the changed object as an untyped Object.
 */
package sk.sysara.matej.bible.core.interfaces;

public interface OnChangeListener {
	
	void onChange(Object object);

}
