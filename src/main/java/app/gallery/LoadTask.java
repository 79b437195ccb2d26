/*
 * Abstract Runnable base with no members of its own; subclasses supply run.
 */
package app.gallery;

abstract class LoadTask implements Runnable {
}
