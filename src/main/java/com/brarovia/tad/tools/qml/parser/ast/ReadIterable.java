package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * List of items exposed read-only to the public API; modifications are
 * package-private. Every read checks read access on the parser context.
 *
 * @param <T> type of items
 */
public class ReadIterable<T> implements Iterable<T> {

	/**
	 * The value '\0' means toString adds no separator.
	 */
	protected final char separator;
	protected final List<T> items;
	/**
	 * A null context turns off read-access checks.
	 */
	protected IQMLParserContext ctx = null;
	
	private class Itr implements Iterator<T> {

		private int cursor = 0;

		@Override
		public boolean hasNext() {
			assertReadAccess();
			if (cursor != items.size()) {
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public T next() {
			try {
				assertReadAccess();
				return items.get(cursor++);
			} catch (IndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Constructs an empty iterable.
	 *
	 * @param separator placed between items by toString, or '\0' for none
	 * @param size initial capacity
	 */
	ReadIterable(char separator, IQMLParserContext ctx, int size) {
		this.separator = separator;
		items = new ArrayList<>(size);
		this.ctx = ctx;
	}
	
	/**
	 * Constructs an iterable filled with the given parts.
	 *
	 * @param separator placed between items by toString, or '\0' for none
	 * @param parts elements to put into this iterable (can be null)
	 */
	ReadIterable(char separator, IQMLParserContext ctx, T[] parts) {
		this(separator, ctx, parts != null ? parts.length : 0);
		if (parts != null) {
			for(int i = 0; i < parts.length; ++i) {
				items.add(parts[i]);
			}
		}
	}

	ReadIterable(IQMLParserContext ctx, int size) {
		this('\0', ctx, size);
	}

	/**
	 * Creates an instance sharing the item list and context of the given
	 * iterable.
	 *
	 * @param iter iterable to share the items with
	 */
	ReadIterable(ReadIterable<T> iter) {
		// The item list is shared, not copied, so additions or removals through either instance
		// show in both.
		separator = iter.separator;
		items = iter.items;
		ctx = iter.ctx;
	}

	/**
	 * Each item is duplicated under the parent into a new list. ctx is not copied and stays null,
	 * so the copy performs no read checks.
	 */
	private ReadIterable(ReadIterable<T> iter, ASTElement parent) {
		separator = iter.separator;
		items = new ArrayList<T>(iter.size());
		for (T item : iter.items) {
			items.add((T)ASTElement.duplicate(item, parent));
		}
	}
	
	public ReadIterable<T> duplicate(ASTElement parent) {
		return new ReadIterable<>(this, parent);
	}
	
	@Override
	public final Iterator<T> iterator() {
		assertReadAccess();
		return new Itr();
	}

	public final boolean isEmpty() {
		assertReadAccess();
		return items.isEmpty();
	}
	
	public final int size() {
		assertReadAccess();
		return items.size();
	}

	public final T get(int index) {
		assertReadAccess();
		return items.get(index);
	}
	
	public final int indexOf(T elem) {
		assertReadAccess();
		return items.indexOf(elem);
	}
	
	public final T getFirst() {
		assertReadAccess();
		// An empty list throws IndexOutOfBoundsException here and in getLast.
		return items.get(0);
	}
	
	public final T getLast() {
		assertReadAccess();
		return items.get(items.size() - 1);
	}

	@Override
	public final String toString() {
		assertReadAccess();
		StringBuilder sb = new StringBuilder();
		final int len = items.size();
		if (len > 0) {
			for(int i = 0; i < len; ++i) {
				sb.append(items.get(i));
				if (separator != '\0') {
					sb.append(separator);
				}
			}
			// The trailing separator is removed: items "a","b" with ',' give "a,b".
			if (separator != '\0') {
				sb.setLength(sb.length() - 1);
			}
		}
		return sb.toString();
	}
	
	public final T[] toArray(final T[] array) {
		assertReadAccess();
		return toArray(array, array.length);
	}

	/**
	 * The first size items are copied. size must not exceed either size() or array.length,
	 * otherwise IndexOutOfBoundsException.
	 */
	public final T[] toArray(T[] array, final int size) {
		assertReadAccess();
		for (int i = 0; i < size; i++) {
			array[i] = items.get(i);
		}
		return array;
	}
	
	void implAdd(final T elem) {
		items.add(elem);
	}

	void implAdd(final ReadIterable<T> iter) {
		items.addAll(iter.items);
	}
	
	/**
	 * Items must be ASTElements. The list stays ordered by start char index. The new element goes
	 * after the last element whose start is <= its own, so equal starts keep insertion order:
	 * starts [0,5,9] plus 5 give [0,5,5,9].
	 */
	void implInsert(final ASTElement elem) {
		List<ASTElement> elems = (List<ASTElement>)items;
		final int len = elems.size();
		for(int i = len - 1; i >= 0; --i) {
			if (elems.get(i).getStartCharIndex() <= elem.getStartCharIndex()) {
				elems.add(i + 1, elem);
				return;
			}
		}
		elems.add(0, elem);
	}

	boolean implRemove(final T elem) {
		return items.remove(elem);
	}
	
	T implRemove(final int index) {
		return items.remove(index);
	}

	static <T extends ASTElement> void merge(ReadIterable<T> newIter, ReadIterable<T> oldIter) {
		ASTUtils.mergeList(newIter != null ? newIter.items : null, oldIter != null ? oldIter.items : null);
	}
	
	protected final void assertReadAccess() {
		if (ctx != null) {
			ctx.assertReadAccess();
		}
	}

	public static boolean equals (ReadIterable<?> first, ReadIterable<?> second) {
		// Two nulls are equal; one null and one non-null are not.
		if ((first == null) || (second == null)) {
			return (first == null && second == null);
		}
		final int len = first.size();
		if (len != second.size()) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (!ASTUtils.equals(first.get(i), second.get(i))) {
				return false;
			}
		}
		return true;
	}
}
