/**
 * Splits a string at one delimiter character, e.g. "1200#75.0" with '#' gives "1200" and "75.0".
 * A delimiter at the very end starts no further token.
 */
public class TokenReader {

	public final int tokenCount;
	private final String text;
	private final char delimiter;
	private int position;

	public TokenReader(String text, char delimiter) {
		this.text = text;
		this.delimiter = delimiter;
		int count = text.length() == 0 ? 0 : 1;
		for (int k = 0; k < text.length() - 1; k++) {
			if (text.charAt(k) == delimiter) {
				count++;
			}
		}
		tokenCount = count;
	}

	/**
	 * Returns the text up to the next delimiter or the end; it throws once every token is read.
	 */
	public String nextToken() {
		int end = text.indexOf(delimiter, position);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(position, end);
		position = end + 1;
		return token;
	}
}
