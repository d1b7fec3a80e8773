/*
 * Reads the number character by character into a value, then writes that value back out in Chinese
 * numerals; text containing any other character is returned unchanged.
 */
package so.nice.pro.util;

/**
 * Brings a season or part number written in digits, Roman numerals (Ⅰ-Ⅻ) or Chinese numerals to one
 * form, the Chinese numeral: "2", "Ⅱ" and "二" all give "二", "12" and "十二" give "十二".
 */
public class ChineseNumeral {
    private static final String DIGITS = "零一二三四五六七八九";

    public static String convert(String number) {
        int value = 0;
        int section = 0;
        for (char c : number.toCharArray()) {
            if (c >= '0' && c <= '9') {
                section = section * 10 + (c - '0');
            } else if (c >= 'Ⅰ' && c <= 'Ⅻ') {
                // Ⅰ to Ⅻ are consecutive code points, so the offset plus one gives 1 to 12; for
                // example, Ⅻ gives 12.
                section = section * 10 + (c - 'Ⅰ' + 1);
            } else if (c == '十' || c == '百') {
                // A 十 or 百 multiplies the digits read so far, or 1 when none were read: "二十三"
                // gives 20 after 十, then 3 is added for 23.
                value += (section == 0 ? 1 : section) * (c == '十' ? 10 : 100);
                section = 0;
            } else if (DIGITS.indexOf(c) != -1) {
                section = section * 10 + DIGITS.indexOf(c);
            } else {
                return number;
            }
        }
        return toChinese(value + section);
    }

    private static String toChinese(int value) {
        if (value < 10) return String.valueOf(DIGITS.charAt(value));
        StringBuilder builder = new StringBuilder();
        if (value >= 100) {
            builder.append(DIGITS.charAt(value / 100)).append('百');
            value %= 100;
            if (value == 0) return builder.toString();
            // A zero in the tens place is spoken: 105 gives "一百零五", while 110 gives "一百一十".
            if (value < 10) return builder.append('零').append(DIGITS.charAt(value)).toString();
            builder.append(DIGITS.charAt(value / 10));
        } else if (value >= 20) {
            builder.append(DIGITS.charAt(value / 10));
        }
        builder.append('十');
        if (value % 10 != 0) builder.append(DIGITS.charAt(value % 10));
        return builder.toString();
    }
}
