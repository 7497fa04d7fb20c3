/*
 * Collects the figures of one vocabulary statistics reply as TextXmlHandler reports each element
 * end. Counts are kept as ints, and the per-band lists as the raw comma-separated strings for the
 * caller to split. After parsing, each getter returns the last value seen for its element; a field
 * whose element is missing keeps its starting value.
 */
package tw.com.renberio.mebookv3;

/**
 * SAX handler for a book's vocabulary statistics from the server:
 * {@code <vocStatistics><status>0</status><vocTotal/><vocDone/><wf/><wfDone/><gept/><geptDone/>
 * <ceec/><ceecDone/><toeic/><toeicDone/><remember/></vocStatistics>}. Status 0 means the figures
 * are there (-1 until read). The lists are comma-separated word counts: wf 8 word-frequency bands,
 * gept 3 levels, ceec 6 levels, toeic 1, remember 8 familiarity levels; each "Done" list counts
 * the words the member has finished.
 */
public class VocStatisticsHandler extends TextXmlHandler {

    /**
     * Stays -1 when no status arrives or its text is not a number, so callers can tell "not read"
     * from 0.
     */
    private int resultCode = -1;
    /**
     * Totals are 0 before parsing and also when their text is not a number.
     */
    private int vocTotal = 0;
    private int vocDone = 0;
    /**
     * Lists stay null when their element is absent; an empty element gives "" because the base
     * class trims the text.
     */
    private String wfStats = null;
    private String wfDoneStats = null;
    private String geptStats = null;
    private String geptDoneStats = null;
    private String ceecStats = null;
    private String ceecDoneStats = null;
    private String toeicStats = null;
    private String toeicDoneStats = null;
    private String rememberStats = null;

    public int getResultCode() {
        return resultCode;
    }

    public int getVocTotal() {
        return vocTotal;
    }

    public int getVocDone() {
        return vocDone;
    }

    public String getWfStats() {
        return wfStats;
    }

    public String getWfDoneStats() {
        return wfDoneStats;
    }

    public String getGeptStats() {
        return geptStats;
    }

    public String getGeptDoneStats() {
        return geptDoneStats;
    }

    public String getCeecStats() {
        return ceecStats;
    }

    public String getCeecDoneStats() {
        return ceecDoneStats;
    }

    public String getToeicStats() {
        return toeicStats;
    }

    public String getToeicDoneStats() {
        return toeicDoneStats;
    }

    public String getRememberStats() {
        return rememberStats;
    }

    /**
     * Integer.parseInt(null) also throws NumberFormatException, so a null value gives the
     * fallback.
     */
    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    protected void onElement(String tag, String value) {
        // Names are compared ignoring case, so "VocTotal" and "vocTotal" both match; the
        // vocStatistics container and any unknown element match no branch and are ignored.
        if ("status".equalsIgnoreCase(tag))
            resultCode = toInt(value, -1);
        else if ("vocTotal".equalsIgnoreCase(tag))
            vocTotal = toInt(value, 0);
        else if ("vocDone".equalsIgnoreCase(tag))
            vocDone = toInt(value, 0);
        else if ("wf".equalsIgnoreCase(tag))
            wfStats = value;
        else if ("wfDone".equalsIgnoreCase(tag))
            wfDoneStats = value;
        else if ("gept".equalsIgnoreCase(tag))
            geptStats = value;
        else if ("geptDone".equalsIgnoreCase(tag))
            geptDoneStats = value;
        else if ("ceec".equalsIgnoreCase(tag))
            ceecStats = value;
        else if ("ceecDone".equalsIgnoreCase(tag))
            ceecDoneStats = value;
        else if ("toeic".equalsIgnoreCase(tag))
            toeicStats = value;
        else if ("toeicDone".equalsIgnoreCase(tag))
            toeicDoneStats = value;
        else if ("remember".equalsIgnoreCase(tag))
            rememberStats = value;
    }
}
