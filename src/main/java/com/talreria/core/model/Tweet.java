/*
 * Bare public-field record that TwitterHelper.getTweets fills, with no accessors or checks.
 */
package com.talreria.core.model;

/**
 * One status of a Twitter feed: the author's screen name and the text.
 */
public class Tweet {

	public String username;
	public String message;
}
