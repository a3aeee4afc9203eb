/*
 * Stand-in for the old AdMob SDK's AdRequest (an ad service is not rebuilt here): it keeps the
 * keywords it is given.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
	private Set<String> keywords = new HashSet<String>();

	public AdRequest setKeywords(Set<String> keywords)
	{
		this.keywords = keywords;
		return this;
	}

	public Set<String> getKeywords()
	{
		return keywords;
	}
}
