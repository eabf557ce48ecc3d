/*
 * Wraps the given list without copying it, so later changes to the underlying list show through
 * this view. AbstractList's default mutators throw, which makes the view read-only. Iteration goes
 * through StringListIterator.
 */
package speech.codec;

import java.util.AbstractList;
import java.util.List;
import java.util.ListIterator;

/**
 * A read-only view over list: reads go to list, and changes throw
 * UnsupportedOperationException.
 */
public final class StringList extends AbstractList<String> {
    public final List<String> list;

    public StringList(List<String> list) {
        this.list = list;
    }

    @Override
    public String get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ListIterator<String> listIterator(int index) {
        return new StringListIterator(this, index);
    }
}
