/*
 * Checks that getPinyinIndex yields, for a Latin, a Chinese and a mixed name, the initials, the
 * joined lowercase spelling and a first-letter-then-rest form, each with a trailing digit. 吕
 * spells lv because PinYin writes ü as v. Only presence is checked, not the whole list.
 */
package com.android.db;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MyFuzzyContactsSearchHelperTest {

    @Test
    public void pinyinIndexOfLatinChineseAndMixedNames() {
        List<String> latin = MyFuzzyContactsSearchHelper.getPinyinIndex("Ann Lee");
        assertTrue(latin.containsAll(List.of("al0", "annlee0", "anlee1", "Ann Lee0")));
        assertTrue(MyFuzzyContactsSearchHelper.getPinyinIndex("McDonald").contains("mcdonald0"));

        List<String> chinese = MyFuzzyContactsSearchHelper.getPinyinIndex("吕三");
        assertTrue(chinese.containsAll(List.of("ls0", "lvsan0", "lsan1", "吕三0")));

        List<String> mixed = MyFuzzyContactsSearchHelper.getPinyinIndex("Tom张");
        assertTrue(mixed.containsAll(List.of("tz0", "tomzhang0", "tmzhang1")));
    }
}
