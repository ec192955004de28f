/*
 * Holds seven static code-point sets (base characters, ideographic, combining, digits, extenders,
 * legal characters and white space) and answers membership questions about one int code point.
 * initCharTypes must run before any query. It builds each set in a private init method that
 * creates a new CharType and feeds it ranges through addRange. The is* methods then call
 * isInRanges on the matching field. The composite tests combine these sets: isLetter joins base
 * and ideographic characters, and the two name-character tests add digits, combining characters,
 * extenders and a few ASCII punctuation values.
 */
package com.torberel.portal.prt.service.soap.util;

// Checks characters against the character classes of the XML specification
public class CharTypeSolver
{

    /**
     * Filled only by initBaseChar, and like every set field here it stays null until initCharTypes
     * runs. Until then isBaseChar, isLetter and both name tests throw NullPointerException.
     */
    private static CharType mm_baseChar;

    private static CharType mm_ideographic;

    private static CharType mm_combiningChar;

    private static CharType mm_digit;

    private static CharType mm_extender;

    /**
     * Legal-character set read by isChar. It is the only set whose upper range reaches past
     * 0xFFFF.
     */
    private static CharType mm_char;
    
    /**
     * Four single values read by isWhiteSpace. None of them belongs to any set used by the name
     * tests.
     */
    private static CharType mm_whiteSpace;

    /**
     * Each init method assigns a new CharType before adding ranges, so a repeated call replaces
     * every set instead of adding to the old one. No init method reads another set, so the seven
     * calls have no required order.
     */
    public static void initCharTypes()
    {
        initBaseChar();
        initIdeographic();
        initCombiningChar();
        initDigit();
        initExtender();
        initChar();
        initWhiteSpace();
    }

    private static void initBaseChar()
    {
        // Two-argument calls give the low and high bound of a block. The one-argument form is used
        // where the table lists a lone value, such as 0x0386. Blocks are split wherever the table
        // leaves gaps: 0x00D7 and 0x00F7 fall between the bounds of 0x00C0-0x00D6, 0x00D8-0x00F6
        // and 0x00F8-0x00FF, so they are not base characters.
        mm_baseChar = new CharType();
        mm_baseChar.addRange(0x0041, 0x005A); // basic Latin : 0041-005A, 0061-007A
        mm_baseChar.addRange(0x0061, 0x007A);
        mm_baseChar.addRange(0x00C0, 0x00D6); // Latin-1 00C0-00D6, 00D8-00F6,
                                              // 00F8-00FF
        mm_baseChar.addRange(0x00D8, 0x00F6);
        mm_baseChar.addRange(0x00F8, 0x00FF);
        mm_baseChar.addRange(0x0100, 0x0131); // latin extend 0100-0131 0134-013E
                                              // 0141-0148 014A-017E
        mm_baseChar.addRange(0x0134, 0x013E);
        mm_baseChar.addRange(0x0141, 0x0148);
        mm_baseChar.addRange(0x014A, 0x017E);
        mm_baseChar.addRange(0x0180, 0x01C3); // latin extended 0180-01C3, 01CD-01F0
                                              // 01F4 - 01F5 01Fa - 0217
        mm_baseChar.addRange(0x01CD, 0x01F0);
        mm_baseChar.addRange(0x01F4, 0x01F5);
        mm_baseChar.addRange(0x01FA, 0x0217);
        mm_baseChar.addRange(0x0250, 0x02A8); // IPA extensions 0250-02A8
        mm_baseChar.addRange(0x02BB, 0x02C1);
        mm_baseChar.addRange(0x0386); // greek 0386, 0388, ...
        mm_baseChar.addRange(0x0388, 0x038A);
        mm_baseChar.addRange(0x038C); // greek 038C ...
        mm_baseChar.addRange(0x038E, 0x03A1); // greek 038E-03A1 03A3-03CE
        mm_baseChar.addRange(0x03A3, 0x03CE);
        mm_baseChar.addRange(0x03D0, 0x03D6); // greek 03D0 - 3D6 03DA 03DC 03DE 03E0
                                              // 03E2 - 03F3
        mm_baseChar.addRange(0x03DA);
        mm_baseChar.addRange(0x03DC);
        mm_baseChar.addRange(0x03DE);
        mm_baseChar.addRange(0x03E0);
        mm_baseChar.addRange(0x03E2, 0x03F3);
        mm_baseChar.addRange(0x0401, 0x040C); // cyrillic 0401-040C 040E-044F
                                              // 0451-045C 045E-0481
        mm_baseChar.addRange(0x040E, 0x044F);
        mm_baseChar.addRange(0x0451, 0x045C);
        mm_baseChar.addRange(0x045E, 0x0481);
        mm_baseChar.addRange(0x0490, 0x04C4); // cyrillic 0490-04C4 04C7-04C8 04CB-04CC
                                              // 04D0-04EB 04EE-F5 04F8-F9
        mm_baseChar.addRange(0x04C7, 0x04C8);
        mm_baseChar.addRange(0x04CB, 0x04CC);
        mm_baseChar.addRange(0x04D0, 0x04EB);
        mm_baseChar.addRange(0x04EE, 0x04F5);
        mm_baseChar.addRange(0x04F8, 0x04F9);
        mm_baseChar.addRange(0x0531, 0x0556); // armenian extend 0531-0556 0559
                                              // 0561-0586
        mm_baseChar.addRange(0x0559);
        mm_baseChar.addRange(0x0561, 0x0586);
        mm_baseChar.addRange(0x05D0, 0x05EA); // hebrew 05D0-05EA 05F0-05F2
        mm_baseChar.addRange(0x05F0, 0x05F2);
        mm_baseChar.addRange(0x0621, 0x063A); // arabic 0621-063A 0641-064A
        mm_baseChar.addRange(0x0641, 0x064A);
        mm_baseChar.addRange(0x0671, 0x06B7); // arabic 0671-06B7 06BA-06BE 06C0-06CE
                                              // 06D0-06D3
        mm_baseChar.addRange(0x06BA, 0x06BE);
        mm_baseChar.addRange(0x06C0, 0x06CE);
        mm_baseChar.addRange(0x06D0, 0x06D3);
        mm_baseChar.addRange(0x06D5);
        mm_baseChar.addRange(0x06E5, 0x06E6);
        mm_baseChar.addRange(0x0905, 0x0939); // devanagari 0905-0939
        mm_baseChar.addRange(0x093D);
        mm_baseChar.addRange(0x0958, 0x0961);
        mm_baseChar.addRange(0x0985, 0x098C); // bengali
        mm_baseChar.addRange(0x098F, 0x0990);
        mm_baseChar.addRange(0x0993, 0x09A8);
        mm_baseChar.addRange(0x09AA, 0x09B0);
        mm_baseChar.addRange(0x09B2);
        mm_baseChar.addRange(0x09B6, 0x09B9);
        mm_baseChar.addRange(0x09DC, 0x09DD);
        mm_baseChar.addRange(0x09DF, 0x09E1);
        mm_baseChar.addRange(0x09F0, 0x09F1);
        mm_baseChar.addRange(0x0A05, 0x0A0A); // gurmukhram
        mm_baseChar.addRange(0x0A0F, 0x0A10);
        mm_baseChar.addRange(0x0A13, 0x0A28);
        mm_baseChar.addRange(0x0A2A, 0x0A30);
        mm_baseChar.addRange(0x0A32, 0x0A33);
        mm_baseChar.addRange(0x0A35, 0x0A36);
        mm_baseChar.addRange(0x0A38, 0x0A39);
        mm_baseChar.addRange(0x0A59, 0x0A5C);
        mm_baseChar.addRange(0x0A5E);
        mm_baseChar.addRange(0x0A72, 0x0A74);
        mm_baseChar.addRange(0x0A85, 0x0A8B); // gujarati
        mm_baseChar.addRange(0x0A8D);
        mm_baseChar.addRange(0x0A8F, 0x0A91);
        mm_baseChar.addRange(0x0A93, 0x0AA8);
        mm_baseChar.addRange(0x0AAA, 0x0AB0);
        mm_baseChar.addRange(0x0AB2, 0x0AB3);
        mm_baseChar.addRange(0x0AB5, 0x0AB9);
        mm_baseChar.addRange(0x0ABD);
        mm_baseChar.addRange(0x0AE0);
        mm_baseChar.addRange(0x0B05, 0x0B0C); // oriya
        mm_baseChar.addRange(0x0B0F, 0x0B10);
        mm_baseChar.addRange(0x0B13, 0x0B28);
        mm_baseChar.addRange(0x0B2A, 0x0B30);
        mm_baseChar.addRange(0x0B32, 0x0B33);
        mm_baseChar.addRange(0x0B36, 0x0B39);
        mm_baseChar.addRange(0x0B3D);
        mm_baseChar.addRange(0x0B5C, 0x0B5D);
        mm_baseChar.addRange(0x0B5F, 0x0B61);
        mm_baseChar.addRange(0x0B85, 0x0B8A); // tamil
        mm_baseChar.addRange(0x0B8E, 0x0B90);
        mm_baseChar.addRange(0x0B92, 0x0B95);
        mm_baseChar.addRange(0x0B99, 0x0B9A);
        mm_baseChar.addRange(0x0B9C);
        mm_baseChar.addRange(0x0B9E, 0x0B9F);
        mm_baseChar.addRange(0x0BA3, 0x0BA4);
        mm_baseChar.addRange(0x0BA8, 0x0BAA);
        mm_baseChar.addRange(0x0BAE, 0x0BB5);
        mm_baseChar.addRange(0x0BB7, 0x0BB9);
        mm_baseChar.addRange(0x0C05, 0x0C0C); // telegu
        mm_baseChar.addRange(0x0C0E, 0x0C10);
        mm_baseChar.addRange(0x0C12, 0x0C28);
        mm_baseChar.addRange(0x0C2A, 0x0C33);
        mm_baseChar.addRange(0x0C35, 0x0C39);
        mm_baseChar.addRange(0x0C60, 0x0C61);
        mm_baseChar.addRange(0x0C85, 0x0C8C); // kannada
        mm_baseChar.addRange(0x0C8E, 0x0C90);
        mm_baseChar.addRange(0x0C92, 0x0CA8);
        mm_baseChar.addRange(0x0CAA, 0x0CB3);
        mm_baseChar.addRange(0x0CB5, 0x0CB9);
        mm_baseChar.addRange(0x0CDE);
        mm_baseChar.addRange(0x0CE0, 0x0CE1);
        mm_baseChar.addRange(0x0D05, 0x0D0C); // malayalam
        mm_baseChar.addRange(0x0D0E, 0x0D10);
        mm_baseChar.addRange(0x0D12, 0x0D28);
        mm_baseChar.addRange(0x0D2A, 0x0D39);
        mm_baseChar.addRange(0x0D60, 0x0D61);
        // Thai base characters interleave with combining marks. 0x0E31 and 0x0E34-0x0E3A go into
        // mm_combiningChar instead, so isLetter(0x0E31) is false while isNCNameChar(0x0E31) is
        // still true.
        mm_baseChar.addRange(0x0E01, 0x0E2E); // thai
        mm_baseChar.addRange(0x0E30);
        mm_baseChar.addRange(0x0E32, 0x0E33);
        mm_baseChar.addRange(0x0E40, 0x0E45);
        mm_baseChar.addRange(0x0E81, 0x0E82); // lao
        mm_baseChar.addRange(0x0E84);
        mm_baseChar.addRange(0x0E87, 0x0E88);
        mm_baseChar.addRange(0x0E8A);
        mm_baseChar.addRange(0x0E8D);
        mm_baseChar.addRange(0x0E94, 0x0E97);
        mm_baseChar.addRange(0x0E99, 0x0E9F);
        mm_baseChar.addRange(0x0EA1, 0x0EA3);
        mm_baseChar.addRange(0x0EA5);
        mm_baseChar.addRange(0x0EA7);
        mm_baseChar.addRange(0x0EAA, 0x0EAB);
        mm_baseChar.addRange(0x0EAD, 0x0EAE);
        mm_baseChar.addRange(0x0EB0);
        mm_baseChar.addRange(0x0EB2, 0x0EB3);
        mm_baseChar.addRange(0x0EBD);
        mm_baseChar.addRange(0x0EC0, 0x0EC4);
        mm_baseChar.addRange(0x0F40, 0x0F47); // tibetan
        mm_baseChar.addRange(0x0F49, 0x0F69);
        mm_baseChar.addRange(0x10A0, 0x10C5); // gerogian 10A0-10C5 10D0-10F6
        mm_baseChar.addRange(0x10D0, 0x10F6);
        // Hangul jamo are listed almost entirely as lone values or short pairs. Skipping a call
        // here silently drops that value from isLetter and both name tests.
        mm_baseChar.addRange(0x1100); // unicode hangul character set
        mm_baseChar.addRange(0x1102, 0x1103);
        mm_baseChar.addRange(0x1105, 0x1107);
        mm_baseChar.addRange(0x1109);
        mm_baseChar.addRange(0x110B, 0x110C);
        mm_baseChar.addRange(0x110E, 0x1112);
        mm_baseChar.addRange(0x113C);
        mm_baseChar.addRange(0x113E);
        mm_baseChar.addRange(0x1140);
        mm_baseChar.addRange(0x114C);
        mm_baseChar.addRange(0x114E);
        mm_baseChar.addRange(0x1150);
        mm_baseChar.addRange(0x1154, 0x1155);
        mm_baseChar.addRange(0x1159);
        mm_baseChar.addRange(0x115F, 0x1161);
        mm_baseChar.addRange(0x1163);
        mm_baseChar.addRange(0x1165);
        mm_baseChar.addRange(0x1167);
        mm_baseChar.addRange(0x1169);
        mm_baseChar.addRange(0x116D, 0x116E);
        mm_baseChar.addRange(0x1172, 0x1173);
        mm_baseChar.addRange(0x1175);
        mm_baseChar.addRange(0x119E);
        mm_baseChar.addRange(0x11A8);
        mm_baseChar.addRange(0x11AB);
        mm_baseChar.addRange(0x11AE, 0x11AF);
        mm_baseChar.addRange(0x11B7, 0x11B8);
        mm_baseChar.addRange(0x11BA);
        mm_baseChar.addRange(0x11BC, 0x11C2);
        mm_baseChar.addRange(0x11EB);
        mm_baseChar.addRange(0x11F0);
        mm_baseChar.addRange(0x11F9);
        mm_baseChar.addRange(0x1E00, 0x1E9B); // latin extended
        mm_baseChar.addRange(0x1EA0, 0x1EF9);
        mm_baseChar.addRange(0x1F00, 0x1F15); // greek extended
        mm_baseChar.addRange(0x1F18, 0x1F1D);
        mm_baseChar.addRange(0x1F20, 0x1F45);
        mm_baseChar.addRange(0x1F48, 0x1F4D);
        mm_baseChar.addRange(0x1F50, 0x1F57);
        mm_baseChar.addRange(0x1F59);
        mm_baseChar.addRange(0x1F5B);
        mm_baseChar.addRange(0x1F5D);
        mm_baseChar.addRange(0x1F5F, 0x1F7D);
        mm_baseChar.addRange(0x1F80, 0x1FB4);
        mm_baseChar.addRange(0x1FB6, 0x1FBC);
        mm_baseChar.addRange(0x1FBE);
        mm_baseChar.addRange(0x1FC2, 0x1FC4);
        mm_baseChar.addRange(0x1FC6, 0x1FCC);
        mm_baseChar.addRange(0x1FD0, 0x1FD3);
        mm_baseChar.addRange(0x1FD6, 0x1FDB);
        mm_baseChar.addRange(0x1FE0, 0x1FEC);
        mm_baseChar.addRange(0x1FF2, 0x1FF4);
        mm_baseChar.addRange(0x1FF6, 0x1FFC);
        // Lone values placed between the Greek extended block and 0x2180-0x2182, each with its own
        // call because the neighbouring values are excluded.
        mm_baseChar.addRange(0x2126);
        mm_baseChar.addRange(0x212A, 0x212B);
        mm_baseChar.addRange(0x212E);
        mm_baseChar.addRange(0x2180, 0x2182);
        mm_baseChar.addRange(0x3041, 0x3094); // japanese hiragana
        mm_baseChar.addRange(0x30A1, 0x30FA); // japanse katakana
        mm_baseChar.addRange(0x3105, 0x312C); // bopomofo
        // 0xD7A3 stays below 0xD800, so this whole block also lies inside the mm_char range
        // 0x20-0xD7FF. For example, isLetter(0xAC00) is true through this set.
        mm_baseChar.addRange(0xAC00, 0xD7A3); // hangul syllables
    }

    private static void initIdeographic()
    {
        // Kept apart from the base characters so isLetter can be answered by either set. For
        // 0x4E00, isBaseChar is false and isIdeographic is true, so isLetter and both
        // name-character tests return true. 0x3007 and 0x3021-0x3029 lie outside the main
        // 0x4E00-0x9FA5 block and need their own calls.
        mm_ideographic = new CharType();
        mm_ideographic.addRange(0x4E00, 0x9FA5);
        mm_ideographic.addRange(0x3007);
        mm_ideographic.addRange(0x3021, 0x3029);
    }

    private static void initCombiningChar()
    {
        mm_combiningChar = new CharType();
        // Combining marks count for the name-character tests but not for isLetter:
        // isLetter(0x0300) is false while isNCNameChar(0x0300) and isNameChar(0x0300) are true.
        mm_combiningChar.addRange(0x0300, 0x0345); // 0300-0345
        mm_combiningChar.addRange(0x0360, 0x0361);
        mm_combiningChar.addRange(0x0483, 0x0486); //483-0486
        mm_combiningChar.addRange(0x0591, 0x05A1); // 0591-05A1 05A3-05B9 05BB-05BD
        mm_combiningChar.addRange(0x05A3, 0x05B9);
        mm_combiningChar.addRange(0x05BB, 0x05BD);
        mm_combiningChar.addRange(0x05BF);
        mm_combiningChar.addRange(0x05C1, 0x05C2);
        mm_combiningChar.addRange(0x05C4);
        mm_combiningChar.addRange(0x064B, 0x0652); // 064b - 0652
        mm_combiningChar.addRange(0x0670); // 0670
        // These three calls have adjacent bounds (06DC/06DD and 06DF/06E0), so together they cover
        // 0x06D6 through 0x06E4 without a gap. Base character 0x06D5 sits just below, and base
        // characters 0x06E5-0x06E6 sit just above.
        mm_combiningChar.addRange(0x06D6, 0x06DC); // 06d6 - 6dc
        mm_combiningChar.addRange(0x06DD, 0x06DF); // 06dd - 6df
        mm_combiningChar.addRange(0x06E0, 0x06E4); // 06e0 - 6e4
        mm_combiningChar.addRange(0x06E7, 0x06E8); // 06e7 - 6e8
        mm_combiningChar.addRange(0x06EA, 0x06ED); // 06ea - 6ed
        mm_combiningChar.addRange(0x0901, 0x0903); // 0901 - 0903
        mm_combiningChar.addRange(0x093C); // 093c
        mm_combiningChar.addRange(0x093E, 0x094C); // 093e - 094c
        mm_combiningChar.addRange(0x094D); // 094d
        mm_combiningChar.addRange(0x0951, 0x0954); // 0951 - 0954
        mm_combiningChar.addRange(0x0962, 0x0963); // 0962 - 0963
        mm_combiningChar.addRange(0x0981, 0x0983); // 0981 - 0983
        mm_combiningChar.addRange(0x09BC);
        mm_combiningChar.addRange(0x09BE);
        mm_combiningChar.addRange(0x09BF);
        mm_combiningChar.addRange(0x09C0, 0x09C4); // 9c0 - 9c4
        mm_combiningChar.addRange(0x09C7, 0x09C8); // 9c7 - 9c8
        mm_combiningChar.addRange(0x09CB, 0x09CD); // 9cb - 9cd
        mm_combiningChar.addRange(0x09D7); // 9d7
        mm_combiningChar.addRange(0x09E2, 0x09E3); // 9e2 - 9e3
        mm_combiningChar.addRange(0x0A02); // a02
        mm_combiningChar.addRange(0x0A3C); // a3c
        mm_combiningChar.addRange(0x0A3E); // a3e
        mm_combiningChar.addRange(0x0A3F); // a3f
        mm_combiningChar.addRange(0x0A40, 0x0A42); // a40 - a42
        mm_combiningChar.addRange(0x0A47, 0x0A48); // a47 - a48
        mm_combiningChar.addRange(0x0A4B, 0x0A4D); // a4b - a4d
        mm_combiningChar.addRange(0x0A70, 0x0A71); // a70 - 0a71
        mm_combiningChar.addRange(0x0A81, 0x0A83); // a81 - a83
        mm_combiningChar.addRange(0x0ABC); // abc
        mm_combiningChar.addRange(0x0ABE, 0x0AC5); // abe - ac5
        mm_combiningChar.addRange(0x0AC7, 0x0AC9); // ac7 - ac9
        mm_combiningChar.addRange(0x0ACB, 0x0ACD); // acb - acd
        mm_combiningChar.addRange(0x0B01, 0x0B03); // b01 - b03
        mm_combiningChar.addRange(0x0B3C); // b3c
        mm_combiningChar.addRange(0x0B3E, 0x0B43); // b3e - b43
        mm_combiningChar.addRange(0x0B47, 0x0B48); // b47 - b48
        mm_combiningChar.addRange(0x0B4B, 0x0B4D); // b4b - b4d
        mm_combiningChar.addRange(0x0B56, 0x0B57); // b56 - b57
        mm_combiningChar.addRange(0x0B82, 0x0B83); // b82 - b83
        mm_combiningChar.addRange(0x0BBE, 0x0BC2); // bbe - bc2
        mm_combiningChar.addRange(0x0BC6, 0x0BC8); // bc6 - bc8
        mm_combiningChar.addRange(0x0BCA, 0x0BCD); // bca - bcd
        mm_combiningChar.addRange(0x0BD7); // bd7
        mm_combiningChar.addRange(0x0C01, 0x0C03); // c01 - c03
        mm_combiningChar.addRange(0x0C3E, 0x0C44); // c3e - c44
        mm_combiningChar.addRange(0x0C46, 0x0C48); // c46 - c48
        mm_combiningChar.addRange(0x0C4A, 0x0C4D); // c4a - c4d
        mm_combiningChar.addRange(0x0C55, 0x0C56); // c55 - c56
        mm_combiningChar.addRange(0x0C82, 0x0C83); // c82 - c83
        mm_combiningChar.addRange(0x0CBE, 0x0CC4); // cbe - cc4
        mm_combiningChar.addRange(0x0CC6, 0x0CC8); // cc6 - cc8
        mm_combiningChar.addRange(0x0CCA, 0x0CCD); // cca - ccd
        mm_combiningChar.addRange(0x0CD5, 0x0CD6); // cd5 - cd6
        mm_combiningChar.addRange(0x0D02, 0x0D03); // d02 - d03
        mm_combiningChar.addRange(0x0D3E, 0x0D43); // d3e - d43
        mm_combiningChar.addRange(0x0D46, 0x0D48); // d46 - d48
        mm_combiningChar.addRange(0x0D4A, 0x0D4D); // d4a - d4d
        mm_combiningChar.addRange(0x0D57); // d57
        mm_combiningChar.addRange(0x0E31); // e31
        mm_combiningChar.addRange(0x0E34, 0x0E3A); // e34 - e3a
        mm_combiningChar.addRange(0x0E47, 0x0E4E); // e47 - e4e
        mm_combiningChar.addRange(0x0EB1); // eb1
        mm_combiningChar.addRange(0x0EB4, 0x0EB9); // eb4 - eb9
        mm_combiningChar.addRange(0x0EBB, 0x0EBC); // ebb - ebc
        mm_combiningChar.addRange(0x0EC8, 0x0ECD); // ec8 - ecd
        mm_combiningChar.addRange(0x0F18, 0x0F19); // f18 - f19
        mm_combiningChar.addRange(0x0F35); // f35
        mm_combiningChar.addRange(0x0F37); // f37
        mm_combiningChar.addRange(0x0F39); // f39
        mm_combiningChar.addRange(0x0F3E); // f3e
        mm_combiningChar.addRange(0x0F3F); // f3f
        mm_combiningChar.addRange(0x0F71, 0x0F84); // f71 - f84
        mm_combiningChar.addRange(0x0F86, 0x0F8B); // f86 - f8b
        mm_combiningChar.addRange(0x0F90, 0x0F95); // f90 - f95
        mm_combiningChar.addRange(0x0F97); // f97
        mm_combiningChar.addRange(0x0F99, 0x0FAD); // f99 - fad
        mm_combiningChar.addRange(0x0FB1, 0x0FB7); // fb1 - fb7
        mm_combiningChar.addRange(0x0FB9); // fb9
        mm_combiningChar.addRange(0x20D0, 0x20DC); // 20d0 - 20dc
        mm_combiningChar.addRange(0x20E1); // 20e1
        // Starts right after the ideographic run 0x3021-0x3029 but belongs to this set, so 0x302A
        // passes isNameChar without passing isLetter.
        mm_combiningChar.addRange(0x302A, 0x302F); // 302a -302f
        mm_combiningChar.addRange(0x3099); // 3099
        mm_combiningChar.addRange(0x309A);
    }

    private static void initDigit()
    {
        // Only 0x30-0x39 is ASCII. Each other block is a run of ten values for one script, except
        // 0x0BE7-0x0BEF, which has nine. Digits pass isNameChar and isNCNameChar but not isLetter.
        mm_digit = new CharType();
        mm_digit.addRange(0x0030, 0x0039); // 0030 - 0039
        mm_digit.addRange(0x0660, 0x0669); // arabic indic digits 0660-0669
        mm_digit.addRange(0x06F0, 0x06F9); // arabic extended indic digits
                                           // 06f0-06f9
        mm_digit.addRange(0x0966, 0x096F); // devanagari 0966 -096f
        mm_digit.addRange(0x09E6, 0x09EF); // bengali 09e6-09ef
        mm_digit.addRange(0x0A66, 0x0A6F); // gurmukiram 0a66-0a6f
        mm_digit.addRange(0x0AE6, 0x0AEF); // gujarati 0ae6-0aef
        mm_digit.addRange(0x0B66, 0x0B6F); // oriya 0b66 - 0b6f
        mm_digit.addRange(0x0BE7, 0x0BEF); // tamil 0be7 - 0bef
        mm_digit.addRange(0x0C66, 0x0C6F); // telegu 0c66 - 0c6f
        mm_digit.addRange(0x0CE6, 0x0CEF); // kannada 0ce6 - 0cef
        mm_digit.addRange(0x0D66, 0x0D6F); // malleyam 0d66 - 0d6f
        mm_digit.addRange(0x0E50, 0x0E59); // thai 0e50 - 0e59
        mm_digit.addRange(0x0ED0, 0x0ED9); // lao 0ed0 - 0ed9
        mm_digit.addRange(0x0F20, 0x0F29); // tibetan 0f20 - 0f29
    }

    private static void initExtender()
    {
        mm_extender = new CharType();
        // 0xB7 is the only extender below 0x0100. Like the other extenders, it counts for the
        // name-character tests but not for isLetter or isDigit.
        mm_extender.addRange(0xB7); // b7
        mm_extender.addRange(0x02D0); // 2d0
        mm_extender.addRange(0x02D1); // 2d1
        mm_extender.addRange(0x0387); // 387
        mm_extender.addRange(0x0640); // 640
        mm_extender.addRange(0x0E46); // e46
        mm_extender.addRange(0x0EC6); // ec6
        mm_extender.addRange(0x3005); // 3005
        mm_extender.addRange(0x3031, 0x3035); // 3031 - 3035
        mm_extender.addRange(0x309D, 0x309E); // 309d - 309e
        mm_extender.addRange(0x30FC, 0x30FE); // 30fc - 30fe
    }

    private static void initChar()
    {
        // Built from three single values and three blocks. Tab, line feed and carriage return are
        // the only values below 0x20 that it accepts.
        mm_char = new CharType();
        mm_char.addRange(0x9); // 9
        mm_char.addRange(0xA); // a
        mm_char.addRange(0xD); // d
        // The values 0xD800-0xDFFF (the UTF-16 surrogate range), 0xFFFE and 0xFFFF fall outside
        // these ranges, so isChar rejects them.
        mm_char.addRange(0x20, 0xD7FF); // two unicode sets
        mm_char.addRange(0xE000, 0xFFFD); // but for simplicity treated as one big set
        // Values above 0xFFFF can be tested only when the caller passes a full code point, for
        // example one from String.codePointAt. A Java char never exceeds 0xFFFF.
        mm_char.addRange(0x10000, 0x10FFFF);
    }
    
    private static void initWhiteSpace()
    {
        // A subset of mm_char made of space, tab, carriage return and line feed, each added as a
        // single value.
        mm_whiteSpace = new CharType();
        mm_whiteSpace.addRange(0x20);
        mm_whiteSpace.addRange(0x9);
        mm_whiteSpace.addRange(0xD);
        mm_whiteSpace.addRange(0xA);
        
    }

    /**
     * Differs from isNameChar only in rejecting 0x3A (colon). For 0x3A no set matches and no
     * punctuation test here matches, so isNCNameChar(0x3A) is false, while isNameChar(0x3A) is
     * true through its last test. The tests short-circuit left to right, so a letter never reaches
     * the digit, combining or extender lookups.
     */
    public static boolean isNCNameChar(int unicodeChar)
    {
        return isLetter(unicodeChar) || isDigit(unicodeChar) || isCombiningChar(unicodeChar) || isExtender(unicodeChar)
                || unicodeChar == 0x2E || unicodeChar == 0x2D || unicodeChar == 0x5F;// checking for ".", "-" and "_"
    }

    /**
     * Accepts every value isNCNameChar accepts, plus 0x3A. The colon test is reached only after
     * all four set lookups have failed.
     */
    public static boolean isNameChar(int unicodeChar)
    {
        return isLetter(unicodeChar) || isDigit(unicodeChar) || isCombiningChar(unicodeChar) || isExtender(unicodeChar)
                || unicodeChar == 0x2E || unicodeChar == 0x2D || unicodeChar == 0x5F || unicodeChar == 0x3A;// checking for ".", "-", ":" and "_"
    }

    /**
     * For 0x41 the base-char lookup already returns true. The ideographic set is consulted only
     * when that lookup fails.
     */
    public static boolean isLetter(int unicodeChar)
    {
        return isBaseChar(unicodeChar) || isIdeographic(unicodeChar);
    }

    public static boolean isBaseChar(int unicodeChar)
    {
        // mm_baseChar is still null if initCharTypes has not run, so this line then throws
        // NullPointerException. Each lookup method below dereferences its field the same way.
        return mm_baseChar.isInRanges(unicodeChar);
    }

    public static boolean isIdeographic(int unicodeChar)
    {
        return mm_ideographic.isInRanges(unicodeChar);
    }

    public static boolean isCombiningChar(int unicodeChar)
    {
        return mm_combiningChar.isInRanges(unicodeChar);
    }

    public static boolean isDigit(int unicodeChar)
    {
        return mm_digit.isInRanges(unicodeChar);
    }

    public static boolean isExtender(int unicodeChar)
    {
        return mm_extender.isInRanges(unicodeChar);
    }

    public static boolean isChar(int unicodeChar)
    {
        // Checks the legal-character set, not names. White space passes this test but fails every
        // name test, because 0x20, 0x9, 0xA and 0xD are in none of the name sets and match none of
        // the punctuation values.
        return mm_char.isInRanges(unicodeChar);
    }
    
    public static boolean isWhiteSpace(int unicodeChar){
    	return mm_whiteSpace.isInRanges(unicodeChar);
    }

    /**
     * Builds the sets and prints one lookup as a manual check. initCharTypes runs before the
     * query, so the lookup finds its field filled.
     */
    public static void main(String[] args)
    {
        try
        {
            System.out.println("Initializing char types ....");
            initCharTypes();
            System.out.println("Initializing done");
            // 0x0031 is the digit '1'. It lies in the digit range 0x30-0x39 and below 0x41, where
            // the lowest base-char range starts, so isBaseChar reports false for it. The char is
            // widened to int for the call.
            char c = 0x0031;
            System.out.println("Rep:" + isBaseChar(c));
            System.out.println("Char type solver done");
        }
        catch (Exception e)
        {
            // The stack trace is printed and nothing is rethrown, so main returns normally even
            // when a lookup fails.
            e.printStackTrace();
        }

    }
}
