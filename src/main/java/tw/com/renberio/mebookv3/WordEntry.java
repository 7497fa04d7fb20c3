/*
 * Data-only record with public fields and no checks; nothing here keeps level within 0 to 7.
 */
package tw.com.renberio.mebookv3;

/**
 * One word of the member's words (StudyStatsManager) with its familiarity level, 0 to 7
 * (7 = familiar), and when that level last changed (milliseconds since 1970).
 */
public class WordEntry
{
	public String word;
	public int level;
	public long changed;
}
