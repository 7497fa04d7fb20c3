/*
 * Builds book and drama lists, plus one picture URL, from a catalog XML document as a SAX parser
 * streams it. An eBook or drama opening tag starts a fresh item and sets a flag. A recognized
 * child tag clears currentText, characters appends text to it, and the matching closing tag copies
 * the text into that field. Closing eBook or drama appends the finished item. Read the results
 * through the getters once parsing ends.
 */
package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogXmlHandler extends DefaultHandler
{
	// ===========================================================
	// Fields
	// ===========================================================

	private ArrayList<BookItem> books = new ArrayList<BookItem>();
	/**
	 * Text is appended because a parser may deliver one element's text in several characters
	 * calls; startElement clears it when a recognized tag opens.
	 */
	private String currentText;
	private BookItem currentBook;
	/**
	 * inBook and inDrama route closing child tags to the item being built.
	 */
	private boolean inBook = false;

	private ArrayList<DramaItem> dramas = new ArrayList<DramaItem>();
	private DramaItem currentDrama;
	private boolean inDrama = false;

	/**
	 * Taken from a picurl element outside any eBook or drama.
	 */
	private String picUrl;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public ArrayList<BookItem> getBooks()
	{
		return this.books;
	}

	public ArrayList<DramaItem> getDramas()
	{
		return this.dramas;
	}

	public String getPicUrl()
	{
		return this.picUrl;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// A null array appends nothing.
		if (ch == null)
			currentText += "";
		else
			currentText +=  new String(ch, start, length);
	}

	@Override
	public void endDocument()
	{
		// Nothing to do
	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String uri, String localName, String name)
	{
		int iVal = 0;
		// A namespace-aware parser (Android's) names the element in localName, a plain one (the JDK's) in qName.
		String tag = TextXmlHandler.tagName(localName, name);
		
		// The item is added only at its own closing tag, then set to null, so a new eBook tag is
		// needed before more book fields can be stored.
		if (tag.equalsIgnoreCase("eBook")) {
			inBook = false;
			
			if (currentBook != null) {
				books.add(currentBook);
				currentBook = null;
			}
		} else if (tag.equalsIgnoreCase("drama")) {
			inDrama = false;
			
			if (currentDrama != null) {
				dramas.add(currentDrama);
				currentDrama = null;
			}			
		} else {
			// A numeric field whose text fails parseInt is left as it was, and only the stack
			// trace is printed.
			if (inBook) {
				if (tag.equalsIgnoreCase("bid"))
				{
					currentBook.bookId = currentText;
				}
				else if (tag.equalsIgnoreCase("bookName"))
				{
					currentBook.bookName = currentText;
				}
				else if (tag.equalsIgnoreCase("sku"))
				{
					currentBook.sku = currentText;
				}
				else if (tag.equalsIgnoreCase("Delivery-ID"))
				{
					currentBook.deliveryId = currentText;
				}
				else if (tag.equalsIgnoreCase("bookVersion"))
				{
					currentBook.bookVersion = currentText;
				}
				else if (tag.equalsIgnoreCase("eBookType"))
				{
					try
					{
						currentBook.bookType = Integer.parseInt(currentText);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (tag.equalsIgnoreCase("eBookTypeUser"))
				{
					currentBook.bookTypeUser = currentText;
			    }
				else if (tag.equalsIgnoreCase("vocnumber"))
				{
					try
					{
						iVal = Integer.parseInt(currentText);
						currentBook.vocNumber = iVal;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (tag.equalsIgnoreCase("trial"))
				{
				    try
					{
						iVal = Integer.parseInt(currentText);
						currentBook.trial = iVal;
				    } catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (tag.equalsIgnoreCase("hasTrial"))
				{
					// Case-insensitive, so "TRUE" or "true" gives true and any other text gives
					// false.
					if (currentText.compareToIgnoreCase("True") == 0) {
						currentBook.hasTrial = true;
					} else {
						currentBook.hasTrial = false;
					}
				}
			} 
			else if (inDrama) {
				if (tag.equalsIgnoreCase("dramaID"))
				{
					currentDrama.dramaId = currentText;
				}
				else if (tag.equalsIgnoreCase("dramaName"))
				{
					currentDrama.dramaName = currentText;
				}
				else if (tag.equalsIgnoreCase("dramaEpisodeNo"))
				{
					try
					{
						iVal = Integer.parseInt(currentText);
						currentDrama.episodeNo = iVal;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (tag.equalsIgnoreCase("dramaDone"))
				{
					try
					{
						iVal = Integer.parseInt(currentText);
						// Any nonzero number counts as done, e.g. "2" gives true.
						currentDrama.isDone = iVal == 0? false:true;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}				
			}
			else {
				// currentDate is recognized but its text is discarded.
				if (tag.equalsIgnoreCase("currentDate")){

				} else if(tag.equals("picurl")) {
					picUrl = currentText;
				}
			}
		}
	}

	@Override
	public void startDocument()
	{
		// Only the book list is emptied at the start of a document.
		books.clear();
	}

	/** Gets be called on opening tags like:
		* <tag>
		* Can provide attribute(s), when xml was like:
		* <tag attribute="attributeValue">*/

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes)
	{
		// A namespace-aware parser (Android's) names the element in localName, a plain one (the JDK's) in qName.
		String tag = TextXmlHandler.tagName(localName, name);
		// Opening a new eBook replaces any item still held in currentBook.
		if (tag.equalsIgnoreCase("eBook")) {
			currentBook = new BookItem();
			inBook = true;
		} else if (tag.equalsIgnoreCase("drama")) {
			currentDrama = new DramaItem();
			inDrama = true;
		} else if (inBook) {
			// Clearing the buffer here makes each field receive only the text of its own element.
			if (tag.equalsIgnoreCase("bid")
					|| tag.equalsIgnoreCase("bookName")
					|| tag.equalsIgnoreCase("sku")
					|| tag.equalsIgnoreCase("Delivery-ID") 
					|| tag.equalsIgnoreCase("bookVersion")
					|| tag.equalsIgnoreCase("eBookType")
					|| tag.equalsIgnoreCase("eBookTypeUser")
					|| tag.equalsIgnoreCase("vocnumber")
					|| tag.equalsIgnoreCase("trial") 
					|| tag.equalsIgnoreCase("hasTrial"))
				currentText = "";
		} else if (inDrama) {
			if (tag.equalsIgnoreCase("dramaID")
					|| tag.equalsIgnoreCase("dramaName")
					|| tag.equalsIgnoreCase("dramaEpisodeNo")
					|| tag.equalsIgnoreCase("dramaDone"))
					currentText = "";           
          	                  	            
		} else {
			// These two top-level names are matched case-sensitively here.
			if (tag.equals("currentDate") || tag.equals("picurl")) {
				currentText = "";
			}
		}
	}


}
