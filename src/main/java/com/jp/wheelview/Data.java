/*
 * Base for items that expose one display string through getText; RegionInfo returns its name.
 */
package com.jp.wheelview;

public abstract class Data {
	public abstract String getText();
}
