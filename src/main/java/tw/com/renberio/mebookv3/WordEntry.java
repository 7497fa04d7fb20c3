package tw.com.renberio.mebookv3;

/**
 * One word of the member's words (StudyStatsManager) with its familiarity level, 0 to 7
 * (7 = familiar).
 */
public class WordEntry
{
	public String word;
	public int level;
}
