package net.mivorio.dev127586.app689033;

import java.util.NoSuchElementException;

/**
 * Ring buffer of chars with a power-of-two capacity, so indexes wrap through the mask instead of a
 * modulo.
 */
public final class CharRingBuffer {
	private final char[] buffer;
	private int head;
	int count;
	private int mask;

	public int getSpace() {
		return buffer.length - count;
	}

	public void addFirst(char ch) {
		// When the buffer is full, addFirst overwrites the oldest char at the tail and count stays
		// the same.
		head = (head - 1) & mask;
		buffer[head] = ch;
		if (count != buffer.length) {
			count++;
		}
	}

	public boolean endsWith(CharSequence str) {
		if (count < str.length()) {
			return false;
		}
		final int required = str.length();
		// Compares the last str.length chars, the ones nearest the tail.
		int offset = head + (count - str.length());
		for (int i = 0; i < required; i++) {
			if (buffer[(offset + i) & mask] != str.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public boolean endsWith(char[] str) {
		if (count < str.length) {
			return false;
		}
		final int required = str.length;
		int offset = head + (count - str.length);
		for (int i = 0; i < required; i++) {
			if (buffer[(offset + i) & mask] != str[i]) {
				return false;
			}
		}
		return true;
	}

	public char removeFirst() {
		if (count == 0) {
			throw new NoSuchElementException();
		}
		char ch = buffer[head];
		head = (head + 1) & mask;
		count--;
		return ch;
	}

	public boolean addLast(char ch) {
		int idx = (head + count) & mask;
		buffer[idx] = ch;
		// When full, the newest char overwrites the head and the head moves on, so the oldest char
		// is dropped.
		if (count == buffer.length) {
			head = (head + 1) & mask;
		} else {
			count++;
		}
		return true;
	}

	public char peekFirst() {
		// Returns char 0 when the buffer is empty instead of throwing.
		return (count == 0) ? 0 : buffer[head];
	}

	public char peekLast() {
		return (count == 0) ? 0 : buffer[(head + count - 1) & mask];
	}

	public CharRingBuffer(int size) {
		// round up to a power of two
		int newCapacity;
		if (size < 4) {
			newCapacity = 4;
		} else {
			// Rounds up to a power of two, e.g. 5 becomes 8 and 8 stays 8; sizes below 4 become 4.
			newCapacity = size - 1;
			newCapacity |= newCapacity >>> 1;
			newCapacity |= newCapacity >>> 2;
			newCapacity |= newCapacity >>> 4;
			newCapacity |= newCapacity >>> 8;
			newCapacity |= newCapacity >>> 16;
			newCapacity++;
		}

		buffer = new char[newCapacity];
		mask = buffer.length - 1;
	}

	@Override
	public String toString() {
		char[] array = new char[count];
		if (this.count > 0) {
			int tail = (head + count) & mask;
			// When full with head 0, tail wraps to 0, which the head == 0 case handles.
			if (head < tail) {
				// The items terminate before the end of the backing array
				System.arraycopy(buffer, head, array, 0, count);
			} else if (head == 0) {
				// The items exactly fill the backing array, so just copy it
				// directly. (It's okay to copy the whole thing, since there are
				// no holes.)
				System.arraycopy(buffer, 0, array, 0, count);
			} else if (head >= tail) {
				// the items are spread between both ends of the backing array
				int remaining = buffer.length - head;
				System.arraycopy(buffer, head, array, 0, remaining);
				System.arraycopy(buffer, 0, array, remaining, tail);
			}
		}
		return new String(array);
	}
}
