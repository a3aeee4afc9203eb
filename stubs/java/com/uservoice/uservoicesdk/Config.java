/*
 * Stand-in for the UserVoice SDK's Config (the feedback service is not rebuilt here): it keeps
 * the site that the launch calls open.
 */
package com.uservoice.uservoicesdk;

public class Config
{
	private final String site;

	public Config(String site)
	{
		this.site = site;
	}

	public String getSite()
	{
		return site;
	}
}
