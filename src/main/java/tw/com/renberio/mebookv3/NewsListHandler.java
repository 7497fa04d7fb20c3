package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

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
 *
 * Element names are matched on qName: a parser that is not namespace aware (the JDK's default)
 * passes an empty localName.
 */
public class NewsListHandler extends DefaultHandler
{
	/**
	 * Null until a newsList element is seen, so text that is no news list gives null.
	 */
	private ArrayList<ParsedNews> items;
	private ParsedNews currentNews;
	private int totalCount = 0;
	private StringBuilder currentText = new StringBuilder();

	public ArrayList<ParsedNews> getItems()
	{
		return this.items;
	}

	public int getTotalCount()
	{
		return this.totalCount;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX can split one text node across several calls, so text is appended.
		currentText.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		currentText.setLength(0);

		if (qName.equalsIgnoreCase("newsList")) {
			items = new ArrayList<ParsedNews>();
		} else if (qName.equalsIgnoreCase("news")) {
			currentNews = new ParsedNews();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		String text = currentText.toString().trim();
		currentText.setLength(0);

		if (qName.equalsIgnoreCase("news")) {
			// An entry without an id can be neither shown nor downloaded.
			if (items != null && currentNews != null && currentNews.id != null && currentNews.id.length() > 0)
				items.add(currentNews);
			currentNews = null;
		} else if (currentNews != null) {
			if (qName.equalsIgnoreCase("newsId")) {
				currentNews.id = text;
			} else if (qName.equalsIgnoreCase("trial")) {
				currentNews.trial = text.equalsIgnoreCase("true");
			}
		} else if (qName.equalsIgnoreCase("totalCount")) {
			try {
				totalCount = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
}
