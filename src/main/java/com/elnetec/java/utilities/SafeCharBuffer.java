/*
 * Wraps one java.nio.CharBuffer and forwards every call to it, so that calls can be chained on the
 * wrapper. Methods that move position, limit or mark, or that write content, return this wrapper.
 * Methods that yield another buffer (slice, duplicate, read-only view, subsequence, bulk get)
 * return a new wrapper around it. All state lives in the wrapped buffer, so wrappers built over
 * the same CharBuffer share position and content.
 */
package com.elnetec.java.utilities;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.util.stream.IntStream;

/**
 * SafeCharBuffer class wrapping a CharBuffer. Methods that change the buffer return this
 * wrapper instead of the underlying CharBuffer.
 */

public class SafeCharBuffer  {
	/**
	 * Holds all the state; every public method delegates to this buffer.
	 */
	private CharBuffer cb;
	
	private SafeCharBuffer(){}

	public SafeCharBuffer(CharBuffer wrappedBuffer) {
		// Keeps the given buffer itself rather than a copy, so changes made through the wrapper
		// and through the original are visible to both.
		cb = wrappedBuffer;
	}
	public CharBuffer getCharBuffer() {
		return cb;
	}
	
	/*
	 * Basic/Static/Creation Methods
	 */
	
	static public SafeCharBuffer allocate(int capacity) {
		return new SafeCharBuffer(CharBuffer.allocate(capacity));
	}
	static public SafeCharBuffer wrap(char[] array, int offset, int length) {
		return new SafeCharBuffer(CharBuffer.wrap(array, offset, length));
	}
	static public SafeCharBuffer wrap(char[] array) {
		return new SafeCharBuffer(CharBuffer.wrap(array));
	}
	public int read(SafeCharBuffer target) throws IOException {
		// Moves chars from this buffer into the target's buffer, advancing both positions, and
		// returns the count moved, or -1 when this buffer has nothing remaining.
		return  cb.read(target.getCharBuffer());
	}
	static public SafeCharBuffer wrap(CharSequence csq, int start, int end) {
		// A buffer wrapped from a CharSequence is read-only, so any put or append on the result
		// throws ReadOnlyBufferException; start and end become its position and limit.
		return new SafeCharBuffer(CharBuffer.wrap(csq, start, end));
	}
	static public SafeCharBuffer wrap(CharSequence csq) {
		return new SafeCharBuffer(CharBuffer.wrap(csq));
	}
	public SafeCharBuffer slice(){
		return new SafeCharBuffer(cb.slice());
	}
	public SafeCharBuffer duplicate(){
		return new SafeCharBuffer(cb.duplicate());
	}
	public SafeCharBuffer asReadOnlyBuffer(){
		return new SafeCharBuffer(cb.asReadOnlyBuffer());
	}



	/*
	 * Get/put methods
	 */
	public char get(){
		return cb.get();
	}
	public SafeCharBuffer put(char c){
		cb.put(c);
		return this;
	}

	public char get(int index){
		return cb.get(index);
	}
	public SafeCharBuffer put(int index, char c){
		cb.put(index, c);
		return this;
	}

	public SafeCharBuffer  get(char[] dst, int offset, int length){
		// CharBuffer.get returns its own buffer, so the result is a new wrapper over the same
		// buffer, sharing its position, not this object.
		return new SafeCharBuffer(cb.get(dst, offset, length));
	}
	public SafeCharBuffer  get(char[] dst){
		return new SafeCharBuffer(cb.get(dst));
	}
	public SafeCharBuffer put(CharBuffer src){
		cb.put(src);
		return this;
	}
	public SafeCharBuffer put(char[] src, int offset, int length){
		cb.put(src, offset, length);
		return this;
	}
	public final SafeCharBuffer put(char[] src){
		cb.put(src);
		return this;
	}
	public SafeCharBuffer put(String src, int start, int end){
		cb.put(src, start, end);
		return this;
	}
	public final SafeCharBuffer put(String src){
		cb.put(src);
		return this;
	}

	/*
	 * Basic/Misc Methods
	 */
	public final boolean hasArray(){
		return cb.hasArray();
	}
	public final char[] array(){
		return cb.array();
	}
	public final int arrayOffset(){
		return cb.arrayOffset();
	}
	public final int capacity(){
		return cb.capacity();
	}
	public final int position(){
		return cb.position();
	}
	public final SafeCharBuffer position(int newPosition){
		cb.position(newPosition);
		return this;
	}
	public final int limit(){
		return cb.limit();
	}
	public final SafeCharBuffer limit(int newLimit){
		cb.limit(newLimit);
		return this;
	}
	public final SafeCharBuffer mark(){
		cb.mark();
		return this;
	}
	public final SafeCharBuffer reset(){
		cb.reset();
		return this;
	}
	public final SafeCharBuffer clear(){
		cb.clear();
		return this;
	}
	public final SafeCharBuffer flip(){
		cb.flip();
		return this;
	}
	public final SafeCharBuffer rewind(){
		cb.rewind();
		return this;
	}
	public final int remaining(){
		return cb.remaining();
	}
	public final boolean hasRemaining(){
		return cb.hasRemaining();
	}
	public SafeCharBuffer compact() {
		cb.compact();
		return this;
	}
	public boolean isDirect() {
		return cb.isDirect();
	}

	/*
	 * Object equality functions
	 */
	
	
	@Override
	public int hashCode() {
		// The hash is taken over the remaining chars only, so it changes whenever position or
		// limit moves.
		return cb.hashCode();
	}
	@Override
	public boolean equals(Object ob) {
		// compare wrapped buffers by their contents
		if (ob instanceof SafeCharBuffer) {
			return cb.equals(((SafeCharBuffer) ob).getCharBuffer());
		}
		// A plain CharBuffer argument is compared with the wrapped buffer directly; any other type
		// gives false.
		return cb.equals(ob);
	}
	public int compareTo(SafeCharBuffer that) {
		return cb.compareTo(that.getCharBuffer());
	}
	@Override
	public String toString() {
		return cb.toString();
	}

	/*
	 * CharSequence methods
	 */
	public final int length() {
		// Counts only the chars between position and limit, and charAt indexes from the current
		// position.
		return cb.length();
	}
	public final char charAt(int index) {
		return cb.charAt(index);
	}
	public SafeCharBuffer subSequence(int start, int end){
		return new SafeCharBuffer(cb.subSequence(start, end));
	}
	
	
	/*
	 * Appendable methods
	 */

	public SafeCharBuffer append(CharSequence csq) {
		cb.append(csq);
		return this;
	}

	public SafeCharBuffer append(CharSequence csq, int start, int end) {
		cb.append(csq, start, end);
		return this;
	}

	public SafeCharBuffer append(char c) {
		// Uses put, so appending to a full buffer throws BufferOverflowException rather than
		// growing it.
		cb.put(c);
		return this;
	}

	public ByteOrder order() {
		return cb.order();
	}

	public IntStream chars() {
		return cb.chars();
	}

}
