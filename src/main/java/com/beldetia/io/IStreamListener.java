/*
 * Joins the stream state-change and read callbacks into one listener type.
 */
package com.beldetia.io;

public interface IStreamListener extends IStreamStateChangedListener, IStreamReadListener {
}
