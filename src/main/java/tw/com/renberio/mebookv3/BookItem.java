/*
 * Mutable record of one book, shared by the catalogue parser, the shelf database and the screens,
 * with static predicates that classify the type number. Bookshelf stores and rebuilds its stored
 * fields column by column, while hasUpdate and selected live only in memory. The predicates take a
 * raw type number, such as a column value, so callers can test it without building an item.
 */
package tw.com.renberio.mebookv3;

/**
 * One book: a catalogue entry (filled by CatalogXmlHandler) or a record of the Bookshelf.
 *
 * Book type numbers (the catalogue's eBookType):
 * 1 reading book, 2 large reading book, 3 test book, 6 vocabulary book,
 * 7 vocabulary book of the alternative layout, 8 single-file vocabulary book,
 * 9 movie vocabulary book, 10 drama episode (a season's episode, a vocabulary book).
 * Vocabulary books of types 7 and 8 keep their script as {@code <bookId>/<bookId>.syd}, the
 * others as {@code <bookId>/<deliveryId>-01-03.syd}; a test book keeps {@code <deliveryId>-02-01.sqlite}.
 * A trial copy of a book is kept under the id {@code <bookId>_50}.
 */
public class BookItem
{
	/**
	 * Numbers 4 and 5 have no constant and match no predicate below.
	 */
	public static final int TYPE_READING = 1;
	public static final int TYPE_LARGE_READING = 2;
	public static final int TYPE_TEST = 3;
	public static final int TYPE_VOCABULARY = 6;
	public static final int TYPE_ALT_VOCABULARY = 7;
	public static final int TYPE_SINGLE_FILE_VOCABULARY = 8;
	public static final int TYPE_MOVIE_VOCABULARY = 9;
	public static final int TYPE_SEASON = 10;

	/** Catalogue bid; the folder name of the downloaded book. */
	public String bookId;
	/** Title; for drama episodes "season name,episode title". */
	public String bookName;
	/** Last part of the Play product id. */
	public String sku;
	/** Product id suffix of a purchase (the part after the book id). */
	public String productSuffix;
	/** Content file name stem (Delivery-ID). */
	public String deliveryId;
	/**
	 * Stored in the shelf's book_version column and copied as it stands.
	 */
	public String bookVersion;
	/** Type number, see the class comment. */
	public int bookType;
	/** Type name shown to the user. */
	public String bookTypeUser;
	/**
	 * Stored as an integer in voc_number and copied as it stands.
	 */
	public int vocNumber;
	/** Trial level; 0 for a full book. */
	public int trial;
	/**
	 * Kept in the shelf as 0 or 1 in has_trial.
	 */
	public boolean hasTrial;
	/** Cover file name, {@code <bookId>.png}. */
	public String iconName;
	/** Date the book was added to the shelf. */
	public String addedDate;
	/** Time the book was obtained, yyyyMMddHHmmss. */
	public String obtainedTime;
	/** True once the book has expired. */
	public boolean due;
	/** True when the content is on the device. */
	public boolean downloaded;
	/** Member account that obtained the book. */
	public String accountId;
	/** Device that bought the book. */
	public String deviceId;
	/** Number of episodes of a finished drama season, else 0. */
	public int seasonNo;
	/** Date of the content on the device, yyyyMMdd (compared lexically). */
	public String updateDate;
	/** Built-in books have status 2. */
	public int status;
	/**
	 * Kept as 0 or 1; the shelf fragment chooses the large reading screen from bookType, not from
	 * this flag.
	 */
	public boolean large;
	/**
	 * Stored in unique_id and copied as it stands.
	 */
	public String uniqueId;

	/** Not stored: a newer content date is known. */
	public boolean hasUpdate;
	/** Not stored: selected in a list. */
	public boolean selected;

	public BookItem()
	{
	}

	/**
	 * Copies every field of another item.
	 */
	public BookItem(BookItem other)
	{
		// The copy includes the in-memory hasUpdate and selected flags, so it carries list state
		// as well as stored data; strings are immutable, so sharing them is enough.
		bookId = other.bookId;
		bookName = other.bookName;
		sku = other.sku;
		productSuffix = other.productSuffix;
		deliveryId = other.deliveryId;
		bookVersion = other.bookVersion;
		bookType = other.bookType;
		bookTypeUser = other.bookTypeUser;
		vocNumber = other.vocNumber;
		trial = other.trial;
		hasTrial = other.hasTrial;
		iconName = other.iconName;
		addedDate = other.addedDate;
		obtainedTime = other.obtainedTime;
		due = other.due;
		downloaded = other.downloaded;
		accountId = other.accountId;
		deviceId = other.deviceId;
		seasonNo = other.seasonNo;
		updateDate = other.updateDate;
		status = other.status;
		large = other.large;
		uniqueId = other.uniqueId;
		hasUpdate = other.hasUpdate;
		selected = other.selected;
	}

	// ===========================================================
	// Type predicates
	// ===========================================================

	public static boolean isReadingBook(int bookType)
	{
		// Each predicate compares against one constant, so a type number outside the listed ones
		// simply answers false everywhere.
		return TYPE_READING == bookType;
	}

	public static boolean isLargeReadingBook(int bookType)
	{
		return TYPE_LARGE_READING == bookType;
	}

	public static boolean isTestBook(int bookType)
	{
		return TYPE_TEST == bookType;
	}

	/** Every vocabulary kind: plain, alternative, single-file, movie and drama episodes. */
	public static boolean isVocBook(int bookType)
	{
		// Drama episodes count as vocabulary here, so code that treats them apart, such as the
		// shelf's vocabulary tab, must exclude types 9 and 10 itself.
		return TYPE_VOCABULARY == bookType || TYPE_ALT_VOCABULARY == bookType
				|| TYPE_SINGLE_FILE_VOCABULARY == bookType || TYPE_MOVIE_VOCABULARY == bookType
				|| TYPE_SEASON == bookType;
	}

	public static boolean isAltBookType(int bookType)
	{
		return TYPE_ALT_VOCABULARY == bookType;
	}

	public static boolean isSingleFileBookType(int bookType)
	{
		return TYPE_SINGLE_FILE_VOCABULARY == bookType;
	}

	/** A movie's vocabulary book. */
	public static boolean isMovieVocabularyBook(int bookType)
	{
		return TYPE_MOVIE_VOCABULARY == bookType;
	}

	/** An episode of a drama season. */
	public static boolean isSeasonType(int bookType)
	{
		return TYPE_SEASON == bookType;
	}

	/** A type this app can open. */
	public static boolean isSupportedBookType(int bookType)
	{
		// For example 9 passes through isVocBook, while 4, 5, 0 or anything above 10 match nothing
		// and return false.
		return isReadingBook(bookType) || isLargeReadingBook(bookType)
				|| isVocBook(bookType) || isTestBook(bookType);
	}
}
