package tw.com.renberio.mebookv3;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.SyEditText;
import tw.com.soyong.utility.StringBuilderUtil;

/**
 * Reading screen that turns paragraphs into HTML with optional word highlighting, and listens for
 * text selection, player events and speed changes.
 */
public class ReadingContentActivity extends AppCompatActivity implements SyEditText.SelectionListener, PlayerController.OnPlayerEventListener, SleepLearningDialog.OnSpeedChangeListener {
    /**
     * Hex RGB values without '#', which the span markup adds. HIGHLIGHTn goes with score bit n-1.
     */
    private static final String HIGHLIGHT1_COLOR = "ebafc9";
    private static final String HIGHLIGHT2_COLOR = "ff9974";
    private static final String HIGHLIGHT3_COLOR = "d8bd00";
    private static final String HIGHLIGHT4_COLOR = "a8cc33";
    private static final String HIGHLIGHT5_COLOR = "33c74c";
    private static final String HIGHLIGHT6_COLOR = "33b9c7";
    private static final String HIGHLIGHT7_COLOR = "3d99ff";
    private static final String HIGHLIGHT8_COLOR = "9d8bff";

    private static final String HIGHLIGHT_SYSTEM_COLOR = "b98dff";

    private int currentIndex = 0;

    private boolean autoSwitchEnable = false;

    /**
     * Picks a color from one nibble of level, chosen by highlightStyle (1: 0xf000, 2: 0xf00, 3:
     * 0xf0, 0: 0xf). A color is given only if score has the bit for that index set: index n needs
     * bit n-1. With style 0, level 0x23 and score 0x04, the nibble is 3 and bit 2 is set, giving
     * HIGHLIGHT3_COLOR. Returns null when the style, index or bit does not match.
     */
    private String resolveHighlightColor(int highlightStyle, int level, int score) {
        String color = null;
        switch (highlightStyle) {
            case 1:
                switch (highLevelIndex(level & 0xf000)) {
                    case 1:
                        if ((score & 1) != 0) color = ReadingContentActivity.HIGHLIGHT1_COLOR;
                        break;
                    case 2:
                        if ((score & 2) != 0) color = ReadingContentActivity.HIGHLIGHT2_COLOR;
                        break;
                    case 3:
                        if ((score & 4) != 0) color = ReadingContentActivity.HIGHLIGHT3_COLOR;
                        break;
                }
                break;
            case 2:
                switch (midLevelIndex(level & 0xf00)) {
                    case 1:
                        if ((score & 1) != 0) color = ReadingContentActivity.HIGHLIGHT1_COLOR;
                        break;
                    case 2:
                        if ((score & 2) != 0) color = ReadingContentActivity.HIGHLIGHT2_COLOR;
                        break;
                    case 3:
                        if ((score & 4) != 0) color = ReadingContentActivity.HIGHLIGHT3_COLOR;
                        break;
                    case 4:
                        if ((score & 8) != 0) color = ReadingContentActivity.HIGHLIGHT4_COLOR;
                        break;
                    case 5:
                        if ((score & 0x10) != 0) color = ReadingContentActivity.HIGHLIGHT5_COLOR;
                        break;
                    case 6:
                        if ((score & 0x20) != 0) color = ReadingContentActivity.HIGHLIGHT6_COLOR;
                        break;
                }
                break;
            case 3:
                switch (systemLevelIndex(level & 0xf0)) {
                    case 1:
                        if ((score & 1) != 0) color = ReadingContentActivity.HIGHLIGHT_SYSTEM_COLOR;
                        break;
                }
                break;
            case 0:
                lowLevelIndex(level & 0xf);
                switch (level & 0xf) {
                    case 1:
                        if ((score & 1) != 0) color = ReadingContentActivity.HIGHLIGHT1_COLOR;
                        break;
                    case 2:
                        if ((score & 2) != 0) color = ReadingContentActivity.HIGHLIGHT2_COLOR;
                        break;
                    case 3:
                        if ((score & 4) != 0) color = ReadingContentActivity.HIGHLIGHT3_COLOR;
                        break;
                    case 4:
                        if ((score & 8) != 0) color = ReadingContentActivity.HIGHLIGHT4_COLOR;
                        break;
                    case 5:
                        if ((score & 0x10) != 0) color = ReadingContentActivity.HIGHLIGHT5_COLOR;
                        break;
                    case 6:
                        if ((score & 0x20) != 0) color = ReadingContentActivity.HIGHLIGHT6_COLOR;
                        break;
                    case 7:
                        if ((score & 0x40) != 0) color = ReadingContentActivity.HIGHLIGHT7_COLOR;
                        break;
                    case 8:
                        if ((score & 0x80) != 0) color = ReadingContentActivity.HIGHLIGHT8_COLOR;
                        break;
                }
                break;
        }
        return color;
    }

    /**
     * A null color leaves the word plain. The suffix always sits outside the span: ("ebafc9",
     * "cat", ".") gives <span style="background-color:#ebafc9;">cat</span>.
     */
    private String colorSpan(String color, String word, String suffix) {
        return color == null ? word + suffix : String.format("<span style=\"background-color:#%s;\">%s</span>%s", color, word, suffix);
    }

    /**
     * Same as colorSpan, with the prefix placed before the span.
     */
    private String colorSpanWithPrefix(String prefix, String color, String word, String suffix) {
        return color == null ? prefix + word + suffix : String.format("%s<span style=\"background-color:#%s;\">%s</span>%s", prefix, color, word, suffix);
    }

    /**
     * Wraps the words of sourceContent that match the entries in words with colored spans, passing
     * tags through. Returns null for null content, and the content unchanged for a null list.
     */
    private String highlightWords(String sourceContent, ArrayList<WordEntry2> words, int colorMode, int highlight) {
        if (sourceContent == null) {
            return null;
        }
        if (words == null) {
            return sourceContent;
        }
        String word1 = "";
        String word2 = "";
        String result = "";
        // Index into words. It advances only on a match, so entries must appear in the same order
        // as in the text. Once they run out, every later word is copied unchanged.
        int i = 0;
        int startPos = 0;
        boolean isAppendRequested = false;
        boolean isEOF = false;

        while (startPos < sourceContent.length()) {
            char ch = sourceContent.charAt(startPos);
            String word;
            wordBlock:
            {
                if (isWordChar(ch)) {
                    int curPos = startPos;
                    // Dots inside a word keep it whole, so "U.S.A." is read as one word. A
                    // trailing dot is split off later as a suffix.
                    while (isWordChar(ch) || '.' == ch) {
                        curPos++;
                        // The word runs to the end, so curPos equals the length and the substring
                        // below takes the rest.
                        if (curPos >= sourceContent.length()) {
                            isEOF = true;
                            break;
                        }
                        ch = sourceContent.charAt(curPos);
                    }

                    if (word1.length() > 0) {
                        if (isAppendRequested) {
                            // The word continues behind tags, so the new part is glued on with no
                            // space.
                            word1 += sourceContent.substring(startPos, curPos);
                            word2 += sourceContent.substring(startPos, curPos);
                            isAppendRequested = false;
                            word = word1;
                        } else {
                            // A pending unmatched word is joined to this one with one space. word2
                            // grows the same way only when it is already in use.
                            word = word1 + " " + sourceContent.substring(startPos, curPos);
                            if (word2.length() > 0) {
                                word2 += " " + sourceContent.substring(startPos, curPos);
                            }
                            word1 = word;
                        }
                    } else {
                        word = sourceContent.substring(startPos, curPos);
                    }

                    // a tag right after the word: look behind it to see whether the word goes on
                    if ('<' == ch && word.charAt(word.length() - 1) != '.') {
                        startPos = curPos;

                        // Consecutive tags are consumed as one run, because the loop stops only on
                        // a '>' that is not directly followed by '<'. In "ab<b></b>cd" the whole
                        // "<b></b>" is skipped in one pass.
                        while (ch != '>' || ('>' == ch && startPos + 1 < sourceContent.length() && '<' == sourceContent.charAt(startPos + 1))) {
                            startPos++;
                            if (startPos < sourceContent.length()) {

                            } else {
                                isEOF = true;
                                break;
                            }
                            ch = sourceContent.charAt(startPos);
                        }

                        // Stays 0 when the tags run to the end of the content.
                        char next = 0;
                        if (!isEOF) {
                            startPos++;
                            if (startPos < sourceContent.length()) {
                                next = sourceContent.charAt(startPos);
                            }
                        }

                        // Everything from the end of the word up to just past the last '>'.
                        String skipped = sourceContent.substring(curPos, startPos);
                        // Tags that hold a line break or a phonetic block never join the words on
                        // either side.
                        if (!skipped.contains("<br>") && !skipped.contains("<phonetic>")) {
                            if (isWordChar(next)) {
                                // the word continues behind the tags
                                if (word2.length() == 0) {
                                    word2 = word;
                                }
                                word2 += skipped;
                                // Step back one so that the startPos++ at the end of the outer
                                // loop lands on the first word character after the tags. For
                                // "ab<b></b>cd" the next pass reads "cd", word1 becomes "abcd" and
                                // word2 becomes "ab<b></b>cd".
                                startPos--;
                                isAppendRequested = true;
                                break wordBlock;
                            }

                            if (' ' == next && word2.length() == 0) {
                                word2 = word;
                            }
                        }
                        // This forces the tag branch below to run. startPos is rewound to curPos
                        // before that branch, so the skipped tags are read again there and end up
                        // in result or in word2.
                        ch = '<';
                    }

                    String checkTarget = word.toLowerCase();
                    WordEntry2 currentWord;
                    if (i < words.size()) {
                        currentWord = words.get(i);
                    } else {
                        currentWord = null;
                    }

                    if (currentWord == null) {
                        result += word;
                    } else if (checkTarget.compareToIgnoreCase(currentWord.word) != 0) {
                        // Not an exact match: retry with trailing characters removed, then leading
                        // ones, then a final "'s".
                        boolean isMatched = false;
                        // Same text as checkTarget but in its original case. It becomes the
                        // visible text inside the span.
                        String trimmed = word;
                        while (!isMatched) {
                            char last = checkTarget.charAt(checkTarget.length() - 1);
                            String signatures = "";
                            // strip trailing punctuation and digits until the word matches
                            while ('.' == last || '-' == last || '\'' == last
                                    || last >= '0' && last <= '9') {
                                checkTarget = checkTarget.substring(0, checkTarget.length() - 1);
                                trimmed = trimmed.substring(0, trimmed.length() - 1);
                                if (word2.length() > 0) {
                                    // word2 is cut by one character per stripped character, on the
                                    // rule that the tagged text ends with the same characters as
                                    // the plain word.
                                    word2 = word2.substring(0, word2.length() - 1);
                                }
                                // Stripped characters keep their original order and are written
                                // after the closing span. For example, "end-2" matching "end"
                                // gives signatures "-2".
                                signatures = last + signatures;

                                if (checkTarget.length() != 0) {
                                    if (checkTarget.compareToIgnoreCase(currentWord.word) == 0) {
                                        i++;
                                        String color;
                                        if (highlight != 0) {
                                            if (4 == colorMode) {
                                                color = colorForWord(checkTarget, highlight);
                                            } else {
                                                color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                                            }
                                        } else {
                                            color = null;
                                        }
                                        if (word2.length() > 0) {
                                            if (color != null) {
                                                // When the joined text holds a closing tag, the part
                                                // of result from findLastTagStart onwards is moved
                                                // in front of word2, so the span takes in the
                                                // opening tag as well.
                                                if (findClosingTagIndex(word2) >= 0) {
                                                    int pos = findLastTagStart(result);
                                                    if (pos >= 0) {
                                                        String tail = result.substring(pos);
                                                        result = result.substring(0, pos);
                                                        word2 = tail + word2;
                                                    }
                                                }
                                                result += colorSpan(color, word2, signatures);
                                            } else {
                                                result += word2 + signatures;
                                            }
                                            word2 = "";
                                            isMatched = true;
                                            word1 = "";
                                            break;
                                        }
                                        if (color != null) {
                                            result += colorSpan(color, trimmed, signatures);
                                        } else {
                                            result += word;
                                        }
                                        isMatched = true;
                                        word1 = "";
                                        break;
                                    }

                                    // Only when the stripped character was an apostrophe and the
                                    // text now ends in "s" is the stem without that "s" tried, as
                                    // with "dogs'" against "dog". Otherwise stripping goes on.
                                    if ('\'' != last || 's' != checkTarget.charAt(checkTarget.length() - 1)) {
                                        last = checkTarget.charAt(checkTarget.length() - 1);
                                        continue;
                                    }
                                    String stem = checkTarget.substring(0, checkTarget.length() - 1);
                                    if (stem.compareToIgnoreCase(currentWord.word) != 0) {
                                        last = checkTarget.charAt(checkTarget.length() - 1);
                                        continue;
                                    }
                                    // plural possessive ("s'"): the "s" goes to the suffix as well
                                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                                    if (word2.length() > 0) {
                                        word2 = word2.substring(0, word2.length() - 1);
                                    }
                                    signatures = "s" + signatures;
                                    i++;
                                    String color;
                                    if (highlight != 0) {
                                        if (4 == colorMode) {
                                            color = colorForWord(stem, highlight);
                                        } else {
                                            color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                                        }
                                    } else {
                                        color = null;
                                    }
                                    if (word2.length() > 0) {
                                        if (color != null) {
                                            if (findClosingTagIndex(word2) >= 0) {
                                                int pos = findLastTagStart(result);
                                                if (pos >= 0) {
                                                    String tail = result.substring(pos);
                                                    result = result.substring(0, pos);
                                                    word2 = tail + word2;
                                                }
                                            }
                                            result += colorSpan(color, word2, signatures);
                                        } else {
                                            result += word2 + signatures;
                                        }
                                        word2 = "";
                                        word1 = "";
                                    } else {
                                        if (color != null) {
                                            result += colorSpan(color, trimmed, signatures);
                                        } else {
                                            result += word;
                                        }
                                        word1 = "";
                                    }
                                    checkTarget = stem;
                                } else {
                                    // Everything was stripped, so the word is written unchanged
                                    // and counts as handled, with i not advanced.
                                    result += word;
                                    word2 = "";
                                    word1 = "";
                                }
                                isMatched = true;
                                break;
                            }

                            String prefix;
                            if (!isMatched && checkTarget.length() > 0) {
                                char first = checkTarget.charAt(0);
                                prefix = "";
                                // strip leading punctuation and digits until the word matches
                                while ('.' == first || '-' == first || '\'' == first
                                        || first >= '0' && first <= '9') {
                                    checkTarget = checkTarget.substring(1);
                                    trimmed = trimmed.substring(1);
                                    // Leading characters go before the span. For example, "-2end"
                                    // matching "end" gives prefix "-2".
                                    prefix += first;
                                    if (checkTarget.length() == 0) {
                                        // A word made only of these characters is copied as it is
                                        // and counts as handled.
                                        result += word;
                                        word2 = "";
                                        isMatched = true;
                                        word1 = "";
                                        break;
                                    }
                                    if (checkTarget.compareToIgnoreCase(currentWord.word) == 0) {
                                        i++;
                                        String color;
                                        if (highlight != 0) {
                                            if (4 == colorMode) {
                                                color = colorForWord(checkTarget, highlight);
                                            } else {
                                                color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                                            }
                                        } else {
                                            color = null;
                                        }
                                        if (word2.length() > 0) {
                                            if (color == null) {
                                                result += prefix + word2 + signatures;
                                            } else {
                                                if (findClosingTagIndex(word2) >= 0) {
                                                    int pos = findLastTagStart(result);
                                                    if (pos >= 0) {
                                                        String tail = result.substring(pos);
                                                        result = result.substring(0, pos);
                                                        word2 = tail + word2;
                                                    }
                                                }
                                                result += colorSpanWithPrefix(prefix, color, word2, signatures);
                                            }
                                        } else if (color == null) {
                                            result += word;
                                        } else {
                                            result += colorSpanWithPrefix(prefix, color, trimmed, signatures);
                                        }
                                        word1 = "";
                                        isMatched = true;
                                        break;
                                    }
                                    first = checkTarget.charAt(0);
                                }
                            } else {
                                prefix = "";
                            }

                            // A final "'s" is kept outside the span, so "cat's" against "cat"
                            // highlights only "cat". Requiring a length above 2 keeps the stem
                            // from being empty.
                            if (!isMatched && checkTarget.length() > 2
                                    && checkTarget.substring(checkTarget.length() - 2).compareToIgnoreCase("'s") == 0) {
                                String stem = checkTarget.substring(0, checkTarget.length() - 2);
                                if (stem.compareToIgnoreCase(currentWord.word) == 0) {
                                    trimmed = trimmed.substring(0, trimmed.length() - 2);
                                    i++;
                                    String color;
                                    if (highlight != 0) {
                                        if (4 == colorMode) {
                                            color = colorForWord(stem, highlight);
                                        } else {
                                            color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                                        }
                                    } else {
                                        color = null;
                                    }
                                    // The output order is prefix, span, "'s", then any stripped
                                    // trailing characters.
                                    result = color != null
                                            ? result + String.format("%s<span style=\"background-color:#%s;\">%s</span>'s%s",
                                            prefix, color, trimmed, signatures)
                                            : result + word;
                                    isMatched = true;
                                    word1 = "";
                                }
                            }

                            if (!isMatched) {
                                // keep the word pending, it may join the next one
                                word1 = word;
                                // No form matched, so i stays put. The same entry is tried again
                                // once the next word is joined to this one with a space, which
                                // lets multi-word entries match.
                                break;
                            }
                        }
                    } else {
                        // Exact match. colorMode 4 takes its color from colorForWord, any other
                        // mode from the entry's level and the highlight mask. With highlight 0
                        // there is no color, but the entry is still consumed.
                        i++;
                        String color;
                        if (highlight != 0) {
                            if (4 == colorMode) {
                                color = colorForWord(checkTarget, highlight);
                            } else {
                                color = resolveHighlightColor(colorMode, currentWord.level, highlight);
                            }
                        } else {
                            color = null;
                        }
                        if (word2.length() > 0) {
                            if (color != null) {
                                if (findClosingTagIndex(word2) >= 0) {
                                    int pos = findLastTagStart(result);
                                    if (pos >= 0) {
                                        String tail = result.substring(pos);
                                        result = result.substring(0, pos);
                                        word2 = tail + word2;
                                    }
                                }
                                result += colorSpanWord(color, word2);
                            } else {
                                result += word2;
                            }
                            word2 = "";
                        } else {
                            result = color != null ? result + colorSpanWord(color, word) : result + word;
                        }
                        word1 = "";
                    }

                    // The word ended the content. An unmatched word stays in word1 and is written
                    // by the final return.
                    if (isEOF) {
                        break;
                    }
                    // Carry any pending word into the tag or punctuation handling below, and move
                    // back to where the word ended.
                    word = word1;
                    startPos = curPos;
                } else {
                    word = word1;
                }

                if ('<' == ch) {
                    int curPos = startPos;
                    while (ch != '>') {
                        curPos++;
                        if (curPos >= sourceContent.length()) {
                            isEOF = true;
                            break;
                        }
                        ch = sourceContent.charAt(curPos);
                    }

                    String skip = sourceContent.substring(startPos, curPos);
                    if ('>' == ch) {
                        skip += ">";
                    }

                    // a phonetic block is shown as " [...]"
                    if (skip.compareToIgnoreCase("<phonetic>") == 0) {
                        skip = " [";
                        int nPos = curPos + 1;
                        int endPos = sourceContent.indexOf("</phonetic>", nPos);
                        // Without a closing tag only " [" is written, and the phonetic text is
                        // read on as ordinary content.
                        if (endPos > 0) {
                            skip = " [" + sourceContent.substring(nPos, endPos) + "]";
                            // 11 is the length of "</phonetic>". curPos is left on its '>' so that
                            // the startPos++ at the loop end steps past it.
                            endPos += 11;
                            curPos = endPos - 1;
                        }
                    }

                    // While a word is pending, the tag travels with it in word2 so a later match
                    // can wrap it. Otherwise the tag goes straight to result.
                    if (word.length() > 0) {
                        if (word2.length() == 0) {
                            word2 = word;
                        }
                        word2 += skip;
                    } else {
                        result += skip;
                    }

                    if (isEOF) {
                        word1 = word;
                        break;
                    }
                    startPos = curPos;
                } else {
                    // Any other character ends the pending word. The word is written without
                    // color, with its tags if any, before the character.
                    if (' ' != ch) {
                        if (word.length() > 0) {
                            if (word2.length() <= 0) {
                                word2 = word;
                            }
                            result += word2;
                            word = "";
                            word2 = "";
                        }
                        result += ch;
                    } else if (0 == word.length()) {
                        result += ch;
                    }
                }
            }
            startPos++;
            word1 = word;
        }

        // A word still pending at the end is written without color, using the tagged form when
        // there is one.
        return word1.length() > 0 ? result + (word2.length() > 0 ? word2 : word1) : result;
    }



    /**
     * Returns null for a null paragraph. Empty or null text becomes " <br>" so the paragraph still
     * takes a line. The leading CRLF is inserted before the replaceAll so it is converted along
     * with the rest, and only the pair "\r\n" is targeted.
     */
    private String paragraphToHtml(Paragraph paragraph, boolean putCrlfAtFront) {
        if (paragraph == null) {
            return null;
        }

        String originalContent = paragraph.text;
        StringBuilder block;

        if(originalContent!=null && originalContent.length()>0)
        {
            block = new StringBuilder(originalContent);

            if (putCrlfAtFront) {
                block.insert(0, "\r\n");
            }

            StringBuilderUtil.replaceAll(block, "\r\n", "<br>");
        }
        else
        {
            block = new StringBuilder();
            block.append(" <br>");
        }

        return block.toString();
    }

    private String phoneticParagraphToHtml(Paragraph paragraph, boolean putCrlfAtFront, boolean isSkipLeadingSpaces, boolean isTopic) {
        if (paragraph == null) {
            return null;
        }

        String orginalContent = paragraph.phoneticText;
        StringBuilder block;

        if(orginalContent!=null && orginalContent.length()>0)
        {
            // Trimming comes after the emptiness check, so whitespace-only text yields an empty
            // block (or just the front break) rather than " <br>".
            if (isSkipLeadingSpaces)
                orginalContent = orginalContent.trim();

            // Topic lines show phonetics as " [...]", the same form highlightWords produces.
            if (isTopic) {
                orginalContent = orginalContent.replace("<phonetic>", " [")
                        .replace("</phonetic>", "]");
            }

            block = new StringBuilder(orginalContent);

            if (putCrlfAtFront) {
                block.insert(0, "\r\n");
            }

            StringBuilderUtil.replaceAll(block, "\r\n", "<br>");
        }
        else
        {
            block = new StringBuilder();
            block.append(" <br>");
        }

        return block.toString();
    }

    /**
     * A null view is ignored. Levels 1 to 7 get their own icon. Any other value, including 0,
     * negatives and values above 7, gets the level 0 icon.
     */
    private void setLevelIcon(ImageView imageView, int level) {
        if(null == imageView)
            return;
        imageView.setBackgroundResource(1 == level ? R.drawable.level_icon_member1a
                : 2 == level ? R.drawable.level_icon_member2a
                : 3 == level ? R.drawable.level_icon_member3a
                : 4 == level ? R.drawable.level_icon_member4a
                : 5 == level ? R.drawable.level_icon_member5a
                : 6 == level ? R.drawable.level_icon_member6a
                : 7 == level ? R.drawable.level_icon_member7a
                : R.drawable.level_icon_member0a);
    }

}
