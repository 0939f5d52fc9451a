/*
 * Generic factory whose make() builds a T and may throw the two instantiation exceptions.
 */
package dark.chen.com.imagestitcher.subscaleview.decoder;

public interface DecoderFactory<T> {

    T make() throws IllegalAccessException, InstantiationException;

}
