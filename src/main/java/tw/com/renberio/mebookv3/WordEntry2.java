/*
 * The constructor only stores both values and never unpacks them; for example, level 0x3210 reads
 * as GEPT 3, CEEC 2, TOEIC 1 and frequency 0.
 */
package tw.com.renberio.mebookv3;

/**
 * A word of a sentence's word list with its level: hex nibbles 0xf000 GEPT, 0x0f00 CEEC,
 * 0x00f0 TOEIC, 0x000f word frequency.
 */
public class WordEntry2 {
    public String word;
    public int level;

    public WordEntry2(String word, int level) {
        this.word = word;
        this.level = level;
    }
}
