/**
 * A growable list of units or map cells; callers read items[0..size-1] directly and cast.
 */
public class UnitList {
	/**
	 * Starts at 16 slots and doubles when full.
	 */
	Object[] items = new Object[16];
	int size;

	void add(Object o) {
		if (size == items.length) {
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = o;
	}

	/** Appends the items of src to dst. */
	static void add(UnitList src, UnitList dst) {
		for (int i = 0; i < src.size; i++) {
			dst.add(src.items[i]);
		}
	}

	void clear() {
		for (int i = 0; i < size; i++) {
			// Clears slots so the list holds no reference to removed items.
			items[i] = null;
		}
		size = 0;
	}

	void set(Object o, int index) {
		items[index] = o;
	}

	/** Removes item i; the following items move down one slot. */
	void removeAt(int i) {
		// i must be below size.
		System.arraycopy(items, i + 1, items, i, size - i - 1);
		items[--size] = null;
	}

	void remove(Object o) {
		int i = indexOf(o, 0);
		if (i >= 0) {
			removeAt(i);
		}
	}

	boolean contains(Object o) {
		return indexOf(o, 0) >= 0;
	}

	int indexOf(Object o, int from) {
		if (o != null) {
			for (int i = from; i < size; i++) {
				// Matches by identity, not equals; null is never found.
				if (items[i] == o) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Keeps the first n items. */
	void truncate(int n) {
		// No change when n is not below size.
		while (size > n) {
			items[--size] = null;
		}
	}
}
