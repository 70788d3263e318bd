/*
 * Callback contract for setting up or tearing down a page by position and refreshing a header.
 */
package com.pj.song.listener;

public interface PagerInitListener
{
	public void initPage(int position);
	public void destoryPage(int position);
	public void refreshHead();
}
