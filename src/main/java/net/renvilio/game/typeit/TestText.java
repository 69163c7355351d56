/*
 * Word lists that the levels draw their targets from, plus two lists of random letter strings that
 * are built once, when the class is first loaded. The fixed lists are plain lowercase words,
 * grouped by length; TEST_TEXT mixes lengths, while SINGLE_CHAR, TWO_CHARS and THREE_CHARS each
 * hold words of a single length. randomStrings fills the two random lists, so their contents
 * change from one run to the next.
 */
package net.renvilio.game.typeit;

import java.util.Random;

/**
 * Word lists for the levels, all lowercase. Each list fits every level that uses it: TEST_TEXT has
 * words of 1 to 7 letters, the others exactly the length their name says.
 */
public class TestText {

	/**
	 * Mixed-length list, running roughly from the shortest words to the longest, so code that
	 * needs one length must use the per-length lists below instead.
	 */
	static final String[] TEST_TEXT = {
		"a", "i", "go", "up", "we", "it", "on", "at", "by", "do", "me", "no", "so", "to", "be", "he",
		"my", "or", "us", "in", "the", "and", "for", "you", "not", "are", "was", "but", "all",
		"can", "had", "her", "one", "our", "out", "day", "get", "has", "him", "his", "how", "man",
		"new", "now", "old", "see", "two", "way", "who", "boy", "did", "its", "let", "put", "say",
		"she", "too", "use", "that", "with", "have", "this", "will", "your", "from", "they", "know",
		"want", "been", "good", "much", "some", "time", "very", "when", "come", "here", "just",
		"like", "long", "make", "many", "more", "only", "over", "such", "take", "than", "them",
		"well", "were", "word", "game", "star", "fire", "type", "fast", "key", "about", "after",
		"again", "black", "bring", "could", "every", "first", "found", "great", "house", "large",
		"learn", "light", "never", "other", "place", "plant", "point", "right", "small", "sound",
		"spell", "still", "study", "their", "there", "these", "thing", "think", "three", "water",
		"where", "which", "world", "would", "write", "across", "always", "answer", "before",
		"change", "family", "follow", "little", "mother", "number", "people", "second", "should",
		"school", "letter", "father", "animal", "really", "almost", "between", "picture",
		"another", "example", "through", "country", "science", "without", "thought",
		"against", "because", "morning", "problem", "special", "whether", "nothing", "already",
		"together", "keyboard"
	};

	static final String[] SINGLE_CHAR = {
		"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r",
		"s", "t", "u", "v", "w", "x", "y", "z"
	};

	static final String[] TWO_CHARS = {
		"am", "an", "as", "at", "be", "by", "do", "go", "he", "hi", "if", "in", "is", "it", "me",
		"my", "no", "of", "oh", "ok", "on", "or", "so", "to", "up", "us", "we", "ox", "ah", "ye"
	};

	static final String[] THREE_CHARS = {
		"the", "and", "for", "are", "but", "not", "you", "all", "any", "can", "had", "her", "was",
		"one", "our", "out", "day", "get", "has", "him", "his", "how", "man", "new", "now", "old",
		"see", "two", "way", "who", "boy", "did", "let", "put", "say", "she", "too", "use", "cat",
		"dog", "sun", "sea", "red", "big", "run"
	};

	/**
	 * Built at class load from an unseeded Random, so no two runs share these strings. With 60
	 * draws from 26 × 26 = 676 possible pairs, the same string can appear twice.
	 */
	static final String[] TWO_RANDOM_CHARS = randomStrings(60, 2);

	static final String[] THREE_RANDOM_CHARS = randomStrings(60, 3);

	/**
	 * Builds count strings of length lowercase letters each; count 0 gives an empty array and
	 * length 0 gives empty strings.
	 */
	private static String[] randomStrings(int count, int length) {
		Random random = new Random();
		String[] ret = new String[count];
		for (int i = 0; i < count; i++) {
			char[] chars = new char[length];
			for (int j = 0; j < length; j++) {
				// nextInt(26) yields 0 to 25, so the letter is always one of 'a' to 'z'; a draw of
				// 2, for example, gives 'a' + 2 = 'c'.
				chars[j] = (char) ('a' + random.nextInt(26));
			}
			ret[i] = new String(chars);
		}
		return ret;
	}
}
