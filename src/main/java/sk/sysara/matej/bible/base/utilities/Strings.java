/*
 * Shared text constants; interface fields are implicitly public, static and final.
 */
package sk.sysara.matej.bible.base.utilities;

public interface Strings {
    /**
     * text constants
     */
    String EMPTY_STRING = "";
    String ICON_THEME  = "\uD83C\uDFA8";
    String NON_BREAKING_SPACE = "\u00A0";
    String BULLET = "\u2022";
}
