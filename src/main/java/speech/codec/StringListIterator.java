/*
 * A read-only list iterator over the list held by a StringList, starting at a given position.
 * Navigation calls pass straight to the underlying iterator, while add, remove and set always
 * throw UnsupportedOperationException, so the list cannot be changed through it.
 */
package speech.codec;

import java.util.ListIterator;

public final class StringListIterator implements ListIterator {
    public ListIterator<String> listIterator;

    /**
     * index follows the ListIterator rule: it must lie between 0 and the list size.
     */
    public StringListIterator(StringList stringList, int index) {
        listIterator = stringList.list.listIterator(index);
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return listIterator.hasNext();
    }

    @Override
    public final boolean hasPrevious() {
        return listIterator.hasPrevious();
    }

    @Override
    public final Object next() {
        return listIterator.next();
    }

    @Override
    public final int nextIndex() {
        return listIterator.nextIndex();
    }

    @Override
    public final Object previous() {
        return listIterator.previous();
    }

    @Override
    public final int previousIndex() {
        return listIterator.previousIndex();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
