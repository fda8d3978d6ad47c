/*
 * Rebuilds a Base64 string from a rearranged input and decodes it. Steps run in order: skip a
 * prefix, swap character pairs, swap halves, reverse, then turn characters below '0' into '='. Any
 * exception yields null.
 */
package bef.rest.befrest.utils;

/**
 * Restores strings that were obfuscated by shuffling their Base64 form.
 */
public class Shuffler {
    public static String deshuffle(String in) {
        if(in == null){
            return null;
        }
        try {
            String result = reverse(sliceInHalf(twoByTwo(removeSeed(in))));
            StringBuilder ret = new StringBuilder();
            for (int i=0;i< result.length();i++){
                // Characters below '0' become '=' padding before the decode.
                ret.append(result.charAt(i) < '0' ? '=' : result.charAt(i));
            }
            return Util.decodeBase64(ret.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private static String reverse(String in) {
        StringBuilder sb = new StringBuilder();
        for (int i = in.length() - 1; i >= 0; i--) {
            sb.append(in.charAt(i));
        }
        return sb.toString();
    }


    private static String sliceInHalf(String in) {
        // With an odd length the moved tail is one character longer: "abcde" becomes "cdeab".
        return in.substring(in.length() / 2) + in.substring(0, in.length() / 2);
    }


    private static String twoByTwo(String in) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            // The inner i++ makes each pass consume two characters, so "abcd" becomes "badc"; with
            // an odd length charAt(i) runs past the end and deshuffle returns null.
            char c = in.charAt(i++);
            sb.append(in.charAt(i)).append(c);
        }
        return sb.toString();
    }


    private static String removeSeed(String in) {
        // The first character minus 64 gives the count of leading characters to drop, so 'D' (68)
        // drops four, itself included.
        return in.substring(in.charAt(0) - 64);
    }
}
