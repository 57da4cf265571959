// Stand-in for the vendor's pinyin helper, handing on to pinyin4j: a Chinese character becomes a
// token of its pinyin (tone mark dropped), a run of other characters one token of itself.
package miui.util;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;

public class HanziToPinyin {
    private static final HanziToPinyin instance = new HanziToPinyin();

    public static class Token {
        public String source;
        public String target;

        Token(String source, String target) {
            this.source = source;
            this.target = target;
        }
    }

    public static HanziToPinyin getInstance() {
        return instance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        StringBuilder run = new StringBuilder();
        for (char c : input.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin == null || pinyin.length == 0) {
                run.append(c);
                continue;
            }
            if (run.length() > 0) {
                tokens.add(new Token(run.toString(), run.toString()));
                run.setLength(0);
            }
            tokens.add(new Token(String.valueOf(c), pinyin[0].replaceAll("[0-9]", "")));
        }
        if (run.length() > 0) {
            tokens.add(new Token(run.toString(), run.toString()));
        }
        return tokens;
    }
}
