/*
 * Defines iterators that must be closed: one that is always empty, and one that yields one object
 * per reader line by parsing the line through Json.fromJson. The line iterator peeks at a single
 * character to answer hasNext and consumes a whole line in next. Callers alternate hasNext and
 * next, then call close to release the reader.
 */
package flipboard.iterators;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T> {

    void close();

    final class EmptyIterator<T> implements CloseableIterator<T> {

        @Override public final void close() {}

        @Override public final boolean hasNext() {
            return false;
        }

        @Override public final T next() {
            // Returns null rather than throwing when there is no element.
            return null;
        }

        @Override public final void remove() {}

    }

    final class JsonLineIterator<T> implements CloseableIterator<T> {

        JsonLineIterator(BufferedReader reader, Class<T> type) {
            this.reader = reader;
            this.type = type;
        }

        private final BufferedReader reader;
        private final Class<T> type;

        @Override public final boolean hasNext() {
            try {
                // mark(1) lets reset rewind over the one peeked character, so the check consumes
                // no input.
                reader.mark(1);
                // read gives -1 at end of stream, and the > 0 test also treats a NUL character as
                // the end.
                boolean hasMore = reader.read() > 0;
                reader.reset();
                return hasMore;
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override public final T next() {
            try {
                final String line = reader.readLine();
                // A malformed line yields null, because Json.fromJson catches its own errors.
                return line != null ? Json.fromJson(line, type) : null;
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override public final void close() {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override public final void remove() {

        }

    }

}
