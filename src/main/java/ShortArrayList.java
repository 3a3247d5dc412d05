/**
 * A growable list of shorts. items may be longer than count; entries past count are unused.
 */
final class ShortArrayList {
    short[] items;
    short count;

    ShortArrayList(int capacity) {
        items = new short[capacity];
    }

    /**
     * Appends value and returns the index it was stored at.
     */
    final short add(int value) {
        if (count == items.length) {
            // Doubles the capacity and adds 8, so a capacity of 0 grows to 8, then 24, then 56.
            short[] grown = new short[(items.length << 1) + 8];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count] = (short) value;
        return count++;
    }

    final void clear() {
        // Keeps the array, so old values stay past count until they are overwritten.
        count = 0;
    }
}
