/*
 * Orders maps by the string stored under one key. Values starting with a CJK ideograph come first,
 * then values starting with a Latin letter, then a digit 1 to 9, then anything else. Two
 * ideograph-led values are ordered by a Traditional Chinese Collator, and any other pair from the
 * same group by case-sensitive String.compareTo.
 */
package tw.org.fennefen.phonereg;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class MapKeyComparator implements Comparator
{
    private String key;
    public MapKeyComparator(String key) { this.key = key; }

    @SuppressWarnings("unchecked")
    public int compareEntries(HashMap<String, String> object1, HashMap<String, String> object2)
    {
        // Both maps must hold a non-empty value under key; a missing or empty value makes
        // toLowerCase or charAt(0) throw.
        String str1 = object1.get(key);
        String str2 = object2.get(key);
        char[] initial = new char[] {str1.toLowerCase().charAt(0), str2.toLowerCase().charAt(0)};
        String[] origin = new String[] {str1.substring(0, 1), str2.substring(0, 1)};
        int[] lang = new int[] {1, 1};


        for(int i = 0;i < 2; i++)
        {
            if(origin[i].matches("[\\u4E00-\\u9FA5]+"))
            {
                lang[i] = 1;
            }
            else if(initial[i] >= 'a' && initial[i] <= 'z')
            {
                lang[i] = 2;
            }
            else if(initial[i] >= '1' && initial[i] <= '9')
            {
                lang[i] = 3;
            }
            else {
                lang[i] = 4;
            }
        }

        if(lang[0] == 1 && lang[1] == 1) {
            return Collator.getInstance(Locale.TRADITIONAL_CHINESE).compare(str1, str2);
        }
        else if(lang[0] == lang[1]) {
            return str1.compareTo(str2);
        }
        else {
            // Group numbers give the order across groups: "apple" (group 2) against "42" (group 3)
            // yields -1. A leading '0' is outside the digit range and lands in group 4.
            return lang[0] - lang[1];
        }
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        return compareEntries((HashMap<String, String>)object1, (HashMap<String, String>)object2);
    }
}
