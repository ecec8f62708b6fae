/*
 * Implementations turn themselves into bytes and back; fromByteArray is expected to accept what
 * toByteArray produced, and the byte format is up to each one.
 */
package com.bralatro.mcc.api.tools;

/**
 * An object that writes itself to and reads itself from a plain byte array, so that it can be
 * kept in a private file (FileTools.saveStorableToPrivateFile / loadBytesFromPrivateFile).
 */
public interface BralatroStorable {

	byte[] toByteArray();

	void fromByteArray(byte[] data);
}
