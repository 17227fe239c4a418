/*
 * Empty generic marker pairing a model type T with a view holder type H.
 */
package app.bind;

public interface Binder<T, H> {
}
