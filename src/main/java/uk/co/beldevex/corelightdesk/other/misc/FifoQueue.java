package uk.co.beldevex.corelightdesk.other.misc;

/**
 * A first-in first-out queue of characters. Reads move characters out of the queue into the
 * caller's StringBuilder.
 */
public class FifoQueue {

    private static final char LINE_END = '\r';

    private final StringBuilder queue = new StringBuilder();

    public synchronized void write(String data) {
        queue.append(data);
    }

    /**
     * Moves up to max characters into dest and returns how many were moved.
     */
    public synchronized int read(StringBuilder dest, int max) {
        int count = Math.min(max, queue.length());
        dest.append(queue, 0, count);
        queue.delete(0, count);
        return count;
    }

    /**
     * Moves one whole line, up to and including the next \r, into dest and returns its length.
     * While no whole line is queued it returns 0 and leaves the queue as it is.
     */
    public synchronized int read(StringBuilder dest) {
        int end = queue.indexOf(String.valueOf(LINE_END));
        if (end < 0) {
            return 0;
        }
        return read(dest, end + 1);
    }

    public synchronized int getSize() {
        return queue.length();
    }

    public synchronized void flush() {
        queue.setLength(0);
    }
}
