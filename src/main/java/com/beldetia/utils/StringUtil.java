package com.beldetia.utils;

/**
 * 
 * String extension.
 * 
 */
public class StringUtil {
	
	public static boolean isNullOrEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    /**
     * Join string array into one string.
     */
    public static String join(String separator, Object[] value) {
        StringBuilder sb;
        // Null array or null elements throw; an empty array yields "", one element yields it
        // without a separator.
        int imax = value.length ;
        if ((imax > 0)) {
            sb = new StringBuilder();
            sb.append(value[0].toString());
            for (int i = 1; (i < imax); i = (i + 1)) {
                sb.append(separator);
                sb.append(value[i].toString());
            }
            return sb.toString();
        }
        else return ("");
    }

    /**
     * Pads the input string on the left with the padding char up to the total width.
     */
    public static String padLeft(String str, int totalWidth, char paddingChar) {
    	// Width at or below the string length leaves it unchanged and never truncates; e.g. "7",
    	// width 3, '0' gives "007".
    	int len = str.length () ;
        if ((len < totalWidth)) {
            StringBuilder v = new StringBuilder();
            for (int i = len; (i < totalWidth); i = (i + 1)) v.append(paddingChar);
            v.append(str);
            str = v.toString();
        }
        return str;
    }
	public static String padRight(String str, int totalWidth, char paddingChar) {
    	// Same rules as padLeft with padding on the right; e.g. "ab", width 4, '.' gives "ab..".
    	int len = str.length () ;
        if ((len < totalWidth)) {
            StringBuilder v = new StringBuilder();
            v.append(str);
            for (int i = len; (i < totalWidth); i = (i + 1)) v.append(paddingChar);
            str = v.toString();
        }
        return str;
    }

    /**
     * Returns true if the string contains characters other than Chinese characters, letters, digits, '-', '_' and whitespace.
     */
    public static boolean isConSpeCharacters(String string) {
    	// Each repetition of the pattern deletes a run of allowed characters; anything left over
    	// is a disallowed character. An empty input returns false.
    	return string.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "").length() != 0;
    }
	
}
