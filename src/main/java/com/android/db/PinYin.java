package com.android.db;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Gives the pinyin of a character for the fuzzy index, through pinyin4j.
 */
public class PinYin {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Returns the lowercase pinyin without tone of a one-character string, the first reading of a
     * polyphone, with ü written v. A character that has no pinyin comes back as itself.
     */
    public static String getPinYin(String key) {
        String[] readings;
        try {
            readings = PinyinHelper.toHanyuPinyinStringArray(key.charAt(0), FORMAT);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // only tone marks with v are a bad combination, and FORMAT has no tone
            throw new IllegalStateException(e);
        }
        return readings == null || readings.length == 0 ? key : readings[0];
    }
}
