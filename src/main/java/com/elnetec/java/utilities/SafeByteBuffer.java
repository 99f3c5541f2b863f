/*
 * Wraps a java.nio ByteBuffer so that every changing call returns the wrapper itself and calls can
 * be chained without leaving the wrapper type. Each method delegates straight to the held buffer.
 * Position, limit and contents therefore live only in that buffer, and they are shared with any
 * code that obtained it through getByteBuffer.
 */
package com.elnetec.java.utilities;

import java.nio.ByteBuffer;

/**
 * SafeByteBuffer class wrapping a ByteBuffer. Methods that change the buffer return this
 * wrapper instead of the underlying ByteBuffer.
 */

public class SafeByteBuffer  {
	private ByteBuffer bb;

	/**
	 * The given buffer is kept by reference, not copied, so outside changes to it show through
	 * this wrapper.
	 */
	public SafeByteBuffer(ByteBuffer wrappedBuffer) {
		bb = wrappedBuffer;
	}
	public ByteBuffer getByteBuffer() {
		return bb;
	}
	
	/*
	 * Basic/Static/Creation Methods
	 */
	
	static public SafeByteBuffer allocate(int capacity) {
		return new SafeByteBuffer(ByteBuffer.allocate(capacity));
	}
	static public SafeByteBuffer wrap(byte[] array) {
		// ByteBuffer.wrap shares the array, so writes through either the array or the wrapper are
		// seen by both.
		return new SafeByteBuffer(ByteBuffer.wrap(array));
	}

	/*
	 * Get/put methods
	 */
	public byte get(){
		return bb.get();
	}
	public SafeByteBuffer put(byte b){
		bb.put(b);
		return this;
	}

	/**
	 * Fills all of dst or throws BufferUnderflowException without reading, when fewer than
	 * dst.length bytes remain.
	 */
	public SafeByteBuffer get(byte[] dst){
		bb.get(dst);
		return this;
	}

	/*
	 * Basic/Misc Methods
	 */
	public final int position(){
		return bb.position();
	}
	public final SafeByteBuffer position(int newPosition){
		bb.position(newPosition);
		return this;
	}
	public final int limit(){
		return bb.limit();
	}
	public final SafeByteBuffer limit(int newLimit){
		bb.limit(newLimit);
		return this;
	}
	/**
	 * Sets the limit to the current position and the position to zero; call after a run of puts
	 * and before reading them back.
	 */
	public final SafeByteBuffer flip(){
		bb.flip();
		return this;
	}
	public final SafeByteBuffer rewind(){
		bb.rewind();
		return this;
	}
	public final boolean hasRemaining(){
		return bb.hasRemaining();
	}
}
