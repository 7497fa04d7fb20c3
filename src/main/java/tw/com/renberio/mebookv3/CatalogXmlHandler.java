package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects eBook elements into BookItem, drama elements into DramaItem, and the
 * top-level picurl.
 */
public class CatalogXmlHandler extends DefaultHandler
{
	// ===========================================================
	// Fields
	// ===========================================================

	private ArrayList<BookItem> books = new ArrayList<BookItem>();
	/**
	 * Reset to "" only at the start of a recognized field, then filled by characters().
	 */
	private String currentText;
	private BookItem currentBook;
	private boolean inBook = false;

	private ArrayList<DramaItem> dramas = new ArrayList<DramaItem>();
	private DramaItem currentDrama;
	private boolean inDrama = false;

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
		// SAX can split one text node across several calls, so text is appended, not assigned.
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
		
		if (localName.equalsIgnoreCase("eBook")) {
			inBook = false;
			
			// A book is added only when its closing tag arrives. Its fields are set as each child
			// element closes.
			if (currentBook != null) {
				books.add(currentBook);
				currentBook = null;
			}
		} else if (localName.equalsIgnoreCase("drama")) {
			inDrama = false;
			
			if (currentDrama != null) {
				dramas.add(currentDrama);
				currentDrama = null;
			}			
		} else {
			// inBook is checked first, so drama field names inside an eBook are ignored.
			if (inBook) {
				if (localName.equalsIgnoreCase("bid"))
				{
					currentBook.bookId = currentText;
				}
				else if (localName.equalsIgnoreCase("bookName"))
				{
					currentBook.bookName = currentText;
				}
				else if (localName.equalsIgnoreCase("sku"))
				{
					currentBook.sku = currentText;
				}
				else if (localName.equalsIgnoreCase("Delivery-ID"))
				{
					currentBook.deliveryId = currentText;
				}
				else if (localName.equalsIgnoreCase("bookVersion"))
				{
					currentBook.bookVersion = currentText;
				}
				else if (localName.equalsIgnoreCase("eBookType"))
				{
					try
					{
						// Non-numeric text leaves the field unchanged.
						currentBook.bookType = Integer.parseInt(currentText);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (localName.equalsIgnoreCase("eBookTypeUser"))
				{
					currentBook.bookTypeUser = currentText;
			    }
				else if (localName.equalsIgnoreCase("vocnumber"))
				{
					try
					{
						iVal = Integer.parseInt(currentText);
						currentBook.vocNumber = iVal;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (localName.equalsIgnoreCase("trial"))
				{
				    try
					{
						iVal = Integer.parseInt(currentText);
						currentBook.trial = iVal;
				    } catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (localName.equalsIgnoreCase("hasTrial"))
				{
					// Anything but "true" in any case, including empty text, gives false.
					if (currentText.compareToIgnoreCase("True") == 0) {
						currentBook.hasTrial = true;
					} else {
						currentBook.hasTrial = false;
					}
				}
			} 
			else if (inDrama) {
				if (localName.equalsIgnoreCase("dramaID"))
				{
					currentDrama.dramaId = currentText;
				}
				else if (localName.equalsIgnoreCase("dramaName"))
				{
					currentDrama.dramaName = currentText;
				}
				else if (localName.equalsIgnoreCase("dramaEpisodeNo"))
				{
					try
					{
						iVal = Integer.parseInt(currentText);
						currentDrama.episodeNo = iVal;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (localName.equalsIgnoreCase("dramaDone"))
				{
					try
					{
						iVal = Integer.parseInt(currentText);
						// Any nonzero integer counts as done.
						currentDrama.isDone = iVal == 0? false:true;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}				
			}
			else {
				// currentDate text is collected but not stored.
				if (localName.equalsIgnoreCase("currentDate")){

				} else if(localName.equals("picurl")) {
					picUrl = currentText;
				}
			}
		}
	}

	/**
	 * Only books is cleared. dramas and picUrl carry over if the handler is reused for another
	 * parse.
	 */
	@Override
	public void startDocument()
	{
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
		if (localName.equalsIgnoreCase("eBook")) {
			currentBook = new BookItem();
			inBook = true;
		} else if (localName.equalsIgnoreCase("drama")) {
			currentDrama = new DramaItem();
			inDrama = true;
		} else if (inBook) {
			// These names must match the ones handled in endElement, or their text is never
			// captured.
			if (localName.equalsIgnoreCase("bid")
					|| localName.equalsIgnoreCase("bookName")
					|| localName.equalsIgnoreCase("sku")
					|| localName.equalsIgnoreCase("Delivery-ID") 
					|| localName.equalsIgnoreCase("bookVersion")
					|| localName.equalsIgnoreCase("eBookType")
					|| localName.equalsIgnoreCase("eBookTypeUser")
					|| localName.equalsIgnoreCase("vocnumber")
					|| localName.equalsIgnoreCase("trial") 
					|| localName.equalsIgnoreCase("hasTrial"))
				currentText = "";
		} else if (inDrama) {
			if (localName.equalsIgnoreCase("dramaID")
					|| localName.equalsIgnoreCase("dramaName")
					|| localName.equalsIgnoreCase("dramaEpisodeNo")
					|| localName.equalsIgnoreCase("dramaDone"))
					currentText = "";           
          	                  	            
		} else {
			// Case-sensitive, so "picurl" must match exactly here and in endElement.
			if (localName.equals("currentDate") || localName.equals("picurl")) {
				currentText = "";
			}
		}
	}


}
