/*
 * Holds two strings, set by the constructor and publicly changeable afterwards.
 */
package app.gallery.image;

/**
 * A pair of strings.
 **/
public class NamePair {
    public String first;
    public String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
