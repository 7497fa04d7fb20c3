/*
 * Collects one ParsedNews for each news element inside a newsList element, plus the month's
 * totalCount, as the TextXmlHandler base reports element starts and each finished element's text.
 * onStart opens the list or a new entry. onElement fills the current entry from its child elements
 * and adds it to the list when the news element closes. Call getItems and getTotalCount only after
 * parsing has finished.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

/**
 * SAX handler for one month's news list as the server sends it:
 *
 * <pre>
 * &lt;newsList month="202405"&gt;
 *   &lt;totalCount&gt;2&lt;/totalCount&gt;
 *   &lt;news&gt;&lt;newsId&gt;N20240503&lt;/newsId&gt;&lt;trial&gt;true&lt;/trial&gt;&lt;/news&gt;
 *   &lt;news&gt;&lt;newsId&gt;N20240517&lt;/newsId&gt;&lt;trial&gt;false&lt;/trial&gt;&lt;/news&gt;
 * &lt;/newsList&gt;
 * </pre>
 *
 * A news id ends in the news date, YYYYMMDD. trial is "true" when a trial copy (id + "_50") is
 * offered. totalCount is the number of news of a month that is over; it is 0 while the month still
 * runs, since more news may come.
 */
public class NewsListHandler extends TextXmlHandler
{
	/**
	 * Null until a newsList element is seen, so text that is no news list gives null.
	 */
	private ArrayList<ParsedNews> items;
	private ParsedNews currentNews;
	/**
	 * Stays 0 when the element is missing or its text is not a whole number.
	 */
	private int totalCount = 0;

	public ArrayList<ParsedNews> getItems()
	{
		return this.items;
	}

	public int getTotalCount()
	{
		return this.totalCount;
	}

	@Override
	protected void onStart(String tag)
	{
		if (tag.equalsIgnoreCase("newsList")) {
			items = new ArrayList<ParsedNews>();
		} else if (tag.equalsIgnoreCase("news")) {
			currentNews = new ParsedNews();
		}
	}

	@Override
	protected void onElement(String tag, String text)
	{
		if (tag.equalsIgnoreCase("news")) {
			// An entry without an id can be neither shown nor downloaded.
			if (items != null && currentNews != null && currentNews.id != null && currentNews.id.length() > 0)
				items.add(currentNews);
			// Cleared so that newsId or trial text outside a news element is not written into a
			// finished entry.
			currentNews = null;
		} else if (currentNews != null) {
			if (tag.equalsIgnoreCase("newsId")) {
				currentNews.id = text;
			} else if (tag.equalsIgnoreCase("trial")) {
				currentNews.trial = text.equalsIgnoreCase("true");
			}
		} else if (tag.equalsIgnoreCase("totalCount")) {
			try {
				totalCount = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
}
