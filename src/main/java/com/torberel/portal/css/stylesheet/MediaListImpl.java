package com.torberel.portal.css.stylesheet;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.stylesheets.MediaList;

/**
 * <p>
 * DOM CSS MediaList implementation.
 * </p>
 * 
 */
public class MediaListImpl extends StyleSheetElementImpl implements MediaList {
	/**
	 * Constructor
	 */
	MediaListImpl() {
	}

	// Private - Variables
	/**
	 * The families of devices this media list describes
	 */
	private Vector media = new Vector(4);

	// MediaList -------------

	/**
	 * <BR><B>Methode from the W3C / DOM CSS package</B><BR>This method sets  the media text from a media list.
	 * @param mediaText The mediatext to set
	 */
	public void setMediaText(String mediaText){
		setCssText(mediaText);
	}

	/**
	 * <BR><B>Methode from the W3C / DOM CSS package</B><BR>This method gets the media text from a media list.
	 * @return The medialist as corresponding text representation
	 */
	public String getMediaText(){
		return getCssText();
	}

	/**
	 * <BR><B>Methode from the W3C / DOM CSS package</B><BR> Deletes a medium from the List.
	 * @param oldMedium The medium to delete
	 */
	public void deleteMedium(String oldMedium){
		delete(oldMedium);
	}

	/**
	 * <BR><B>Methode from the W3C / DOM CSS package</B><BR>Appends a medium to the list.
	 * @param medium A medium to append
	 */
	public void appendMedium(String medium){
		append(medium);
	}

	/**
	 * Add a new mediumstring to the list if it's not contained. If the mediumstring is already
	 * contained we first remove it and then add it again. (This will change the order of the list.)
	 * @param newMedium A new medium
	 */
	public void append(String newMedium) {
		// A medium that is already present moves to the end. For example, ["screen","print"] plus
		// "screen" gives ["print","screen"].
		if (media.contains(newMedium))
			delete(newMedium);
		media.add(newMedium);
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package</B><BR>
	 * Removes a medium from the MediaList.
	 * @param oldMedium The medium to delete
	 * @exception DOMException
	 *                NO_MODIFICATION_ALLOWED_ERR: Raised if the MediaList is
	 *                read-only. NOT_FOUND_ERR: Means that the medium you tried
	 *                to delete wasn't found in the MediaList.
	 */
	public void delete(String oldMedium) {
		checkModificationAllowed();
		// Vector.remove uses equals, so the match is case- and whitespace-sensitive. A missing
		// medium throws with code 8.
		if (!media.remove(oldMedium))
			throw new StyleSheetException(
					StyleSheetException.NOT_FOUND_ERR,
					new StringBuffer("The medium \"").append(oldMedium).append(
							"\" is not contained in this media list..")
							.toString());
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package</B><BR>
	 *The parsable textual representation of the medium list.
	 * @return The medialist as corresponding text representation
	 */
	public String getCssText() {
		return getOwnerStyleSheet().getSerializer().accept((MediaList) this);
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package</B><BR>
	 * The number of media in the list. The range of valid media is 0 to
	 * length-1 inclusive.
	 * @return Number of media in the medialist
	 */
	public int getLength() {
		// Save memory
		media.trimToSize();
		return media.size();
	}

	/**
	 * <B>Methode from the W3C / DOM CSS package</B><BR>
	 * Returns the medium item.
	 * @param index Index of medium to retrieve
	 * @return The medium from the list at the specified index
	 */
	public String item(int index) {
		String result = null;
		// Save memory
		media.trimToSize();
		try {
			// An index outside the range returns null instead of throwing.
			result = (String) media.elementAt(index);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
		}
		return result;
	}

	/**
	 * Initialize this object with the comma separated text representation of a medialist
	 * @param cssText The string to interpret as a MediaList CSS-text
	 */
	public void setCssText(String cssText){
		checkModificationAllowed();
		// Tokens are trimmed, so "screen, print" stores "print" without a leading space.
		// Existing media are replaced by the new ones.
		media.clear();
		StringTokenizer st = new StringTokenizer(cssText, ",");		
		while (st.hasMoreTokens())
			append(st.nextToken().trim());
	}
}
