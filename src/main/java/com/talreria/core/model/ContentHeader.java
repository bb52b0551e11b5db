/*
 * Holds the header fields of one content item. The constructor parses a map of string values,
 * keyed by the constants below, into typed fields, which are then read through getters and a few
 * setters. Identity in equals and hashCode rests on cid alone, while deepEquals compares nearly
 * every field. serialize writes the fields to an ObjectOutputStream in a fixed order, and
 * deserialize reads them back in that order into a fresh instance; deepCopy copies the same set of
 * fields. None of these three carries the animate flag or the two tweet fields.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("serial")
public class ContentHeader implements Serializable {

	/*Keys for Header*/
	private static final String EXTERNAL_REFERENCE = "ExternalReference";
	private static final String DISPLAY_INTERVAL = "DisplayInterval";
	private static final String ZOOM_RADIUS = "ZoomRadius";
	private static final String SUMMARY_IMAGE_HEIGHT = "SummaryImageHeight";
	private static final String SUMMARY_IMAGE_SRC = "SummaryImageSrc";
	private static final String COLOR_CODE = "ColorCode";
	private static final String IS_FOR_BOOKMARK = "IsForBookmark";
	private static final String IS_FOR_RATING = "IsForRating";
	private static final String IS_FOR_ZOOM = "IsForZoom";
	private static final String CONTENT_TYPE = "ContentType";
	private static final String CONTENT_DATA_TYPE = "ContentDataType";
	private static final String CID = "CID";
	private static final String SUMMARY = "Summary";
	private static final String TITLE = "Title";
	private static final String IMAGE_SRC = "ImageSrc";
	private static final String IMAGE_HEIGHT = "ImageHeight";
	private static final String IMAGE_WIDTH = "ImageWidth";
	private static final String IS_FOR_FACEBOOK = "IsForFacebook";
	private static final String IS_FOR_TWITTER = "IsForTwitter";
	private static final String IS_FOR_TELL_FRIEND = "IsForTellFriend";
	private static final String EXPIRATION_DATE = "ExpirationDate";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String TABLE_CELL_COLOR = "TableCellColor";
	private static final String DATE = "Date";
	private static final String PUSH_DATE = "PushDate";
	private static final String SECONDARY_ZOOM_RADIUS = "SecondaryZoomRadius";
	private static final String SECONDARY_RADIUS_INTERVAL = "IntervalToSecondaryRadius";
	private static final long serialVersionUID = -658971908765861061L;

	public static final String CONTENT_TYPE_LIST = "List";
	public static final String CONTENT_TYPE_LIST_GRID="ListGrid";
	public static final String CONTENT_TYPE_STATIC = "Static";
	public static final String CONTENT_TYPE_ZAPPAR = "Zappar";
	public static final String CONTENT_TYPE_HTML = "HTML";
	public static final String CONTENT_TYPE_HTML5Game = "HTML5Game";
	public static final String CONTENT_TYPE_HTML_PUSH_TAGS = "HTMLPushTags";
	public static final String CONTENT_TYPE_HTML_ACTIVE_LOCATION = "HTMLActiveLocation";
	public static final String CONTENT_TYPE_IMAGE = "Image";
	public static final String CONTENT_TYPE_VIDEO = "Video";
	public static final String CONTENT_TYPE_AUDIO = "Audio";
	public static final String CONTENT_TYPE_DOCUMENT = "Document";
	public static final String CONTENT_TYPE_REDIRECT = "Redirect";
	public static final String CONTENT_TYPE_CALENDAR = "Calendar";
	public static final String CONTENT_TYPE_PHONE = "Phone";
	public static final String CONTENT_TYPE_SMS = "SMS";
	public static final String CONTENT_TYPE_MAIL = "Email";
	public static final String CONTENT_TYPE_GEO_LIST = "GeoList";
	public static final String CONTENT_TYPE_GEO_POSITION = "GeoPosition";
	public static final String CONTENT_TYPE_GROUP_LIST = "GroupList";
	public static final String CONTENT_TYPE_GAME_VIDEOPOKER = "GameVideoPoker";
	public static final String CONTENT_TYPE_GAME_IAP_VIDEOPOKER = "GameIAPVideoPoker";
	public static final String CONTENT_TYPE_GAME_IAP_BLACKJACK = "GameIAPBlackJack";
	public static final String CONTENT_TYPE_GAME_IAP_ROULETTE = "GameIAPRoulette";
	public static final String CONTENT_TYPE_GAME_BLACKJACK = "GameBlackJack";
	public static final String CONTENT_TYPE_GAME_ALL_THAT_JAZZ = "GameAllThatJazz";
	public static final String CONTENT_TYPE_GAME_EMERALDFALLS = "GameEmeraldFalls";
	public static final String CONTENT_TYPE_GAME_ROULETTE = "GameRoulette";
	public static final String CONTENT_TYPE_GAME_TOTALBLAST = "GameTotalBlast";
	public static final String CONTENT_TYPE_GAME_WILDHUSKIES = "GameWildHuskies";
	public static final String CONTENT_TYPE_POSTCARD = "VirtualPostcards";
	public static final String CONTENT_TYPE_WAGERING_FREE_PLAY = "MobileWageringFreePlay";
	public static final String CONTENT_TYPE_HTML_UNIQUEID = "HTMLUniqueID";
	public static final String CONTENT_TYPE_PLAY_4_FUN = "Play4Fun";
	public static final String CONTENT_TYPE_STATIC_DISPLAY = "StaticDisplay";
	public static final String CONTENT_TYPE_QR = "QR";
	public static final String CONTENT_TYPE_MODAL_HTML = "ModalHTML";
	public static final String CONTENT_TYPE_SSID_REQUIRED = "SSIDRequired";
	public static final String ANIMATED_VIEW = "Animate";


	/**
	 * The only field equals and hashCode look at; two headers with the same cid count as the same
	 * item whatever else differs.
	 */
	private String cid;
	private String title;
	private String summary;
	private String image;
	private String contentDataType;
	private String contentType;
	private Date date;
	private Date expirationDate;
	private double latitude = 0;
	private double longitude = 0;
	private String colorCode;
	private boolean forZoom;
	private boolean forBookmark;
	private boolean forRating;
	private boolean forTellFriend;
	private String tableCellColor;
	private boolean forFacebook;
	private boolean forTwitter;
	private int imageHeight;
	private int imageWidth;
	private String summaryImageSrc;
	private int summaryImageHeight;
	private Date pushDate;
	private String firstTweetUser;
	/**
	 * Both radii are kept as the raw strings from the map, and nothing in this class parses them
	 * as numbers.
	 */
	private String secondaryZoomRadius;
	private boolean viewed;
	private String zoomRadius;

	/**
	 * Changed only through setAnimate. The map constructor, serialize, deserialize, deepCopy and
	 * deepEquals never touch it, so a copy or a stream round trip resets it to false.
	 */
	private boolean animate =false;

	public ContentHeader() {
	}

	/**
	 * Package-private, unlike the other fields. It stays 0 when the interval entry is missing or
	 * not a whole number, because the parse at the end of the zoom block then fails and its
	 * exception is discarded.
	 */
	int intervalToSecondaryRadius=0;
	private String displayInterval;
	private String externalReference;
	private String firstTweetMessage;

	/**
	 * Every entry read is cast to String, so a value of another type raises ClassCastException out
	 * of the constructor. The boolean flags use Boolean.parseBoolean, which gives true only for
	 * "true" in any letter case and false for null or any other text.
	 */
	public ContentHeader(Map<String, ?> data) {
		this.title = Utils.getDefault((String) data.get(TITLE));
		this.summary = Utils.getDefault((String) data.get(SUMMARY));
		this.image = Utils.getDefault((String) data.get(IMAGE_SRC));
		this.cid = Utils.getDefault((String) data.get(CID));
		this.contentDataType = Utils.getDefault((String) data.get(CONTENT_DATA_TYPE));
		this.contentType = Utils.getDefault((String) data.get(CONTENT_TYPE));
		try {
			// Both dates share one try. If the Date entry fails to parse, the expiration line is
			// skipped too and expirationDate stays null, which getExpirationDate then replaces
			// with its fallback.
			this.date = Utils.getDefault(Utils.parseDate((String) data.get(DATE)));
			this.expirationDate = Utils.getDefault(Utils.parseDate((String) data.get(EXPIRATION_DATE)));
		} catch (ParseException e) {
			Log.e("ContentHeader", "date parsing", e);
		}
		this.colorCode = Utils.getDefault((String) data.get(COLOR_CODE));
		this.tableCellColor = Utils.getDefault((String) data.get(TABLE_CELL_COLOR));
		this.summaryImageSrc = Utils.getDefault((String) data.get(SUMMARY_IMAGE_SRC));
		String la = (String) data.get(LATITUDE);
		// A missing coordinate gives 0. Text that is not a number throws NumberFormatException out
		// of the constructor, and that exception is not caught.
		this.latitude =  la == null ? 0 :Double.parseDouble(la);
		String lo = (String) data.get(LONGITUDE);
		this.longitude = lo == null ? 0 :Double.parseDouble(lo);
		this.forZoom = Boolean.parseBoolean((String) data.get(IS_FOR_ZOOM));
		this.forRating = Boolean.parseBoolean((String) data.get(IS_FOR_RATING));
		this.forTellFriend = Boolean.parseBoolean((String) data.get(IS_FOR_TELL_FRIEND));
		this.forBookmark = Boolean.parseBoolean((String) data.get(IS_FOR_BOOKMARK));
		// Unlike the summary image height, these two have no null check. ImageHeight and
		// ImageWidth must be present and numeric, or Integer.parseInt throws NumberFormatException
		// out of the constructor.
		this.imageHeight =Integer.parseInt((String)data.get(IMAGE_HEIGHT));
		this.imageWidth =Integer.parseInt((String)data.get(IMAGE_WIDTH));
		String sig = (String) data.get(SUMMARY_IMAGE_HEIGHT);
		this.summaryImageHeight = sig == null ? 0 :Integer.parseInt(sig);
		this.forFacebook = Boolean.parseBoolean((String) data.get(IS_FOR_FACEBOOK));
		this.forTwitter = Boolean.parseBoolean((String) data.get(IS_FOR_TWITTER));

		try {
			// Sits in its own try, so a bad push date leaves only pushDate null; every field set
			// before it is kept.
			this.pushDate = Utils.getDefault(Utils.parseDate((String) data.get(PUSH_DATE)));
		} catch (ParseException e) {
			Log.e("CategoryContent", "date parsing", e);
		}
// The two radius strings are assigned before the interval is parsed. A missing or malformed
// interval therefore keeps them and only leaves intervalToSecondaryRadius at 0; the exception is
// discarded.
try{
	this.zoomRadius=Utils.getDefault((String)data.get(ZOOM_RADIUS));
	this.secondaryZoomRadius=Utils.getDefault((String)data.get(SECONDARY_ZOOM_RADIUS));
	this.intervalToSecondaryRadius=Integer.parseInt((String)data.get(SECONDARY_RADIUS_INTERVAL));
}
catch(Exception e)
{

}
		// These two lie outside the zoom try, so they are set even when the interval parse fails.
		this.displayInterval=Utils.getDefault((String)data.get(DISPLAY_INTERVAL));
		this.externalReference=Utils.getDefault((String)data.get(EXTERNAL_REFERENCE));
		viewed = false;

	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getImage() {
		return image;
	}

	public String getCid() {
		return cid;
	}
	public void setCid(String cid)
	{
		this.cid=cid;
	}
	public void setTitle(String title)
	{
		this.title=title;	
	}
	public void setSummary(String summary)
	{
		this.summary=summary;
	}
	public String getContentDataType() {
		return contentDataType;
	}

	public String getContentType() {
		return contentType;
	}

	public Date getDate() {
		return date;
	}
	public void setDate(Date date)
	{
		this.date=date;
	}
	/**
	 * Falls back when the stored date is null or under 10 ms since the epoch. The result is then a
	 * new Date 1471228928 ms after the current time, so repeated calls give later values. For
	 * example, a header whose ExpirationDate entry failed to parse returns now plus 1471228928 ms.
	 * serialize and deepEquals use the raw field, not this result.
	 */
	public Date getExpirationDate() {
		return expirationDate!=null && expirationDate.getTime()>=10 ?
				expirationDate:new Date(System.currentTimeMillis()+1471228928);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getColorCode() {
		return colorCode;
	}

	public String getTableCellColor() {
		return tableCellColor;
	}

	public boolean isForZoom() {
		return forZoom;
	}

	public boolean isForBookmark() {
		return forBookmark;
	}

	public boolean isForRating() {
		return forRating;
	}

	public boolean isForTellFriend() {
		return forTellFriend;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getSummaryImageHeight() {
		return summaryImageHeight;
	}

	public String getSummaryImageSrc() {
		return summaryImageSrc;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public void setContentDataType(String type)
	{
		this.contentDataType=type;
	}

	public boolean isAnimate() {
		return animate;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}
	public void setContentType(String type)
	{
		this.contentType=type;
	}
	public String getFirstTweetUser() {
		return firstTweetUser;
	}	
public Date getPushDate() {
		return pushDate;
	}
	public String getZoomRadius() {
		return zoomRadius;
	}
	public String getSecondaryZoomRadius() {
		return secondaryZoomRadius;
	}
	public int getIntervalToSecondaryRadius() {
		return intervalToSecondaryRadius;
	}
	public String getDisplayInterval() {
		return displayInterval;
	}
	public String getExternalReference() {
		return externalReference;
	}
	public void setFirstTweetUser(String firstTweetUser) {
		this.firstTweetUser = firstTweetUser;
	}
	public String getFirstTweetMessage() {
		return firstTweetMessage;
	}
	public void setFirstTweetMessage(String firstTweetMessage) {
		this.firstTweetMessage = firstTweetMessage;
	}
	public boolean isForFacebook() {
		return forFacebook;
	}
	public boolean isForTwitter() {
		return forTwitter;
	}

	public void setImageSrc(String imageSrc) {
		this.image = imageSrc;
	}

	/**
	 * Depends only on cid, which matches equals. A null cid hashes to 31, and any two headers with
	 * the same cid hash alike however their other fields differ.
	 */
	@Override
	public int hashCode() {
		return 31 + ((cid == null) ? 0 : cid.hashCode());
	}

	/**
	 * Two headers are equal when they are of exactly the same class and their cids are equal or
	 * both null. All other fields are ignored, so a header with an edited title still equals its
	 * original in hash-based collections; deepEquals detects content changes.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContentHeader other = (ContentHeader) obj;
		if (cid == null) {
			if (other.cid != null)
				return false;
		} else if (!cid.equals(other.cid))
			return false;
		return true;
	}

	/**
	 * Compares cid plus every parsed field, using the raw expirationDate rather than the getter's
	 * fallback; it leaves out viewed, animate and both tweet fields. Coordinates go through
	 * Double.doubleToLongBits, so NaN matches NaN but 0.0 does not match -0.0. other must not be
	 * null, or the first field access throws NullPointerException.
	 */
	public boolean deepEquals(ContentHeader other) {
		return (cid == null ? (other.cid == null) : cid.equals(other.cid)) &&
				(colorCode == null ? (other.colorCode == null) : colorCode.equals(other.colorCode)) &&
				(contentDataType == null ? (other.contentDataType == null) : contentDataType.equals(other.contentDataType)) &&
				(contentType == null ? (other.contentType == null) : contentType.equals(other.contentType)) &&
				(date == null ? (other.date == null) : date.equals(other.date)) &&
				(expirationDate == null ? (other.expirationDate == null) : expirationDate.equals(other.expirationDate)) &&
				forBookmark == other.forBookmark &&
				forFacebook == other.forFacebook &&
				forTwitter == other.forTwitter &&
				forRating == other.forRating &&
				forTellFriend == other.forTellFriend &&
				forZoom == other.forZoom &&
				(image == null ? (other.image == null) : image.equals(other.image)) &&
				imageHeight == other.imageHeight &&
				imageWidth == other.imageWidth &&
				Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude) &&
				Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude) &&
				(summary == null ? (other.summary == null) : summary.equals(other.summary)) &&
				summaryImageHeight == other.summaryImageHeight &&
				(summaryImageSrc == null ? (other.summaryImageSrc == null) : summaryImageSrc.equals(other.summaryImageSrc)) &&
				(tableCellColor == null ? (other.tableCellColor == null) : tableCellColor.equals(other.tableCellColor)) &&
				(title == null ? (other.title == null) : title.equals(other.title)) &&
				(pushDate == null ? (other.pushDate == null) : pushDate.equals(other.pushDate)) &&
				(zoomRadius == null ? (other.zoomRadius == null) : zoomRadius.equals(other.zoomRadius)) &&
				(secondaryZoomRadius == null ? (other.secondaryZoomRadius == null) : secondaryZoomRadius.equals(other.secondaryZoomRadius)) &&
				intervalToSecondaryRadius == other.intervalToSecondaryRadius &&
				(displayInterval == null ? (other.displayInterval == null) : displayInterval.equals(other.displayInterval)) &&
				(externalReference == null ? (other.externalReference == null) : externalReference.equals(other.externalReference));
	}


	@Override
	public String toString() {
		// A null title or image prints as "null", giving for example "News null".
		return getTitle() + " " + getImage();
	}

	/**
	 * Writes fields in a fixed order that deserialize reads back in exactly the same order.
	 * Adding, removing or reordering a field here requires the same change there. Any exception,
	 * including a null string or date, is logged and rethrown to the caller as an IOException.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {
		try{
		
		// writeUTF throws on a null string and on any string whose encoding exceeds 65535 bytes.
		// Either case ends the write through the catch below, with the earlier fields already in
		// the stream.
		oos.writeUTF(title);
		oos.writeUTF(summary);
		oos.writeUTF(image);
		oos.writeUTF(cid);
		oos.writeUTF(contentDataType);
		oos.writeUTF(contentType);
		oos.writeUTF(summaryImageSrc);
		oos.writeUTF(tableCellColor);

		// Dates are stored as epoch milliseconds, and a null date throws at its getTime call.
		oos.writeLong(date.getTime());
		oos.writeDouble(latitude);
		oos.writeDouble(longitude);

		oos.writeUTF(colorCode);

		oos.writeBoolean(forZoom);
		oos.writeBoolean(forRating);
		oos.writeBoolean(forFacebook);
		oos.writeBoolean(forTwitter);
		oos.writeBoolean(forTellFriend);
		oos.writeBoolean(forBookmark);


		oos.writeInt(imageHeight);
		oos.writeInt(imageWidth);
		oos.writeInt(summaryImageHeight);
		// The raw field is written, not getExpirationDate(), so a null expiration stops the write
		// instead of storing the fallback.
		oos.writeLong(expirationDate.getTime());
		// viewed is persisted here even though the map constructor never reads it from the map; a
		// fresh header starts false.
		oos.writeBoolean(isViewed());
		oos.writeLong(pushDate.getTime());
		oos.writeUTF(zoomRadius);
		oos.writeUTF(secondaryZoomRadius);
		oos.writeInt(intervalToSecondaryRadius);
		oos.writeUTF(displayInterval);
		oos.writeUTF(externalReference);
		}catch(Exception e)
		{
			Log.e("TAG", "", e);
			throw new IOException(e);
		}
	}

	/**
	 * Copies exactly the fields serialize writes; animate and the tweet fields stay at false and
	 * null. The copy shares the Date objects with this header, so changing one of them through a
	 * getter shows in both. Strings are immutable, so sharing them has no such effect.
	 */
	public ContentHeader deepCopy() {
		ContentHeader copy = new ContentHeader();
		copy.title = this.title;
		copy.summary = this.summary;
		copy.image = this.image;
		copy.cid = this.cid;
		copy.contentDataType = this.contentDataType;
		copy.contentType = this.contentType;
		copy.summaryImageSrc = this.summaryImageSrc;
		copy.tableCellColor = this.tableCellColor;
		copy.date = this.date;
		copy.latitude = this.latitude;
		copy.longitude = this.longitude;
		copy.colorCode = this.colorCode;
		copy.forZoom = this.forZoom;
		copy.forRating = this.forRating;
		copy.forFacebook = this.forFacebook;
		copy.forTwitter = this.forTwitter;
		copy.forTellFriend = this.forTellFriend;
		copy.forBookmark = this.forBookmark;
		copy.imageHeight = this.imageHeight;
		copy.imageWidth = this.imageWidth;
		copy.summaryImageHeight = this.summaryImageHeight;
		copy.expirationDate=this.expirationDate;
		copy.setViewed(isViewed());
		copy.pushDate=this.pushDate;
		copy.zoomRadius=this.zoomRadius;
		copy.secondaryZoomRadius=this.secondaryZoomRadius;
		copy.intervalToSecondaryRadius=this.intervalToSecondaryRadius;
		copy.displayInterval=this.displayInterval;
		copy.externalReference=this.externalReference;	
		return copy;	
	}

	/**
	 * Reads back what serialize wrote, in the same order. title is read outside any try, so a
	 * stream without it fails with an IOException to the caller. Each later group sits in its own
	 * try whose exception is discarded. Once the stream runs out, every later read fails too, so a
	 * shorter stream yields a header whose remaining fields keep their defaults of null, 0 or
	 * false.
	 */
	public static ContentHeader deserialize(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		ContentHeader res = new ContentHeader();
		res.title = ois.readUTF();

		try {
			res.summary = ois.readUTF();
		} catch (Exception e) {

		}
		try {
			res.image = ois.readUTF();
		} catch (Exception e) {

		}
		try {
			res.cid = ois.readUTF();
		} catch (Exception e) {

		}
		try {
			res.contentDataType = ois.readUTF();
		} catch (Exception e) {

		}
		try {
			res.contentType = ois.readUTF();
		} catch (Exception e) {

		}
		try {
			res.summaryImageSrc = ois.readUTF();
		} catch (Exception e) {

		}
		try {
			res.tableCellColor = ois.readUTF();
		} catch (Exception e) {

		}
		try {
			// Each stored date comes back as a new Date from epoch milliseconds; if the read
			// fails, the field stays null rather than holding a zero date.
			res.date = new Date(ois.readLong());
		} catch (Exception e) {

		}

		try {
			res.latitude = ois.readDouble();
			res.longitude = ois.readDouble();
		} catch (Exception e) {

		}
		try {
			res.colorCode = ois.readUTF();
		} catch (Exception e) {

		}

		try {
			res.forZoom = ois.readBoolean();
			res.forRating = ois.readBoolean();
			res.forFacebook = ois.readBoolean();
			res.forTwitter = ois.readBoolean();
			res.forTellFriend = ois.readBoolean();
			res.forBookmark = ois.readBoolean();
		} catch (Exception e) {

		}
		try {
			res.imageHeight = ois.readInt();
			res.imageWidth = ois.readInt();
			res.summaryImageHeight = ois.readInt();
		} catch (Exception e) {

		}
		// A failure at any read in this group leaves that field and the rest of the group unset.
		// For example, a stream ending right after viewed leaves pushDate and zoomRadius null.
		try {
			res.expirationDate = new Date(ois.readLong());
			res.viewed = ois.readBoolean();
			res.pushDate=new Date(ois.readLong());
			String zoomrad=ois.readUTF();
					res.zoomRadius=zoomrad;
		}
		catch (Exception e) {

		}
		// These are the last four fields; every field serialize writes must be read here at the
		// same position.
		try{
			res.secondaryZoomRadius=ois.readUTF();
			res.intervalToSecondaryRadius=ois.readInt();
			res.displayInterval=ois.readUTF();
			res.externalReference=ois.readUTF();

		}catch(Exception e)
		{}
		return res;
	}
}
