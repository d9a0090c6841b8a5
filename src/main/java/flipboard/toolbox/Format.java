/*
 * Formats printf-style patterns into a growable char buffer. toString creates a FormatBuffer once,
 * runs formatTo over the pattern and caches the text. formatTo parses each directive and stores
 * its flags, width and precision in fields of the outer object. The inner FormatBuffer reads those
 * fields while it appends and pads each argument, so the fields are shared, per-directive state
 * that is overwritten for every directive. Errors go through reportError, whose messages are
 * themselves built with Format.
 */
package flipboard.toolbox;

/**
 * A small, allocation-light subset of java.util.Formatter.
 *
 * A directive has the form
 * <code>%[argument$][flags][width][.precision]letter</code>:
 * <ul>
 * <li>An optional 1-based argument number followed by '$' selects the argument.</li>
 * <li>Flags: '-' left justify, '0' pad with zeros, ',' group thousands
 *   for decimal values, '*' take the width from the next argument.</li>
 * <li>Width: minimum number of characters written.</li>
 * <li>Precision: for 'f', the maximum number of digits after the '.';
 *   the value is truncated, not rounded.</li>
 * <li>Letters: '%' literal percent, 'd' and 'u' decimal, 'c' character,
 *   's' String.valueOf (a Format argument is expanded in place), 'f' float,
 *   'x' and 'X' hexadecimal, 'e' and 'E' a Throwable with its causes and
 *   stack frames, 't' and 'T' the current stack trace.</li>
 * </ul>
 *
 * Malformed patterns and incompatible arguments are reported on
 * System.out instead of being thrown.
 */
public class Format {
    /**
     * Frames whose class name starts with this prefix, including the nested classes, are skipped
     * at the top of printed stack traces.
     */
    static final String className = Format.class.getName();

    final Object[] args;
    /**
     * Created lazily by toString and kept afterwards, so later toString calls return the same text
     * without formatting again.
     */
    FormatBuffer out;
    final String pattern;
    /**
     * These flags, width and precision hold the settings of the directive being handled. formatTo
     * resets them for each directive, and FormatBuffer reads them when it writes and pads.
     */
    boolean zeroPad;
    boolean leftAlign;
    boolean groupThousands;
    /**
     * For 'e', 'E', 't' and 'T' this is the maximum number of stack frames to print, not a padding
     * width.
     */
    int width;
    boolean widthFromArg;
    /**
     * Holds -1 when the directive has no '.', and only 'f' reads it.
     */
    int precision;
    
    /** 
     * Print values based on a format string.
     * See the class description for details on the format pattern.
     * @param pattern the format spec
     * @param args the arguments to format
     * @return a formatted String
     */
    public static String format(String pattern, Object... args) {
        return new Format(pattern, args).toString();
    }

    /**
     * A utility function that's not related to the rest of Format.
     * It does a join of a sequence of objects using a separator string.
     * @param separator the string between (but not before or after) the elements.
     * @param elements the list of things to reassemble into a single string
     * @return a merged string
     */
    public static String join(String separator, Iterable elements) {
        // Joining "a", "b" and "c" with ", " gives "a, b, c". An empty iterable gives "".
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Object element : elements) {
            if (count++ > 0) {
                builder.append(separator);
            }
            // A null element throws a NullPointerException here, because toString is called on it.
            builder.append(element.toString());
        }
        return builder.toString();
    }

    /**
     * Creates a Format object with the given pattern and arguments.
     * @param pattern - the format pattern - see class descriptions
     * @param args - a variable-length argument list of values to format
     */
    Format(String pattern, Object... args) {
        // The constructor only stores the pattern and arguments; nothing is formatted until
        // toString.
        this.pattern = pattern;
        this.args = args;
    }

    /**
     * Walks the pattern once, copying plain characters and expanding each directive in stages:
     * argument number, flags, width, precision and letter. argIndex counts the sequential
     * arguments. It is local, so a nested Format argument starts its own count at its own
     * arguments.
     */
    final void formatTo(String pattern, Object[] args) {
        int plen = pattern.length();
        int argIndex = 0;

        for (int p = 0; p < plen; p++) {
            char ch = pattern.charAt(p);
            if (ch == '%') {
                // Found format directive, let's see the parameter index.
                int start = p;
                // start marks the '%', so error messages can quote the whole directive.
                p++; 
                width = 0;
                if (checkEnd(p, plen)) return;
                ch = pattern.charAt(p);

                int argNumber;
                if (ch < '1' || ch > '9') {
                    argNumber = 0;
                } else {                // Digits ended by '$' select the argument.
                    // Leading digits are read first and mean either an argument number or a width.
                    // In "%2$s" they select argument 2 and leave p on 's'. In "%12d" the 'd' ends
                    // them, so width becomes 12 and p stays on 'd'.
                    argNumber = ch - '0';
                    for (;;) {
                        p++;
                        // A pattern that ends inside the digits falls through to checkEnd, which
                        // reports it.
                        if (p >= plen) {
                            argNumber = 0;
                            break;
                        } else if ((ch = pattern.charAt(p)) == '$') {
                            p++;
                            break;
                        } else {
                            switch (ch) {
                                case '0': case '1': case '2': case '3':
                                case '4': case '5': case '6': case '7':
                                case '8': case '9':
                                    argNumber = argNumber * 10 + (ch - '0');
                                    continue;
                                default:
                                    // Without '$' the digits are the width.
                                    this.width = argNumber;
                                    argNumber = 0;
                                    break;
                            }
                            break;
                        }
                    }
                }
                if (checkEnd(p, plen)) return;

                widthFromArg = false;
                zeroPad = false;
                groupThousands = false;
                leftAlign = false;

                // Flags are parsed only when no width came from the leading digits, so flags must
                // come before the width. In "%5-d" the '-' is taken as the letter and reported as
                // unsupported.
                if (width == 0) {
                    flags:
                    for (;;) {
                        ch = pattern.charAt(p);
                        switch (ch) {
                            case ',':
                                groupThousands = true;
                                break;
                            case '0':
                                zeroPad = true;
                                break;
                            case '-':
                                leftAlign = true;
                                break;
                            case '*':
                                widthFromArg = true;
                                break;
                            default:
                                break flags;
                        }
                        p++;
                        if (p >= plen) {
                            break;
                        }
                    }
                    if (checkEnd(p, plen)) {
                        return;
                    }

                    width = 0;
                    // A '*' width always takes the next sequential argument, even when the
                    // directive also names an explicit argument with '$'.
                    if (widthFromArg) {
                        if (argIndex < args.length) {
                            try {
                                width = Number.class.cast(args[argIndex++]).intValue();
                            } catch (ClassCastException | NullPointerException ex) {
                                Format.reportError(new Format.Exception("%s not compatible with %%*", args[argIndex - 1]));
                            }
                        }
                        else {
                            Format.reportError(new Format.Exception(
                                "missing argument for %s at index %d",
                                pattern.substring(start, p + 1),
                                Integer.valueOf(start)));
                        }
                    } else {
                        // Here '0' has already been consumed as a flag, so "%05d" gives zeroPad
                        // and then width 5.
                        for (;;) {
                            switch (ch) {
                                case '0': case '1': case '2': case '3':
                                case '4': case '5': case '6': case '7':
                                case '8': case '9':
                                    width = 10 * width + (ch - '0');
                                    p++;
                                    if (p >= plen)
                                        break;
                                    ch = pattern.charAt(p);
                                    continue;
                            }
                            break;
                        }
                    }
                }
                if (checkEnd(p, plen)) {
                    return;
                }
                // At this point we have read the width. Now read the precision:

                precision = -1;
                // In "%.2f" the loop leaves precision at 2 and ch on 'f'. A bare "%.f" gives
                // precision 0.
                if (ch == '.') {
                    precision = 0;
                    while (++p < plen) {
                        ch = pattern.charAt(p);
                        switch (ch) {
                            case '0': case '1': case '2': case '3':
                            case '4': case '5': case '6': case '7':
                            case '8': case '9':
                                precision = 10 * precision + (ch - '0');
                                continue;
                        }
                        break;
                    }
                }
                if (checkEnd(p, plen)) {
                    return;
                }

                // Assert: ch is the final format letter.

                if (ch == '%') {
                    // "%%" writes a single '%' and consumes no argument.
                    out.append('%');
                } else if (ch == 't' || ch == 'T') {
                    // No argument is consumed: a new exception (Format.Exception) is created just
                    // to capture the current stack, and the width caps the number of frames
                    // printed.
                    out.appendThrowable(new Exception("dump stack"), ch == 'T', width);
                } else {
                    // An explicit argument number does not advance the sequential index.
                    int nextArgIndex;
                    // With args a and b, "%2$s %s" gives "b a": the explicit directive reads index
                    // 1 and then restores argIndex, so the next plain directive still reads index
                    // 0.
                    if (argNumber > 0) {
                        nextArgIndex = argIndex;
                        argIndex = argNumber - 1;
                    } else {
                        nextArgIndex = argIndex + 1;
                    }
                    if (argIndex < args.length) {
                        out.appendArg(ch, args[argIndex]);
                    } else {
                        Format.reportError(new Format.Exception(
                            "missing argument for %s at index %d",
                            pattern.substring(start, p + 1),
                            Integer.valueOf(start)));
                        // A missing argument is shown as "???", so the output keeps its shape
                        // instead of stopping.
                        out.appendArg('s', "???");
                    }
                    argIndex = nextArgIndex;
                }
            } else {
                // Characters outside directives are copied unchanged.
                out.append(ch);
            }
        }
    }

    /**
     * Reports a pattern that ends inside a directive. The caller then stops, so the partial
     * directive is dropped: "50%" yields "50" and an error line.
     */
    private boolean checkEnd(int p, int plen) {
        if (p >= plen) {
            Format.reportError(new Format.Exception("malformed format: %s at index %d",
                pattern, Integer.valueOf(p)));
            return true;
        }
        return false;
    }

    /**
     * Failures are printed to System.out rather than thrown.
     */
    static void reportError(RuntimeException error) {
        System.out.println( "ERROR: suppressing format exception: " + error);
    }

    /**
     * A growable char array exposed as a CharSequence. As an inner class it reads and writes the
     * outer Format's per-directive fields directly.
     */
    final class FormatBuffer implements CharSequence {
        char[] chars;
        int count;

        FormatBuffer(int initial) {
            this.chars = new char[initial];
        }

        @Override
        public final char charAt(int index) {
            // The check is against count, not the array length, so slots reserved beyond the
            // written text cannot be read.
            if (index >= count) {
                throw new IndexOutOfBoundsException(index + " >= limit=" + count);
            }
            return chars[index];
        }

        @Override
        public final int length() {
            return count;
        }

        @Override
        public final CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException();
        }

        final void append(char ch) {
            if (count == chars.length) {
                // Growth doubles the required size, so appending char by char copies the array
                // only occasionally.
                ensureCapacity(count + 1);
            }
            chars[count++] = ch;
        }

        /**
         * Writes one argument according to its letter and then pads the result to width. A
         * ClassCastException or NullPointerException from an unsuitable argument is reported, and
         * "???" is written in its place.
         */
        final void appendArg(char letter, Object argValue) {
            long num;
            // savedCount marks where this argument's text begins, so the padding step touches only
            // that text.
            int savedCount = count;

            try {
                switch(letter) {
                    case 'X': case 'x':
                        num = ((Number)argValue).longValue();
                        // The mask keeps the boxed type's own width, so Integer -1 prints as
                        // ffffffff rather than sixteen f's. Long values use the full 64 bits
                        // through the unsigned shift.
                        if (argValue instanceof Integer) num &= 0xffffffffL;
                        else if (argValue instanceof Short) num &= 0xffffL;
                        else if (argValue instanceof Byte) num &= 0xffL;
                        char[] nibbles = (letter == 'X') ? Format.upperHexDigits : Format.lowerHexDigits;
                        int hexStart = count;
                        // Digits are produced least significant first and reversed afterwards. The
                        // do-while makes 0 print as "0".
                        do {
                            append(nibbles[(int)num & 0xf]);
                            num >>>= 4;
                        } while (num != 0);
                        reverseRange(hexStart);
                        break;
                    case 'd':
                    case 'u':
                        // Long and Double are read as long, while Integer and Float are truncated
                        // to int. Any other argument is cast to Number and read with byteValue, so
                        // a non-Number lands in the catch. 'u' prints exactly like 'd'.
                        if (argValue instanceof Long || argValue instanceof Double) {
                            num = ((Number)argValue).longValue();
                        } else if (argValue instanceof Integer || argValue instanceof Float) {
                            num = ((Number)argValue).intValue();
                        } else if (argValue instanceof Short) {
                            num = ((Number)argValue).shortValue();
                        } else { // (argValue instanceof Byte)
                            num = ((Number)argValue).byteValue();
                        }
                        // The sign is written before decimalStart, so reverseRange leaves it in
                        // front.
                        if (num < 0) {
                            append('-');
                            num = -num;
                        }
                        int decimalStart = count;
                        int numDigits = 0;
                        do {
                            // Commas are placed while the digits are still reversed. 1234567 is
                            // written as 765,432,1 and reversed to 1,234,567.
                            if (groupThousands && numDigits == 3) {
                                append(',');
                                numDigits = 0;
                            }
                            append((char)('0' + (num % 10)));
                            num /= 10;
                            numDigits++;
                        } while (num != 0);
                        reverseRange(decimalStart);
                        break;
                    case 'c':
                        if (argValue instanceof Character) {
                            append(((Character)argValue).charValue());
                        } else { // (argValue instanceof Integer, Short, Byte ...)
                            // A numeric argument gives the character with that code, keeping the
                            // low 16 bits.
                            append((char)(((Number)argValue).intValue() & 0xffff));
                        }
                        break;
                    case 's':
                        if (argValue == null) {
                            argValue = "null";
                        }
                        // A Format argument is expanded directly into this buffer. Its directives
                        // overwrite the shared fields, so width, zeroPad and leftAlign are saved
                        // and restored, and the outer width then pads the whole nested output.
                        if (argValue instanceof Format) {
                            Format format = (Format) argValue;
                            int outerWidth = width;
                            boolean outerZeroPad = zeroPad, outerLeftAlign = leftAlign;
                            Format.this.formatTo(format.pattern, format.args);
                            width = outerWidth;
                            zeroPad = outerZeroPad;
                            leftAlign = outerLeftAlign;
                        } else {
                            // appendString performs any right-justify padding itself, so produced
                            // already reaches width and the padding step below adds nothing.
                            appendString(argValue.toString());
                        }
                        break;
                    case 'f':
                        // The value is always read as a float, so a Double is narrowed first.
                        String dstr = Float.toString(
                            ((Number)argValue).floatValue());
                        if (precision >= 0) {
                            // The digits end at an exponent; NaN and Infinity have no '.'.
                            int dlen = dstr.indexOf('E') >= 0 ? dstr.indexOf('E') : dstr.length();
                            int dotx = dstr.lastIndexOf('.');
                            // With precision 2, "3.14159" has dlen 7 and dotx 1, and 6 > 2 cuts it
                            // to "3.14". "1.2345E10" keeps its exponent and becomes "1.23E10".
                            // Precision 0 keeps the dot: "3.0" becomes "3.".
                            if (dotx >= 0 && (dlen - dotx) > precision) {
                                dstr = dstr.substring(0, dotx + 1 + precision) + dstr.substring(dlen);
                            }
                        }
                        appendString(dstr);
                        break;
                    case 'E':
                    case 'e':
                        // 'E' gives one line per frame, while 'e' gives a single comma-separated
                        // line. A null throwable prints "null".
                        if (! appendThrowable((Throwable)argValue, letter == 'E', width)) {
                            appendString("null");
                        }
                        break;
                    default:
                        Format.reportError(new IllegalArgumentException("%" + letter + ": not supported. SORRY!"));
                }
            } catch (ClassCastException | NullPointerException ex) {
                // The message names the argument's class, or null, together with the letter that
                // rejected it.
                Format.reportError(
                    new Format.Exception("%s not compatible with %%%s",
                        argValue == null ? null : argValue.getClass(),
                        Character.valueOf(letter)));
                appendString("???");
            } 

            // Right-justified output is made by shifting the produced text right and filling the
            // gap. "%6x" with 255 writes "ff" and then moves it to give "    ff".
            int produced = count - savedCount;
            if (width > 0 && produced < width) {
                // Pad to width ...
                int filler = (zeroPad) ? '0' : ' ';
                int padding = width - produced;
                if (! leftAlign) {
                    // Zeros go after a number's minus sign: "%05d" with -42 gives "-0042".
                    if (zeroPad && (letter == 'd' || letter == 'u') && chars[savedCount] == '-') {
                        savedCount++;
                        produced--;
                    }
                    // The buffer is grown before the copy, because the shifted text ends padding
                    // characters further on.
                    if (count + padding >= chars.length) {
                        ensureCapacity(count + padding);
                    }
                    System.arraycopy(chars, savedCount,
                        chars, savedCount + padding, produced);
                    count += padding;
                    while (--padding >= 0) {
                        chars[savedCount++] = (char)filler;
                    }
                } else {
                    // Left-justified output appends the filler after the text instead.
                    while (produced < width) {
                        append((char)filler);
                        produced++;
                    }
                }
            }

        }

        /**
         * Reverses chars from start up to count in place by swapping the two ends inward.
         */
        private void reverseRange(int start) {
            int end = count;
            while (end - start >= 2) {
                char tmp = chars[start];
                chars[start++] = chars[--end];
                chars[end] = tmp;
            }
        }

        private void appendString(String str) {
            int slen = str.length();
            int filler = (zeroPad) ? '0' : ' ';
            // When the string is already at least width long, the loop runs zero times.
            if (! leftAlign && width > 0) {
                for (int i = width - slen;  --i >= 0; ) {
                    append((char)filler);
                }
            }
            if (count + slen >= chars.length) {
                ensureCapacity(count + slen);
            }
            str.getChars(0, slen, chars, count);
            count += slen;
        }

        /**
         * Appends the throwable and its cause chain. It returns false only for null, which lets
         * the recursion end and lets the caller decide what to print instead.
         */
        final boolean appendThrowable(Throwable throwable,
                                      boolean brackets,
                                      int maxFrames) {
            // The width is the frame limit here, so nothing appended is padded to it.
            width = 0;
            if (throwable == null)
                return false;
            // The recursion reaches the deepest cause first, so the root cause is printed first
            // and each outer throwable follows it after a separator.
            if (appendThrowable(throwable.getCause(), brackets, maxFrames)) {
                appendString(brackets ? "\n" : ", ");
            }
            // The '-' flag switches from printing only frames whose class starts with "flipboard."
            // to printing frames of any class.
            boolean justFirst = Format.this.leftAlign;
            StackTraceElement[] stack = throwable.getStackTrace();
            // A negative limit is made positive, and 0 means the default of 20 frames. Frames
            // collapsed into "..." do not count against the limit.
            if (maxFrames < 0)
                maxFrames = - maxFrames;
            else if (maxFrames == 0)
                maxFrames = 20;

            appendString(throwable.getClass().getName()
                + ": " + throwable.getLocalizedMessage());
            boolean first = true;
            boolean wroteEllipsis = false;
            for (int i = 0;  i < stack.length && maxFrames > 0;  i++) {
                StackTraceElement element = stack[i];
                String className = element.getClassName();
                // Leading frames from Format and its nested classes are skipped, so a 't' dump
                // starts at the caller.
                if (first && className.startsWith(Format.className)) {
                    continue;
                }
                first = false;
                String line;
                boolean startsWithFlipboard =
                    className.startsWith("flipboard.");
                if (startsWithFlipboard || justFirst) {
                    maxFrames--;
                    int lastDot = brackets ? -1 : className.lastIndexOf('.');
                    if (lastDot >= 0) {
                        className = className.substring(lastDot + 1);
                    }
                    // 'E' prints the element's own toString. Otherwise the line is the short class
                    // name, method and line number, built with a separate Format that does not
                    // touch this buffer.
                    line = (brackets
                        ? element.toString()
                        : format("%s:%s:%d",
                                  className,
                                  element.getMethodName(),
                                  Integer.valueOf(element.getLineNumber())));
                    wroteEllipsis = false;
                }
                else if (! wroteEllipsis) {
                    line = "...";
                    wroteEllipsis = true;
                } else {
                    continue;
                }
                appendString(brackets ? "\n    " : ", ");
                appendString(line);
            }
            // first is still true only when every frame belonged to Format, or when the stack was
            // empty.
            if (first) {
                appendString("<no stack trace>");
            }
            return true;
        }

        private void ensureCapacity(int required) {
            // The new array holds twice the requested size, and only the count chars already
            // written are copied.
            char[] newChars = new char[required * 2];
            System.arraycopy(chars, 0, newChars, 0, count);
            chars = newChars;
        }

        @Override
        public final String toString() {
            return new String(chars, 0, count);
        }
    }

    static final char[] upperHexDigits = "0123456789ABCDEF".toCharArray();
    static final char[] lowerHexDigits = "0123456789abcdef".toCharArray();

    @Override
    public String toString()
    {
        // With no arguments the pattern is returned unchanged, so "%%" stays "%%" and directives
        // stay literal. Otherwise the buffer starts at three times the pattern length.
        if (args.length > 0 && out == null) {
            out = new FormatBuffer(3 * pattern.length());
            formatTo(pattern, args);
        }
        return out == null ? pattern : out.toString();
    }

    static class Exception extends RuntimeException {
        Exception(String pattern, Object... args) {
            // The message is built with Format, so errors show formatted arguments.
            super(new Format(pattern, args).toString());
        }
    }
}
