/*
 * Holds an immutable pixel size with value equality, so sizes can be compared and used as map
 * keys; toString writes the "WxH" text that fromString reads back.
 */
package mirimex.snake.camera.utils;

/**
 * Immutable width x height value. toString and fromString round-trip, as the settings store sizes
 * as text.
 */
public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public Size(Size size) {
        this(size.mWidth, size.mHeight);
    }

    /**
     * width/height and getWidth/getHeight return the same fields.
     */
    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns a new size with width and height exchanged; this one is left as it is.
     */
    public Size swap() {
        return new Size(mHeight, mWidth);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof Size)) return false;
        Size s = (Size) o;
        return s.mWidth == mWidth && s.mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mWidth * 32713 + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }

    /**
     * Parses the "WxH" form of toString. Returns null for text in any other form.
     */
    public static Size fromString(String s) {
        if (s == null) return null;
        int x = s.indexOf('x');
        try {
            // E.g. "1920x1080" gives 1920 and 1080; "1920" has no 'x', so substring(0, -1) throws
            // and null comes back, as it does for "ax1" through NumberFormatException.
            return new Size(Integer.parseInt(s.substring(0, x)), Integer.parseInt(s.substring(x + 1)));
        } catch (Exception e) {
            return null;
        }
    }
}
