/*
 * Maps a string argument to a value of type T for the caller.
 */
package app.theme;

public interface StringResolver<T> {
	T resolve(String param);
}
