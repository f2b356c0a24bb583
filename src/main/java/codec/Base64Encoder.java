/*
 * Encodes bytes as unbroken Base64, then splits the text into lines of lineLength characters,
 * which must be positive.
 */
package codec;

import android.util.Base64;

/**
 * Base64 text, wrapped into lines of at most lineLength characters.
 */
public final class Base64Encoder {

    private final int lineLength;

    private Base64Encoder(int lineLength) {
        this.lineLength = lineLength;
    }

    public static Base64Encoder create(int lineLength) {
        return new Base64Encoder(lineLength);
    }

    public String encode(byte[] data) {
        String text = Base64.encodeToString(data, Base64.NO_WRAP);
        StringBuilder lines = new StringBuilder(text);
        // Breaks are inserted from the last boundary backward, so earlier offsets stay valid;
        // length 10 and width 4 insert at 8 then 4, never at the end.
        for (int i = (text.length() - 1) / lineLength * lineLength; i > 0; i -= lineLength)
            lines.insert(i, '\n');
        return lines.toString();
    }
}
