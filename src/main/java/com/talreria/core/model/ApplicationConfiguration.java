/*
 * Turns a key/value map of application settings into a typed configuration object, and saves it to
 * and restores it from an object stream. The map constructor reads most keys inside their own try
 * block, so a missing, mistyped or unparsable value falls back to a per-field default and the
 * remaining keys are still read. During that same pass, getToolBarConfig parses the toolbar markup
 * into a ContentToolBar. Several getters substitute fallbacks or hide values when the section tab
 * bar style is empty or the default style. writeObject and readObject handle the fields in one
 * fixed sequence that both must follow. A few settings are static, so constructing or
 * deserializing any instance, or calling some setters, changes them for every instance.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Data object extracting application configuration. This class
 * contains properties that represents colors, header
 * and logo images, and button configuration. Besides this,
 * there exists content tab configuration and turning this
 * feature off and others (listed as private static in this class)
 */
public class ApplicationConfiguration implements Serializable {

	/**
	 * Hands the map constructor to code typed against TransferrableObjectFactory; each
	 * createObject call returns a new instance built from the given map.
	 */
	public static final TransferrableObjectFactory<ApplicationConfiguration> FACTORY = new TransferrableObjectFactory<ApplicationConfiguration>() {
		@Override
		public ApplicationConfiguration createObject(final HashMap<String, ?> data) {
			return new ApplicationConfiguration(data);
		}
	};

	/**
	 * Java serialization compares this against the value recorded in a stream. If they differ,
	 * reading fails with InvalidClassException, even though the field layout itself is handled by
	 * writeObject and readObject.
	 */
	private static final long serialVersionUID = -3703063954393189587L;//WARNING: Don't modify this value

	/**
	 * Static and shared: each map construction overwrites it for all instances. It is not written
	 * by writeObject, so deserializing leaves the current value untouched.
	 */
	public static String postUserLocURL;
	/**
	 * Static and shared across all instances; the map constructor and setForceCacheOnlyMode assign
	 * it, and serialization neither stores nor restores it.
	 */
	public static boolean isForceCacheOnlyMode = false;
	/**
	 * Static and shared across all instances; the map constructor and setTrackUserLocation assign
	 * it, and serialization neither stores nor restores it.
	 */
	public static boolean isTrackUserLocation = false;
	/**
	 * Static like the three fields above, but unlike them it is written by writeObject and read
	 * back by readObject, so deserializing overwrites the shared value.
	 */
	public static String facebookAppId=null;
	/**
	 * Keys looked up in the map passed to the constructor, one constant per entry. Values are cast
	 * to String, except the briefcase, tab and passkey tag entries, which are cast to lists of
	 * maps.
	 */
	private static final String CLIENT_NAME = "MVClientName";
	private static final String DEFAULT_MAP_LIST_ID = "MVDefaultMapListID";
	private static final String HEADER_IMAGE = "MVHeaderImageSrc";
	private static final String LOGO_IMAGE = "MVLogoImageSrc";
	private static final String NAV_BAR_TINT = "MVNavBarTint";
	private static final String BACKGROUND_COLOR = "MVBackgroundColor";
	private static final String BACKGROUND_OPACITY = "MVBackgroundOpacity";
	private static final String TABLE_HEADER_COLOR = "MVTableHeaderColor";
	private static final String TABLE_CELL_COLOR = "MVTableCellColor";
	private static final String FORCE_CACHE_ONLY_MODE="MVForceCacheOnlyMode";
	private static final String AUX_TEXT1_COLOR = "MVAuxiliary1TextColor";
	private static final String AUX_TEXT2_COLOR = "MVAuxiliary2TextColor";
	private static final String CATEGORY_BUTTON_COLOR = "MVCategoryTint";
	private static final String DEFAULT_MAP_VIEW = "DefaultMapView";
	private static final String LAST_MODIFIED_DATE = "LastModifiedDate";
	private static final String CONTENT_FWD_PREAMBLE = "MVContentFwdPreamble";
	private static final String PHOTOSHARE_PREAMBLE = "MVPhotoSharingPreamble";
	private static final String DEFAULT_MAP_BUTTON_TEXT = "DefaultMapButtonText";
	private static final String TABLE_TEXT_PRIMARY_COLOR = "MVTableTextPrimaryColor";
	private static final String TABLE_TEXT_SECONDARY_COLOR = "MVTableTextSecondaryColor";
	private static final String TABLE_HEADER_TEXT_COLOR = "MVTableHeaderTextColor";
	private static final String CONTENT_TOOLBAR_TINT_COLOR = "MVContentToolbarTint";
	private static final String CONTENT_TOOLBAR_CONFIG = "MVContentToolbarConfig";
	private static final String TABLE_CELL_SEPARATOR_COLOR="MVTableCellSeparatorColor";
	private static final String TABLE_HEADER_FONT_NAME="MVTableHeaderFontName";
	private static final String TABLE_HEADER_FONT_POINTS="MVTableHeaderFontPoints";
	private static final String TABLE_CELL_PRIMARY_FONT_NAME="MVTableCellPrimaryFontName";
	private static final String TABLE_CELL_PRIMARY_FONT_POINTS="MVTableCellPrimaryFontPoints";
	private static final String TABLE_CELL_SECONDARY_FONT_NAME="MVTableCellSecondaryFontName";
	private static final String TABLE_CELL_SECONDARY_FONT_POINTS="MVTableCellSecondaryFontPoints";
	private static final String PRIMARY_FUNCTION_IMAGE_SRC="MVPrimaryFunctionImageSrc";
	private static final String PRIMARY_FUNCTION_LABEL="MVPrimaryFunctionLabel";
	private static final String PRIMARY_FUNCTION_URL="MVPrimaryFunctionURL";
	private static final String SECONDARY_FUNCTION_IMAGE_SRC="MVSecondaryFunctionImageSrc";
	private static final String SECONDARY_FUNCTION_LABEL="MVSecondaryFunctionLabel";
	private static final String SECONDARY_FUNCTION_URL="MVSecondaryFunctionURL";
	private static final String SECTION_TAB_BAR_STYLE="MVSectionTabBarStyle";
	private static final String SECTION_TAB_BAR_COLOR = "MVSectionTabBarColor";
	private static final String SECTION_TAB_BAR_IMAGE_SRC = "MVSectionTabBarImageSrc";
	private static final String SECTION_TAB_BAR_OPEN_IMAGE_SRC = "MVSectionTabBarOpenImageSrc";
	private static final String PASSKEY_LABEL_TEXT = "MVPasskeyLabelText";
	private static final String PASSKEY_META_TAGS = "MVPasskeyMetaTags";
	private static final String APP_STORE_RATING_PROMPT="MVForAppStoreRatingPrompt";
	private static final String APP_STORE_RATING_PROMPT_MESSAGE="MVAppStoreRatingPromptMessage";
	private static final String APP_STORE_RATING_PROMPT_SESSION_COUNT_TRIGGER="MVAppStoreRatingPromptSessionCountTrigger";
	private static final String APP_STORE_RATING_PROMPT_CONTENT_COUNT_TRIGGER="MVAppStoreRatingPromptContentCountTrigger";
	private static final String APP_STORE_RATING_PROMPT_DAYS_COUNT_TRIGGER="MVAppStoreRatingPromptDaysTrigger";
	private static final String BRIEFCASE_CONFIG = "MVBriefcaseConfig";
	private static final String LOCAL_NOTIFICATIONS_CID="MVLocalNotificationsCID";
	private static final String IS_GEO_FENCING_SUPPORTED="MVSupportsIndoorGeofencing";
	private static final String TABLE_CELL_SEPARATOR_DISPLAY="MVTableCellSeparatorDisplay";
	private static final String SECTION_TAB_BAR_FONT_NAME = "MVSectionTabBarFontName";
	private static final String SECTION_TAB_BAR_FONT_POINTS = "MVSectionTabBarFontPoints";
	private static final String GOOGLE_ANALYTICS_ID = "MVGoogleTrackingID";
	private static final String BALLY_GOOGLE_ANALYTICS_ID = "MVBallyGoogleTrackingID";
	private static final String FACEBOOK_FWD_PREAMBLE = "MVFacebookFwdPreamble";
	private static final String TWITTER_FWD_PREAMBLE = "MVTwitterFwdPreamble";
	private static final String SHARING_LINK_SERVICE_URL = "MVSharingLinkServiceURL";
	private static final String PHOTO_OVERLAY = "MVPhotoOverlay";
	private static final String FACEBOOK_APP_ID = "MVFacebookAppID";
	private static final String IS_PUSH_ENABLED = "MVIsPushEnabled";
	private static final String TABS = "MVTabs";
	private static final String POPUP_APP_START_ENTRIES="MVPopupAppStartEntries";
	private static final String POPUP_SCHEDULED_ENTRIES="MVPopupScheduledEntries";
	private static final String CONTENT_SWITCHING_RULES="MVContentSwitchingRules";
	private static final String TWITTER_CONSUMER_KEY="MVTwitterConsumerKey";
	private static final String TWITTER_CONSUMER_SECRET="MVTwitterConsumerSecret";
	private static final String LATEST_ANDROID_VERSION="MVLatestVersionAndroid";
	private static final String APP_DOWNLOAD_URL="MVAppDownloadUrlAndroid";
	private static final String BACKGROUND_ANIMATION = "BackgroundAnimation";
	private static final String TRACK_USER_LOCATION = "MVTrackUserLocation";
	private static final String POST_USER_LOCATION_URL = "MVPostUserLocationUrl";
	/**
	 * Fallbacks that the three table text color getters return when the stored value is empty, so
	 * a map that omits or blanks these keys still yields a color.
	 */
	private static final String TABLE_TEXT_PRIMARY_COLOR_DEFAULT_VALUE = "#000000";
	private static final String TABLE_TEXT_SECONDARY_COLOR_DEFAULT_VALUE = "#666666";
	private static final String TABLE_HEADER_TEXT_COLOR_DEFAULT_VALUE = "#ffffff";
	public static final String DRAWER_STYLE = "DFM-Drawer-A";

	/**
	 * Section tab bar style value that makes getTabs strip tab-specific styles and makes the
	 * section tab bar getters return their fallbacks.
	 */
	private static final String DEFAULT_STYLE = "Default";

	/**
	 * Value that getContentToolbarConfig returns when no toolbar markup is stored.
	 */
	private String contentToolbarConfigDefault = "";
	
	private String headerImage;
	private String logoImage;
	private String navBarTint;
	private String backgroundColor;
	/**
	 * Stays 0 when the map has no opacity or an empty one; only a parsable string replaces it,
	 * e.g. "0.75" gives 0.75.
	 */
	private double backgroundOpacity=0d;
	private String tableHeaderColor;
	private String tableCellColor;
	private String auxText1Color;
	private String auxText2Color;
	private String categoryButtonColor;
	private String clientName;
	private String defaultMapView;
	private String contentFwdPreamble;
	private String photoSharingPreamble;
	private String defaultMapButtonText;
	/**
	 * Null when the map has no tab list; otherwise holds one TabConfiguration per map entry, in
	 * list order.
	 */
	private ArrayList<TabConfiguration> tabs;
	private Date lastModifiedDate;
	/**
	 * Keyed by BriefcaseItem.getGroup(), so when two items share a group only the later one is
	 * kept.
	 */
	private HashMap<String, BriefcaseItem> briefcaseItems;
	/**
	 * These initializers matter only for the no-argument constructor. The map constructor
	 * overwrites all three, with an empty string on failure, which the getters then replace with
	 * the defaults.
	 */
	private String tableTextPrimaryColor = TABLE_TEXT_PRIMARY_COLOR_DEFAULT_VALUE;
	private String tableTextSecondaryColor = TABLE_TEXT_SECONDARY_COLOR_DEFAULT_VALUE;
	private String tableHeaderTextColor = TABLE_HEADER_TEXT_COLOR_DEFAULT_VALUE;
	private String contentToolbarTintColor;
	private String contentToolbarConfig;
	private String defaultMapListID;
	private String tableCellSeparatorColor;
	private String tableHeaderFontName;
	/**
	 * Font sizes stay 0 when their key is absent or empty, and become 15 only when reading or
	 * parsing throws. The getters pass them through Utils.toFontPoints.
	 */
	private double tableHeaderFontPoints=0d;
	private String tableCellPrimaryFontName;
	private double tableCellPrimaryFontPoints=0d;
	private String tableCellSecondaryFontName;
	private double tableCellSecondaryFontPoints=0d;
	private String primaryFunctionImageSrc;
	private String primaryFunctionLabel;
	private String primaryFunctionUrl;
	private String secondaryFunctionImageSrc;
	private String secondaryFunctionLabel;
	private String secondaryFunctionUrl;
	private String sectionTabBarStyle;
	private String sectionTabBarColor;
	private String sectionTabBarImageSrc;
	private String sectionTabBarOpenImageSrc;
	private String passkeyLabelText;
	private ArrayList<PasskeyMetaTags> passkeyMetaTags;
	/**
	 * Off unless the map's value parses as true with Boolean.parseBoolean, i.e. "true" in any
	 * letter case.
	 */
	private boolean appStoreRatingPrompt = false;
	private String appStoreRatingPromptMessage;
	/**
	 * On any exception while reading or parsing, the map constructor sets 10 for the session and
	 * content triggers and 30 for the days trigger.
	 */
	private int appStoreRatingPromptSessionCountTrigger;
	private int appStoreRatingPromptContentCountTrigger;
	private int appStoreRatingPromptDaysCountTrigger;
	/**
	 * Starts true. The map constructor keeps it true for an empty value and sets it false for any
	 * non-empty value other than "true".
	 */
	private boolean isGeoFencingSupported = true;
	private double sectionTabBarFontPoints = 0d;
	private String sectionTabBarFontName;
	private String facebookFwdPreamble;
	private String twitterFwdPreamble;
	private String sharingLinkServiceURL;
	private String photoOverlay;
	private String localNotificationsCID;
	private String googleAnalyticsID;
	private String ballyGoogleAnalyticsID;
	private boolean isPushEnabled;
	private boolean isDisplayCellSeparator;
	private String twitterConsumerKey;
	private String twitterConsumerSecret;
	private String twitterAccessToken;
	private String twitterTokenSecret;
	/**
	 * Set to 1 when the key is absent, empty or not an integer.
	 */
	private int latestAppVersion;
	private String appDownloadURL;
	private String backgroundAnimation;
	/**
	 * Parsed form of contentToolbarConfig, built once in the map constructor. It is left null when
	 * parsing fails, and also after deserialization because it is not in the stream;
	 * getContentToolBar then parses again on each call.
	 */
	private ContentToolBar contentToolBar = null;

	/**
	 * Default constructor
	 * Default values are specified here
	 */
	public ApplicationConfiguration() {
		// These are the same values as the field initializers. All other fields keep their
		// initializer or Java default, so most strings are null after this constructor.
		tableTextPrimaryColor = "#000000";
		tableTextSecondaryColor = "#666666";
		tableHeaderTextColor = "#ffffff";
	}

	/**
	 * Application configuration constructor.
	 * @param data
	 */
	public ApplicationConfiguration(final HashMap<String, ?> data) {
		// Each setting is read in its own try block. One bad entry, such as a non-String value
		// causing a ClassCastException or an unparsable number, only resets that setting to the
		// fallback in its catch, and the rest of the map is still read. Boolean.parseBoolean
		// returns true only for "true" in any letter case, so "yes" or "1" give false.
		try {
			// Writes the static field, so constructing any instance changes the value seen by all
			// instances.
			String itul=Utils.getDefault((String) data.get(TRACK_USER_LOCATION));
			isTrackUserLocation = Boolean.parseBoolean(itul);
		} catch (Exception e) {
			isTrackUserLocation = false;
		}
		try {
			postUserLocURL = Utils.getDefault((String) data.get(POST_USER_LOCATION_URL));
		} catch (Exception e) {
			postUserLocURL = "";
		}
		try {
			headerImage = Utils.getDefault((String) data.get(HEADER_IMAGE));
		} catch (Exception e) {
			headerImage = "";
		}
		try {
			logoImage = Utils.getDefault((String) data.get(LOGO_IMAGE));
		} catch (Exception e) {
			logoImage = "";
		}
		try {
			navBarTint = Utils.getDefault((String) data.get(NAV_BAR_TINT));
		} catch (Exception e) {
			navBarTint = "";
		}
		try {
			backgroundColor = Utils.getDefault((String) data.get(BACKGROUND_COLOR));
		} catch (Exception e) {
			backgroundColor = "";
		}
		// An absent or empty opacity leaves the 0 from the initializer; a value like "abc" throws
		// NumberFormatException and also ends at 0.
		try {
			String backgroundOpacityString = (String) data.get(BACKGROUND_OPACITY);
			if (!Utils.isEmpty(backgroundOpacityString)) {
				backgroundOpacity = Double.parseDouble(backgroundOpacityString);
			}
		} catch (Exception e) {
			backgroundOpacity = 0d;
		}
		try {
			tableHeaderColor = Utils.getDefault((String) data.get(TABLE_HEADER_COLOR));
		} catch (Exception e) {
			tableHeaderColor = "";
		}
		try {
			tableCellColor = Utils.getDefault((String) data.get(TABLE_CELL_COLOR));
		} catch (Exception e) {
			tableCellColor = "";
		}
		try {
			auxText1Color = Utils.getDefault((String) data.get(AUX_TEXT1_COLOR));
		} catch (final Exception e) {
			auxText1Color = "";
		}
		try {
			auxText2Color = Utils.getDefault((String) data.get(AUX_TEXT2_COLOR));
		} catch (Exception e) {
			auxText2Color = "";
		}
		try {
			categoryButtonColor = Utils.getDefault((String) data.get(CATEGORY_BUTTON_COLOR));
		} catch (Exception e) {
			categoryButtonColor = "";
		}
		try {
			clientName = Utils.getDefault((String) data.get(CLIENT_NAME));
		} catch (Exception e) {
			clientName = "";
		}
		try {
			defaultMapView = Utils.getDefault((String) data.get(DEFAULT_MAP_VIEW));
		} catch (Exception e) {
			defaultMapView = "";
		}
		try {
			contentFwdPreamble = Utils.getDefault((String) data.get(CONTENT_FWD_PREAMBLE));
		} catch (Exception e) {
			contentFwdPreamble = "";
		}
		try {
			defaultMapButtonText = Utils.getDefault((String) data.get(DEFAULT_MAP_BUTTON_TEXT));
		} catch (Exception e) {
			defaultMapButtonText = "";
		}
		// A failure here sets an empty string, not the default color; getTableTextPrimaryColor and
		// its two siblings map an empty value back to the defaults.
		try {
			tableTextPrimaryColor = Utils.getDefault((String) data.get(TABLE_TEXT_PRIMARY_COLOR));
		} catch (Exception e) {
			tableTextPrimaryColor = "";
		}
		try {
			tableTextSecondaryColor = Utils.getDefault((String) data.get(TABLE_TEXT_SECONDARY_COLOR));
		} catch (Exception e) {
			tableTextSecondaryColor = "";
		}
		try {
			tableHeaderTextColor = Utils.getDefault((String) data.get(TABLE_HEADER_TEXT_COLOR));
		} catch (Exception e) {
			tableHeaderTextColor = "";
		}
		try {
			contentToolbarTintColor = Utils.getDefault((String) data.get(CONTENT_TOOLBAR_TINT_COLOR));
		} catch (Exception e) {
			contentToolbarTintColor = "";
		}
		try {
			contentToolbarConfig = Utils.getDefault((String) data.get(CONTENT_TOOLBAR_CONFIG));
		} catch (Exception e) {
			contentToolbarConfig = "";
		}
		try {
			tableCellSeparatorColor = Utils.getDefault((String) data.get(TABLE_CELL_SEPARATOR_COLOR));
		} catch (Exception e) {
			tableCellSeparatorColor = "";
		}
		// Must run after contentToolbarConfig is assigned above, because it parses that value.
		// getToolBarConfig catches its own parse errors and returns null, so this catch only
		// covers errors thrown outside that method's try block.
		try {
			contentToolBar = getToolBarConfig(contentToolbarConfig);
		} catch (final Exception e) {
			contentToolBar = new ContentToolBar();
		}
		try {
			photoSharingPreamble = Utils.getDefault((String) data.get(PHOTOSHARE_PREAMBLE));
		} catch (Exception e) {
			photoSharingPreamble = "";
		}
		try {
			// Only ParseException is handled here; when it is thrown, the error is logged and
			// lastModifiedDate stays null.
			lastModifiedDate = Utils.parseDate((String) data.get(LAST_MODIFIED_DATE));
			lastModifiedDate = Utils.getDefault(lastModifiedDate);
		} catch (ParseException e) {
			Log.e("ApplicationConfiguration", "date parsing", e);
		}
		try {
			// The map is created before the loop and stays empty when the key is missing. Items
			// are added one by one, so an exception partway through keeps the items built before
			// it.
			ArrayList<HashMap<String, ?>> briefcaseConfig = (ArrayList<HashMap<String, ?>>) data.get(BRIEFCASE_CONFIG);
			briefcaseItems = new HashMap<String, BriefcaseItem>();
			if (briefcaseConfig != null) {
				for(HashMap<String, ?> briefcaseItemDataMap : briefcaseConfig) {
					BriefcaseItem briefcaseItem = new BriefcaseItem(briefcaseItemDataMap);
					briefcaseItems.put(briefcaseItem.getGroup(), briefcaseItem);
				}
			}
		} catch (Exception e) {
			Log.e("ApplicationConfiguration", "date parsing", e);
		}
		try {
			// If the key is missing, tabs.size() throws before this.tabs is assigned, so the field
			// stays null. An error on a later entry leaves a partial list. In both cases the
			// exception is dropped without logging.
			ArrayList<HashMap<String, ?>> tabs=(ArrayList<HashMap<String, ?>>) data.get(TABS);
			this.tabs = new ArrayList<TabConfiguration>(tabs.size());
			for (HashMap<String, ?> tabConfigurationDataMap : tabs) {
				this.tabs.add(new TabConfiguration((HashMap<String, ?>) tabConfigurationDataMap));
			}
		}catch (Exception e) {
			
		}
		try {
			// Same pattern as the tabs: the list stays null when the key is absent, and is partial
			// when an entry fails.
			ArrayList<HashMap<String, ?>> passkeyMetaData = (ArrayList<HashMap<String, ?>>) data.get(PASSKEY_META_TAGS);
			this.passkeyMetaTags = new ArrayList<PasskeyMetaTags>(passkeyMetaData.size());
			for (HashMap<String, ?> passkeyMetaDataMap : passkeyMetaData) {
				this.passkeyMetaTags.add(new PasskeyMetaTags(passkeyMetaDataMap));
			}
		} catch (Exception e) {
			
		}
		try {
			defaultMapListID = Utils.getDefault((String) data.get(DEFAULT_MAP_LIST_ID));
		} catch (Exception e) {
			defaultMapListID = "";
		}
		try {
			tableHeaderFontName= Utils.getDefault((String) data.get(TABLE_HEADER_FONT_NAME));
		} catch (Exception e) {
			tableHeaderFontName = "";
		}
		try {
			// Example: "18" gives 18, an empty or absent value leaves 0, and "big" gives 15. The
			// primary and secondary cell font sizes below follow the same rule.
			String thfp=(String) data.get(TABLE_HEADER_FONT_POINTS);
			if (!Utils.isEmpty(thfp)) {
				tableHeaderFontPoints = Double.parseDouble(thfp);
			}
		} catch (Exception e) {
			tableHeaderFontPoints = 15d;
		}
		tableCellPrimaryFontName= Utils.getDefault((String) data.get(TABLE_CELL_PRIMARY_FONT_NAME));
		try {
			tableCellPrimaryFontName= Utils.getDefault((String) data.get(TABLE_CELL_PRIMARY_FONT_NAME));
		} catch (Exception e) {
			tableCellPrimaryFontName = "";
		}
		try {
			String tcpfp=(String) data.get(TABLE_CELL_PRIMARY_FONT_POINTS);
			if (!Utils.isEmpty(tcpfp)) {
				tableCellPrimaryFontPoints = Double.parseDouble(tcpfp);
			}
		} catch (Exception e) {
			tableCellPrimaryFontPoints = 15d;
		}

		try {
			String tcsfp=(String) data.get(TABLE_CELL_SECONDARY_FONT_POINTS);
			if (!Utils.isEmpty(tcsfp)) {
				tableCellSecondaryFontPoints = Double.parseDouble(tcsfp);
			}
		} catch (Exception e) {
			tableCellSecondaryFontPoints = 15d;
		}
		try {
			tableCellSecondaryFontName= Utils.getDefault((String) data.get(TABLE_CELL_SECONDARY_FONT_NAME));
		} catch (Exception e) {
			tableCellSecondaryFontName = "";
		}
		try {
			primaryFunctionImageSrc = Utils.getDefault((String) data.get(PRIMARY_FUNCTION_IMAGE_SRC));
		} catch (Exception e) {
			primaryFunctionImageSrc = "";
		}
		try {
			primaryFunctionLabel = Utils.getDefault((String) data.get(PRIMARY_FUNCTION_LABEL));
		} catch (Exception e) {
			primaryFunctionLabel = "";
		}
		try {
			primaryFunctionUrl = Utils.getDefault((String) data.get(PRIMARY_FUNCTION_URL));
		} catch (Exception e) {
			primaryFunctionUrl = "";
		}
		try {
			secondaryFunctionImageSrc = Utils.getDefault((String) data.get(SECONDARY_FUNCTION_IMAGE_SRC));
		} catch (Exception e) {
			secondaryFunctionImageSrc = "";
		}
		try {
			secondaryFunctionLabel = Utils.getDefault((String) data.get(SECONDARY_FUNCTION_LABEL));
		} catch (Exception e) {
			secondaryFunctionLabel = "";
		}
		try {
			secondaryFunctionUrl = Utils.getDefault((String) data.get(SECONDARY_FUNCTION_URL));
		} catch (Exception e) {
			secondaryFunctionUrl = "";
		}
		try {
			sectionTabBarStyle = Utils.getDefault((String) data.get(SECTION_TAB_BAR_STYLE));
		} catch (Exception e) {
			sectionTabBarStyle = "";
		}
		try {
			sectionTabBarColor = Utils.getDefault((String) data.get(SECTION_TAB_BAR_COLOR));
		} catch (Exception e) {
			sectionTabBarColor = "";
		}
		try {
			sectionTabBarImageSrc = Utils.getDefault((String) data.get(SECTION_TAB_BAR_IMAGE_SRC));
		} catch (Exception e) {
			sectionTabBarImageSrc = "";
		}
		try {
			sectionTabBarOpenImageSrc = Utils.getDefault((String) data.get(SECTION_TAB_BAR_OPEN_IMAGE_SRC));
		} catch (Exception e) {
			sectionTabBarOpenImageSrc = "";
		}
		try {
			passkeyLabelText = Utils.getDefault((String) data.get(PASSKEY_LABEL_TEXT));
		} catch (Exception e) {
			passkeyLabelText = "";
		}
		try {
			String asrp=Utils.getDefault((String) data.get(APP_STORE_RATING_PROMPT));
			appStoreRatingPrompt = Boolean.parseBoolean(asrp);
		} catch (Exception e) {
			appStoreRatingPrompt=false;
		}
		appStoreRatingPromptMessage=Utils.getDefault((String) data.get(APP_STORE_RATING_PROMPT_MESSAGE));
		try {
			appStoreRatingPromptMessage=Utils.getDefault((String) data.get(APP_STORE_RATING_PROMPT_MESSAGE));
		} catch (Exception e) {
			appStoreRatingPromptMessage = "";
		}
		try {
			String stbfp=(String) data.get(SECTION_TAB_BAR_FONT_POINTS);
			if (!Utils.isEmpty(stbfp)) {
				sectionTabBarFontPoints = Double.parseDouble(stbfp);
			}
		} catch (Exception e) {
			sectionTabBarFontPoints = 15d;
		}
		try {
			sectionTabBarFontName= Utils.getDefault((String) data.get(SECTION_TAB_BAR_FONT_NAME));
		} catch (Exception e) {
			sectionTabBarFontName = "";
		}
		try {
			// Any exception here, such as NumberFormatException from a value that is not a whole
			// number, sets 10.
			String asrpsctrigger=Utils.getDefault((String) data.get(APP_STORE_RATING_PROMPT_SESSION_COUNT_TRIGGER));
			appStoreRatingPromptSessionCountTrigger = Integer.parseInt(asrpsctrigger);
		} catch (Exception e) {
			appStoreRatingPromptSessionCountTrigger = 10;
		}
		try {
			String asrpcctrigger=Utils.getDefault((String) data.get(APP_STORE_RATING_PROMPT_CONTENT_COUNT_TRIGGER));
			appStoreRatingPromptContentCountTrigger = Integer.parseInt(asrpcctrigger);
		} catch (Exception e) {
			appStoreRatingPromptContentCountTrigger = 10;
		}
		try {
			String asrpdctrigger=Utils.getDefault((String) data.get(APP_STORE_RATING_PROMPT_DAYS_COUNT_TRIGGER));
			appStoreRatingPromptDaysCountTrigger = Integer.parseInt(asrpdctrigger);
		} catch (Exception e) {
			appStoreRatingPromptDaysCountTrigger = 30;
		}
		try {
			facebookFwdPreamble = Utils.getDefault((String) data.get(FACEBOOK_FWD_PREAMBLE));
		} catch (Exception e) {
			facebookFwdPreamble = "";
		}
		try {
			twitterFwdPreamble = Utils.getDefault((String) data.get(TWITTER_FWD_PREAMBLE));
		} catch (Exception e) {
			twitterFwdPreamble = "";
		}
		try {
			sharingLinkServiceURL = Utils.getDefault((String) data.get(SHARING_LINK_SERVICE_URL));
		} catch (Exception e) {
			sharingLinkServiceURL = "";
		}
		try {
			photoOverlay = Utils.getDefault((String) data.get(PHOTO_OVERLAY));
		} catch (Exception e) {
			photoOverlay = "";
		}

		try {
			localNotificationsCID = Utils.getDefault((String) data.get(LOCAL_NOTIFICATIONS_CID));
		} catch (Exception e) {
			localNotificationsCID = "";
		}
		try {
			googleAnalyticsID = Utils.getDefault((String) data.get(GOOGLE_ANALYTICS_ID));
		} catch (Exception e) {
			googleAnalyticsID = "";
		}
		try {
			ballyGoogleAnalyticsID = Utils.getDefault((String) data.get(BALLY_GOOGLE_ANALYTICS_ID));
		} catch (Exception e) {
			ballyGoogleAnalyticsID = "";
		}
		try {
			String ipe=Utils.getDefault((String) data.get(IS_PUSH_ENABLED));
			isPushEnabled = Boolean.parseBoolean(ipe);
		} catch (Exception e) {
			isPushEnabled = false;
		}
		try {
			String igfs=Utils.getDefault((String) data.get(IS_GEO_FENCING_SUPPORTED));
			// An empty value counts as supported; otherwise only "true" in any case does. For
			// example, "" gives true, while "false" and "no" give false.
			isGeoFencingSupported = Utils.isEmpty(igfs) || Boolean.parseBoolean(igfs);
		} catch (final Exception e) {
			isGeoFencingSupported = false;
		}
		try {
			String idcs=Utils.getDefault((String) data.get(TABLE_CELL_SEPARATOR_DISPLAY));
			// Any value other than "true" gives false; only an exception while reading it gives
			// true.
			isDisplayCellSeparator = Boolean.parseBoolean(idcs);
		} catch (Exception e) {
			isDisplayCellSeparator=true;
		}
		try {
			// Assigns the static field, so this sets cache-only mode for every instance.
			String ifcom=Utils.getDefault((String) data.get(FORCE_CACHE_ONLY_MODE));
			isForceCacheOnlyMode = Boolean.parseBoolean(ifcom);
		} catch (Exception e) {
			isForceCacheOnlyMode = false;
		}		
		try {
			// Assigns the static field, so every instance sees the value from the most recent
			// construction.
			facebookAppId=Utils.getDefault((String) data.get(FACEBOOK_APP_ID));
		} catch (Exception e) {
			facebookAppId = "";
		}	
		try {
			twitterConsumerKey=Utils.getDefault((String) data.get(TWITTER_CONSUMER_KEY));
		} catch (Exception e) {
			twitterConsumerKey = "";
		}	
		try {
			twitterConsumerSecret=Utils.getDefault((String) data.get(TWITTER_CONSUMER_SECRET));
		} catch (Exception e) {
			twitterConsumerSecret = "";
		}
		try {
			// An absent or empty value gives 1, as does a non-integer value; "42" gives 42.
			String lav = (String) data.get(LATEST_ANDROID_VERSION);
			
			if(!Utils.isEmpty(lav)){
			latestAppVersion=Integer.parseInt(lav);
			}
			else{
			latestAppVersion=1;
			}
		} catch (Exception e) {
			latestAppVersion = 1;
		}
		try {
			appDownloadURL=Utils.getDefault((String) data.get(APP_DOWNLOAD_URL));
		} catch (Exception e) {
			appDownloadURL = "";
		}	
		try {
			backgroundAnimation=Utils.getDefault((String) data.get(BACKGROUND_ANIMATION));
		} catch (Exception e) {
			backgroundAnimation = "";
		}	
	}

	/**
	 * Header image getter
	 * @return image
	 */
	public String getHeaderImage() {
		return headerImage;
	}

	/**
	 * Logo image getter
	 * @return image
	 */
	public String getLogoImage() {
		return logoImage;
	}

	/**
	 * Navigation bar tint
	 * @return named color (html string)
	 */
	public String getNavBarTint() {
		return navBarTint;
	}

	/**
	 * Background color
	 * @return named color (html string)
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Background opacity
	 * @return double between 0 and 1 or the proper value as set on CMS
	 */
	public double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	/**
	 * Table header color
	 * @return named color (html string)
	 */
	public String getTableHeaderColor() {
		return tableHeaderColor;
	}

	/**
	 * Table cell color
	 * @return named color (html string)
	 */
	public String getTableCellColor() {
		return tableCellColor;
	}

	/**
	 * Auxiliary 1 text color
	 * @return named color (html string)
	 */
	public String getAuxText1Color() {
		return auxText1Color;
	}

	/**
	 * Photo sharing preamble
	 * @return unformatted String
	 */
	public String getPhotoSharingPreamble() {
		return photoSharingPreamble;
	}

	/**
	 * Auxiliary 2 text color
	 * @return named color (html string)
	 */
	public String getAuxText2Color() {
		return auxText2Color;
	}

	/**
	 * Category button tone color
	 * @return named color (html string)
	 */
	public String getCategoryButtonColor() {
		return categoryButtonColor;
	}

	/**
	 * Client name
	 * @return client name
	 */
	public String getClientName() {
		return clientName;
	}

	/**
	 * Default map view
	 * @return map view
	 */
	public String getDefaultMapView() {
		return defaultMapView;
	}

	/**
	 * Content forwarding preamble
	 * @return unformatted String
	 */
	public String getContentFwdPreamble() {
		return contentFwdPreamble;
	}

	/**
	 * Map button text getter
	 * @return
	 */
	public String getDefaultMapButtonText() {
		return defaultMapButtonText;
	}

	/**
	 * Last modified date
	 * @return
	 */
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * @return all briefcase item in a Map indexed by group
	 */
	public HashMap<String,BriefcaseItem> getBriefcaseItems(){
		return briefcaseItems;
	}
	
	/**
	 * Returns tab configuration. If configuration contains specific settings regarding to Sections Style,
	 * those will be removed
	 * @return null if not configured, tab configurations otherwise
	 */
	public ArrayList<TabConfiguration> getTabs() {
		// When the style equals DEFAULT_STYLE, every call runs clearSpecificStyles on each stored
		// tab, so the stored objects themselves are changed. The internal list is returned as is,
		// and it is null when no tabs were configured.
		if (tabs != null && DEFAULT_STYLE.equals(getSectionTabBarStyle())) {
			for (TabConfiguration tab : tabs) {
				tab.clearSpecificStyles();
			}
		}
		return tabs;
	}

	/**
	 * Passkey set meta tags getter
	 * @return all meta tags for the passkey sets
	 */
	public ArrayList<PasskeyMetaTags> getPasskeyMetaTags() {
		return passkeyMetaTags;
	}

	/**
	 * Table header text color,
	 * if not specified returns default color (#ffffff)
	 * @return named color (html string)
	 */
	public String getTableHeaderTextColor() {
		return Utils.isEmpty(tableHeaderTextColor) ? TABLE_HEADER_TEXT_COLOR_DEFAULT_VALUE : tableHeaderTextColor;
	}

	/**
	 * Table text primary color,
	 * if not specified returns default color (#000000)
	 * @return named color (html string)
	 */
	public String getTableTextPrimaryColor() {
		return Utils.isEmpty(tableTextPrimaryColor) ? TABLE_TEXT_PRIMARY_COLOR_DEFAULT_VALUE : tableTextPrimaryColor;
	}

	/**
	 * Table text secondary color,
	 * if not specified returns default color (#666666)
	 * @return named color (html string)
	 */
	public String getTableTextSecondaryColor() {
		return Utils.isEmpty(tableTextSecondaryColor) ? TABLE_TEXT_SECONDARY_COLOR_DEFAULT_VALUE : tableTextSecondaryColor;
	}

	/**
	 * Content toolbar tint color,
	 * if not specified returns nav bar tint instead
	 * @return named color (html string) or nav bar tint color
	 */
	public String getContentToolbarTintColor() {
		return Utils.isEmpty(contentToolbarTintColor) ? navBarTint : contentToolbarTintColor;
	}

	/**
	 * Content toolbar configuration.
	 * If no configuration is present, an empty string will be returned
	 * @return XML string
	 */
	public String getContentToolbarConfig(){
		return Utils.isEmpty(contentToolbarConfig) ? contentToolbarConfigDefault : contentToolbarConfig;
	}

	/**
	 * Content toolbar parsed from the configuration.
	 * @return toolbar, or null if the configuration can't be parsed
	 */
	public ContentToolBar getContentToolBar(){
		// When no parsed toolbar is cached, every call parses contentToolbarConfig again and does
		// not store the result, so repeated calls each build a new object or return null.
		return contentToolBar == null ? getToolBarConfig(contentToolbarConfig) : contentToolBar;
	}

	public String getDefaultMapListID() {
		return this.defaultMapListID;
	}

	public String getTableCellSeparatorColor() {
		return tableCellSeparatorColor;
	}

	public String getTableHeaderFontName() {
		return tableHeaderFontName;
	}

	public double getTableHeaderFontPoints() {
		// Returns the stored size after conversion by Utils.toFontPoints; the raw value, 0 or 15
		// when unset or unparsable, is what gets serialized.
		return Utils.toFontPoints(tableHeaderFontPoints);
	}

	public String getTableCellPrimaryFontName() {
		return tableCellPrimaryFontName;
	}

	public double getTableCellPrimaryFontPoints() {
		return Utils.toFontPoints(tableCellPrimaryFontPoints);
	}

	public String getTableCellSecondaryFontName() {
		return tableCellSecondaryFontName;
	}

	public double getTableCellSecondaryFontPoints() {
		return Utils.toFontPoints(tableCellSecondaryFontPoints);
	}

	public String getPrimaryFunctionImageSrc() {
		return primaryFunctionImageSrc;
	}

	public String getPrimaryFunctionLabel() {
		return primaryFunctionLabel;
	}

	public String getPrimaryFunctionUrl() {
		return primaryFunctionUrl;
	}

	public String getSecondaryFunctionImageSrc() {
		return secondaryFunctionImageSrc;
	}

	public String getSecondaryFunctionLabel() {
		return secondaryFunctionLabel;
	}

	public String getSecondaryFunctionUrl() {
		return secondaryFunctionUrl;
	}

	public String getSectionTabBarStyle() {
		return sectionTabBarStyle;
	}

	public String getSectionTabBarColor() {
		// Black ("#000000") is returned when the style is empty or DEFAULT_STYLE, or when no color
		// is set. For example, style "Default" with color "#ff0000" still gives "#000000".
		return Utils.isEmpty(getSectionTabBarStyle()) || DEFAULT_STYLE.equals(getSectionTabBarStyle()) ||
				Utils.isEmpty(sectionTabBarColor) ? "#000000" : sectionTabBarColor;
	}

	public String getSectionTabBarImageSrc() {
		// The image source is hidden (null) unless a style other than DEFAULT_STYLE is set,
		// whatever value was configured.
		return Utils.isEmpty(getSectionTabBarStyle()) || DEFAULT_STYLE.equals(getSectionTabBarStyle())
				? null : sectionTabBarImageSrc;
	}

	/**
	 * Same rule as the closed-state image: null for an empty or default style.
	 */
	public String getSectionTabBarOpenImageSrc() {
		return Utils.isEmpty(getSectionTabBarStyle()) || DEFAULT_STYLE.equals(getSectionTabBarStyle())
				? null : sectionTabBarOpenImageSrc;
	}

	public String getPasskeyLabelText() {
		return passkeyLabelText;
	}

	public boolean isAppStoreRatingPrompt() {
		return appStoreRatingPrompt;
	}

	public String getAppStoreRatingPromptMessage() {
		return appStoreRatingPromptMessage;
	}

	public int getAppStoreRatingPromptSessionCountTrigger() {
		return appStoreRatingPromptSessionCountTrigger;
	}

	public int getAppStoreRatingPromptContentCountTrigger() {
		return appStoreRatingPromptContentCountTrigger;
	}

	public int getAppStoreRatingPromptDaysCountTrigger() {
		return appStoreRatingPromptDaysCountTrigger;
	}

	public String getFacebookFwdPreamble() {
		return facebookFwdPreamble;
	}

	public String getTwitterFwdPreamble() {
		return twitterFwdPreamble;
	}

	public String getSharingLinkServiceURL() {
		return sharingLinkServiceURL;
	}

	public String getLocalNotificationsCID() {
		return localNotificationsCID;
	}

	public String getGoogleAnalyticsID() {
		return googleAnalyticsID;
	}

	public String getBallyGoogleAnalyticsID() {
		return ballyGoogleAnalyticsID;
	}

	public boolean isPushEnabled() {
		return isPushEnabled;
	}

	public boolean isGeoFencingSupported() {
		return isGeoFencingSupported;
	}

	public boolean isTrackUserLocation() {
		// Reads the static field, so it reflects the latest map construction or
		// setTrackUserLocation call on any instance.
		return isTrackUserLocation;
	}

	public String getPostUserLocURL() {
		return postUserLocURL;
	}

	public boolean isDisplayCellSeparator() {
		return isDisplayCellSeparator;
	}

	public boolean isForceCacheOnlyMode() {
		return isForceCacheOnlyMode;
	}

	public String getPhotoOverlay() {
		return photoOverlay;
	}

	public void setPushEnabled(boolean isPushEnabled) {
		this.isPushEnabled = isPushEnabled;
	}

	public void setGeoFencingSupported(boolean isGeoFencingSupported) {
		this.isGeoFencingSupported = isGeoFencingSupported;
	}

	public void setTrackUserLocation(boolean isTrackUserLocation) {
		// Assigns the static field through the class name, so the change applies to every
		// instance, not just this one.
		ApplicationConfiguration.isTrackUserLocation = isTrackUserLocation;
	}

	public void setDisplayCellSeparator(boolean isDisplayCellSeparator) {
		this.isDisplayCellSeparator = isDisplayCellSeparator;
	}

	public void setForceCacheOnlyMode(boolean isForceCacheOnlyMode) {
		// Assigns the static field, so cache-only mode changes for all instances at once.
		ApplicationConfiguration.isForceCacheOnlyMode = isForceCacheOnlyMode;
	}

	public String getSectionTabBarFontName() {
		return sectionTabBarFontName;
	}

	public double getSectionTabBarFontPoints() {
		// Converted through Utils.toFontPoints like the table font sizes.
		return Utils.toFontPoints(sectionTabBarFontPoints);
	}

	/**
	 * Facebook app id getter
	 * @return Facebook app id string
	 */
	public String getFacebookAppId() {
		// Returns the static value, which both the map constructor and readObject overwrite.
		return facebookAppId;
	}

	/**
	 * Twitter consumer key getter
	 * @return Twitter consumer key string
	 */
	public String getTwitterConsumerKey() {
		return twitterConsumerKey;
	}

	/**
	 * Latest app version getter
	 * @return latest app version number
	 */
	public int getLatestAppVersion() {
		return latestAppVersion;
	}

	/**
	 * App download URL getter
	 * @return download URL string
	 */
	public String getAppDownloadURL() {
		return appDownloadURL;
	}

	/**
	 * Application background animation getter
	 * @return background animation effect
	 */
	public String getBackgroundAnimation() {
		return backgroundAnimation;
	}
	
	public String getTwitterConsumerSecret() {
		return twitterConsumerSecret;
	}
	
	/*
	 * Custom serialization scheme
	 */
	private void writeObject( ObjectOutputStream oos ) throws IOException {
		// A null tab list is written as count 0, so it comes back from readObject as an empty list
		// rather than null.
		oos.writeInt(tabs == null ? 0 : tabs.size());
		if (tabs != null) {
			for( TabConfiguration t: tabs ) {
				oos.writeObject(t);
			}
		}
		
		// Unlike the tab count, this flag keeps a null list distinct from an empty one.
		oos.writeBoolean(passkeyMetaTags!=null);
		if (passkeyMetaTags!=null) {
			oos.writeInt(passkeyMetaTags.size() );
			for( PasskeyMetaTags t: passkeyMetaTags )
				oos.writeObject(t);
		}
		
		// Calls size() on briefcaseItems, so the map has to be non-null when writing.
		oos.writeInt( briefcaseItems.size() );
		for( BriefcaseItem bi: briefcaseItems.values() ) {
			bi.serialize(oos);
		}
		
		// writeUTF throws NullPointerException for a null string, so every string field written
		// from here on must be set. A string longer than 65535 encoded bytes raises
		// UTFDataFormatException.
		oos.writeUTF(headerImage);
		oos.writeUTF(logoImage);
		oos.writeUTF(photoOverlay);
		oos.writeUTF(navBarTint);
		oos.writeUTF(backgroundColor);
		oos.writeDouble(backgroundOpacity);
		oos.writeUTF(tableHeaderColor);
		oos.writeUTF(tableCellColor);
		oos.writeUTF(auxText1Color);
		oos.writeUTF(auxText2Color);
		oos.writeUTF(categoryButtonColor);
		oos.writeUTF(clientName);
		oos.writeUTF(defaultMapView);
		oos.writeUTF(contentFwdPreamble);
		oos.writeUTF(photoSharingPreamble);
		oos.writeUTF(defaultMapButtonText);
		// A null date is written as 0 and comes back from readObject as a Date at the epoch, not
		// null.
		oos.writeLong(lastModifiedDate == null ? 0L : lastModifiedDate.getTime());
		oos.writeUTF(tableTextPrimaryColor);
		oos.writeUTF(tableTextSecondaryColor);
		oos.writeUTF(tableHeaderTextColor);
		oos.writeUTF(contentToolbarTintColor);
		oos.writeUTF(contentToolbarConfig);
		oos.writeUTF(tableCellSeparatorColor);
		oos.writeUTF(defaultMapListID);
		oos.writeUTF(tableHeaderFontName);
		oos.writeDouble(tableHeaderFontPoints);
		oos.writeUTF(tableCellPrimaryFontName);
		oos.writeDouble(tableCellPrimaryFontPoints);
		oos.writeUTF(tableCellSecondaryFontName);
		oos.writeDouble(tableCellSecondaryFontPoints);
		oos.writeUTF(primaryFunctionImageSrc);
		oos.writeUTF(primaryFunctionLabel);
		oos.writeUTF(primaryFunctionUrl);
		oos.writeUTF(secondaryFunctionImageSrc);
		oos.writeUTF(secondaryFunctionLabel);
		oos.writeUTF(secondaryFunctionUrl);
		// This field is written a second time at this position, and readObject reads it a second
		// time at the matching position; both places must stay paired.
		oos.writeUTF(tableCellSecondaryFontName);
		oos.writeUTF(sectionTabBarStyle);
		oos.writeUTF(sectionTabBarColor);
		oos.writeUTF(sectionTabBarImageSrc);
		oos.writeUTF(sectionTabBarOpenImageSrc);
		oos.writeUTF(passkeyLabelText);
		oos.writeUTF(facebookFwdPreamble);
		oos.writeUTF(twitterFwdPreamble);
		oos.writeUTF(sharingLinkServiceURL);
		oos.writeUTF(localNotificationsCID);
		oos.writeUTF(googleAnalyticsID);
		oos.writeUTF(ballyGoogleAnalyticsID);
		// facebookAppId is static, so the stream stores the value of the shared field at write
		// time.
		oos.writeUTF(facebookAppId);
		oos.writeUTF(twitterConsumerKey);
		oos.writeUTF(twitterConsumerSecret);
		oos.writeInt(latestAppVersion);
		oos.writeUTF(appDownloadURL);
		oos.writeBoolean(appStoreRatingPrompt);
		oos.writeUTF(appStoreRatingPromptMessage);
		oos.writeInt(appStoreRatingPromptSessionCountTrigger);
		oos.writeInt(appStoreRatingPromptContentCountTrigger);
		oos.writeInt(appStoreRatingPromptDaysCountTrigger);
		oos.writeUTF(backgroundAnimation);
		oos.writeBoolean(isPushEnabled);
		oos.writeBoolean(isDisplayCellSeparator);
		oos.writeBoolean(isGeoFencingSupported);
		oos.writeUTF(sectionTabBarFontName);
		oos.writeDouble(sectionTabBarFontPoints);
	}
	
	/**
	 * Rebuilds the fields in the exact order writeObject wrote them. Field initializers don't run
	 * during deserialization, so instance fields absent from the stream, such as contentToolBar,
	 * keep Java defaults. The static settings other than facebookAppId keep whatever values the
	 * process already holds.
	 */
	private void readObject( ObjectInputStream ois ) throws ClassNotFoundException, IOException {
		int l = ois.readInt();
		// The list is always non-null after reading, even for a count of 0.
		tabs = new ArrayList<TabConfiguration>();
		for( int i = 0; i < l; i++ ) {
			tabs.add( (TabConfiguration) ois.readObject() );
		}
		// A list is created only when the flag is true; otherwise passkeyMetaTags stays null.
		if (ois.readBoolean()) {
			int o = ois.readInt();
			passkeyMetaTags = new ArrayList<PasskeyMetaTags>();
			for( int i = 0; i < o; i++ ) {
				passkeyMetaTags.add( (PasskeyMetaTags) ois.readObject() );
			}
		}
		// Items are keyed by group as in the map constructor, so items in the same group collapse
		// to the last one read.
		l = ois.readInt();
		briefcaseItems = new HashMap<String, BriefcaseItem>();
		for( int i = 0; i < l; i++ ) {
			BriefcaseItem bi = BriefcaseItem.deserialize(ois);
			briefcaseItems.put( bi.getGroup(), bi);
		}
		headerImage = ois.readUTF();
		logoImage = ois.readUTF();
		photoOverlay = ois.readUTF();
		navBarTint = ois.readUTF();
		backgroundColor = ois.readUTF();
		backgroundOpacity = ois.readDouble();
		tableHeaderColor = ois.readUTF();
		tableCellColor = ois.readUTF();
		auxText1Color = ois.readUTF();
		auxText2Color = ois.readUTF();
		categoryButtonColor = ois.readUTF();
		clientName = ois.readUTF();
		defaultMapView = ois.readUTF();
		contentFwdPreamble = ois.readUTF();
		photoSharingPreamble = ois.readUTF();
		defaultMapButtonText = ois.readUTF();
		lastModifiedDate = new Date(ois.readLong());
		tableTextPrimaryColor = ois.readUTF();
		tableTextSecondaryColor = ois.readUTF();
		tableHeaderTextColor = ois.readUTF();
		contentToolbarTintColor = ois.readUTF();
		contentToolbarConfig = ois.readUTF();
		tableCellSeparatorColor = ois.readUTF();
		defaultMapListID = ois.readUTF();
		tableHeaderFontName = ois.readUTF();
		tableHeaderFontPoints = ois.readDouble();
		tableCellPrimaryFontName = ois.readUTF();
		tableCellPrimaryFontPoints = ois.readDouble();
		tableCellSecondaryFontName = ois.readUTF();
		tableCellSecondaryFontPoints = ois.readDouble();
		primaryFunctionImageSrc = ois.readUTF();
		primaryFunctionLabel = ois.readUTF();
		primaryFunctionUrl = ois.readUTF();
		secondaryFunctionImageSrc = ois.readUTF();
		secondaryFunctionLabel = ois.readUTF();
		secondaryFunctionUrl = ois.readUTF();
		tableCellSecondaryFontName = ois.readUTF();
		sectionTabBarStyle = ois.readUTF();
		sectionTabBarColor = ois.readUTF();
		sectionTabBarImageSrc = ois.readUTF();
		sectionTabBarOpenImageSrc = ois.readUTF();
		passkeyLabelText = ois.readUTF();
		facebookFwdPreamble = ois.readUTF();
		twitterFwdPreamble = ois.readUTF();
		sharingLinkServiceURL = ois.readUTF();
		localNotificationsCID = ois.readUTF();
		googleAnalyticsID = ois.readUTF();
		ballyGoogleAnalyticsID = ois.readUTF();
		// Overwrites the static facebookAppId, which changes it for all instances.
		facebookAppId = ois.readUTF();
		twitterConsumerKey = ois.readUTF();
		twitterConsumerSecret = ois.readUTF();
		latestAppVersion = ois.readInt();
		appDownloadURL = ois.readUTF();
		appStoreRatingPrompt = ois.readBoolean();
		appStoreRatingPromptMessage = ois.readUTF();
		appStoreRatingPromptSessionCountTrigger = ois.readInt();
		appStoreRatingPromptContentCountTrigger = ois.readInt();
		appStoreRatingPromptDaysCountTrigger = ois.readInt();
		backgroundAnimation = ois.readUTF();
		isPushEnabled = ois.readBoolean();
		isDisplayCellSeparator = ois.readBoolean();
		isGeoFencingSupported = ois.readBoolean();
		sectionTabBarFontName = ois.readUTF();
		sectionTabBarFontPoints = ois.readDouble();
	}
	
	/**
	 * Parses HTML-escaped XML into a ContentToolBar. The root element must carry an integer
	 * opacity attribute. Its child elements are matched by name against the rate control, button
	 * and menu constants, and any other node, such as whitespace text, is skipped. Any exception,
	 * including a null or malformed string or a missing opacity, makes the method return null and
	 * drops whatever was built so far.
	 */
	protected ContentToolBar getToolBarConfig(String toolbarconfigXML) {

		ContentToolBar contentToolBar=new ContentToolBar();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DTDs so no external entities get resolved; parsers without this feature are left as they are
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The configuration arrives HTML-escaped, so entities such as &lt; are turned back
			// into markup before parsing.
			InputSource is = new InputSource(new StringReader(StringEscapeUtils.unescapeHtml(toolbarconfigXML)));
			Document dom = builder.parse(is);

			// Takes the document's first child as the toolbar root; the same node is read again
			// below for its children.
			Node bar = dom.getChildNodes().item(0);

			// Example: opacity="80" gives 80, while opacity="0.8" throws NumberFormatException and
			// the method returns null. A missing attribute makes getNamedItem return null, and the
			// call on it throws.
			int opacity = Integer.parseInt(bar.getAttributes().getNamedItem("opacity").getNodeValue());
			contentToolBar.setOpacity(opacity);

			NodeList nodes = dom.getChildNodes().item(0).getChildNodes();

			for (int i = 0; i < nodes.getLength(); i++) {
				Node childNode = nodes.item(i);

				// The element's presence alone turns rate control on. Type and image come from
				// matching attributes, and any other attributes are ignored.
				if (childNode.getNodeName().equals(ContentToolBar.ELEMENT_TYPE_RATECONTROL)) {
					contentToolBar.setRateControl(true);
					for (int k = 0; k < childNode.getAttributes().getLength(); k++) {

						String buttonAttrName = childNode.getAttributes().item(k).getNodeName();
						String buttonAttrValue = childNode.getAttributes().item(k).getNodeValue();

						if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_TYPE)) {
							contentToolBar.setRateControlType(buttonAttrValue);
						} else if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_IMG)) {
							contentToolBar.setRateControlImg(buttonAttrValue);
						}
					}
				}
				if (childNode.getNodeName().equals(ContentToolBar.ELEMENT_TYPE_BUTTON)) {
					// Each top-level button element becomes one button, appended in document
					// order; unrecognized attributes are ignored.
					ContentToolBar.ToolbarButton button = contentToolBar.new ToolbarButton();
					for (int k = 0; k < childNode.getAttributes().getLength(); k++) {

						String buttonAttrName = childNode.getAttributes().item(k).getNodeName();
						String buttonAttrValue = childNode.getAttributes().item(k).getNodeValue();

						if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_TYPE)) {
							button.setType(buttonAttrValue);
						} else if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_IMG)) {
							button.setImg(buttonAttrValue);
						} else if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_HREF)) {
							button.setHref(buttonAttrValue);
						} else if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_ALT)) {
							button.setAlt(buttonAttrValue);
						}

					}
					contentToolBar.getButtonList().add(button);
				}
				// A menu takes its image and alt text from its own attributes and collects only
				// button elements among its children; nested elements of other kinds are skipped.
				if (childNode.getNodeName().equals(ContentToolBar.ELEMENT_TYPE_MENU)) {
					ContentToolBar.ToolbarMenu menu = contentToolBar.new ToolbarMenu();
					for (int k = 0; k < childNode.getAttributes().getLength(); k++) {
						String menuAttrName = childNode.getAttributes().item(k).getNodeName();
						String menuAttrValue = childNode.getAttributes().item(k).getNodeValue();

						if (menuAttrName.equals(ContentToolBar.ATTRIBUTE_IMG)) {
							menu.setImg(menuAttrValue);
						} else if (menuAttrName.equals(ContentToolBar.ATTRIBUTE_ALT)) {
							menu.setAlt(menuAttrValue);
						}
					}

					NodeList menuButtons = childNode.getChildNodes();
					for (int l = 0; l < menuButtons.getLength(); l++) {
						Node menuChildNode = menuButtons.item(l);
						// A button object is created for every child node but kept only when the
						// child is a button element.
						ContentToolBar.ToolbarButton button = contentToolBar.new ToolbarButton();
						if (menuChildNode.getNodeName().equals(ContentToolBar.ELEMENT_TYPE_BUTTON)) {
							for (int m = 0; m < menuChildNode.getAttributes().getLength(); m++) {

								String buttonAttrName = menuChildNode.getAttributes().item(m).getNodeName();
								String buttonAttrValue = menuChildNode.getAttributes().item(m).getNodeValue();

								if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_TYPE)) {
									button.setType(buttonAttrValue);
								} else if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_IMG)) {
									button.setImg(buttonAttrValue);
								} else if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_HREF)) {
									button.setHref(buttonAttrValue);
								} else if (buttonAttrName.equals(ContentToolBar.ATTRIBUTE_ALT)) {
									button.setAlt(buttonAttrValue);
								}
							}
							menu.getButtonList().add(button);
						}
					}
					// The menu is added only after all its buttons are read; an exception inside
					// it still discards the whole toolbar through the outer catch.
					contentToolBar.getMenuList().add(menu);
				}
			}
		} catch (final Exception e) {
			contentToolBar = null;
		}

		return contentToolBar;
	}	
	
}
