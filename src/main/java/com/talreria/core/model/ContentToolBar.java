/*
 * Mutable holder for a toolbar's settings: opacity, whether a rate control is shown, with its type
 * and image, and lists of buttons and menus. Each menu carries its own button list. The public
 * string constants name element types, rate control types, button types and attribute names, but
 * nothing in this class reads them. ToolbarButton and ToolbarMenu are inner classes, so each
 * instance is created through an existing toolbar, as in toolBar.new ToolbarButton().
 */
package com.talreria.core.model;

import java.util.ArrayList;

public class ContentToolBar {

	//Elements
	public static String ELEMENT_TYPE_BUTTON = "button";
	public static String ELEMENT_TYPE_MENU = "menu";
	public static String ELEMENT_TYPE_RATECONTROL = "rateControl";
	
	//Rate ControlType
	public static String RATECONTROL_TYPE_INLINE = "inline";
	public static String RATECONTROL_TYPE_POPUP = "popup";
	
	//Buttons Type
	public static String BUTTON_TYPE_BOOKMARK = "bookmark";
	public static String BUTTON_TYPE_TWITTER = "twitter";
	public static String BUTTON_TYPE_FACEBOOK = "facebook";
	public static String BUTTON_TYPE_RATE = "rate";
	public static String BUTTON_TYPE_EMAIL = "email";
	public static String BUTTON_TYPE_GENERIC = "generic";
	
	//Buttons Attributes
	public static String ATTRIBUTE_TYPE = "type";
	public static String ATTRIBUTE_IMG = "img";
	public static String ATTRIBUTE_HREF = "href";
	public static String ATTRIBUTE_ALT = "alt";

	/**
	 * No range is enforced; it stays 0 until setOpacity is called.
	 */
	private int opacity;
	private boolean rateControl=false;
	/**
	 * The default matches RATECONTROL_TYPE_INLINE, and setRateControlType accepts any string
	 * without checking it against the constants.
	 */
	private String rateControlType="inline";
	private String rateControlImg;
	/**
	 * Both lists start empty rather than null, but the setters replace them with whatever is
	 * passed, null included.
	 */
	private ArrayList<ToolbarButton> buttonList=new ArrayList<ToolbarButton>();
	private ArrayList<ToolbarMenu> menuList=new ArrayList<ToolbarMenu>();
	
	/**
	 * Non-static, so every button holds a reference to the toolbar that created it. None of its
	 * setters validate input, and type is a free string.
	 */
	public class ToolbarButton{
		private String type;
		private String img;
		private String alt;
		private String href;
		private String id;
		
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getImg() {
			return img;
		}
		public void setImg(String img) {
			this.img = img;
		}
		public String getAlt() {
			return alt;
		}
		public void setAlt(String alt) {
			this.alt = alt;
		}
		public String getHref() {
			return href;
		}
		public void setHref(String href) {
			this.href = href;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
	}
	
	public class ToolbarMenu{
		private String img;
		private String alt;
		/**
		 * This list is separate from the toolbar's own buttonList, so a button placed in a menu
		 * does not show up in getButtonList.
		 */
		private ArrayList<ToolbarButton> buttonList=new ArrayList<ToolbarButton>();
		
		public String getImg() {
			return img;
		}
		public void setImg(String img) {
			this.img = img;
		}
		/**
		 * Returns the live list, so adding to it changes the menu directly.
		 */
		public ArrayList<ToolbarButton> getButtonList() {
			return buttonList;
		}
		public void setButtonList(ArrayList<ToolbarButton> buttonList) {
			this.buttonList = buttonList;
		}
		public String getAlt() {
			return alt;
		}
		public void setAlt(String alt) {
			this.alt = alt;
		}
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public boolean isRateControl() {
		return rateControl;
	}

	public void setRateControl(boolean rateControl) {
		this.rateControl = rateControl;
	}

	public String getRateControlType() {
		return rateControlType;
	}

	public void setRateControlType(String rateControlType) {
		this.rateControlType = rateControlType;
	}

	public String getRateControlImg() {
		return rateControlImg;
	}

	public void setRateControlImg(String rateControlImg) {
		this.rateControlImg = rateControlImg;
	}

	/**
	 * Returns the live list rather than a copy, so callers can add buttons through it.
	 */
	public ArrayList<ToolbarButton> getButtonList() {
		return buttonList;
	}

	public void setButtonList(ArrayList<ToolbarButton> buttonList) {
		this.buttonList = buttonList;
	}

	public ArrayList<ToolbarMenu> getMenuList() {
		return menuList;
	}

	public void setMenuList(ArrayList<ToolbarMenu> menuList) {
		this.menuList = menuList;
	}
	
}
