/*
 * A mutable width and height pair for camera sizes, built from two numbers or parsed from strings
 * such as "640x480". equals and hashCode use both sides, so lists can drop duplicate sizes;
 * compareTo orders by area alone.
 */
package com.cydalin.powerselfie.phototaker.preview;

public final class Size implements Comparable {
	public int width;
	public int height;
	
	public Size() {}
	
	public Size(int w, int h) {
		width = w;
		height = h;
	}
	
	public Size(String sz) {
		parse(sz);
	}
	
	public void copyFrom(Size sz) {
		// A null argument leaves the current values unchanged.
		if (sz != null) {
			width = sz.width;
			height = sz.height;
		}
	}
	
	/**
	 * 针对类似320x240，这一类格式的size描述，进行解析，此处做了相对宽容的处理，"x"两侧的非数字字符会被忽略
	 */
	public void parse(String sz) {
		// Only digits count on each side of the first 'x': " 1280 x 720" gives 1280 and 720. When
		// there is no 'x', or it comes first, both values are left at 0; null keeps the old
		// values.
		if (sz != null) {
			width = 0;
			height = 0;
			int spliter_pos = sz.indexOf("x");
			if (spliter_pos > 0) {
				for (int i = 0; i < spliter_pos; ++i) {
					int code = sz.codePointAt(i) - '0';
					if (code > -1 && code < 10)
						width = width*10 + code;
				}
				for (int i = spliter_pos+1; i < sz.length(); ++i) {
					int code = sz.codePointAt(i) - '0';
					if (code > -1 && code < 10)
						height = height*10 + code;
				}
			}
		}
	}
	
	public int compareArea(Size sz) {
		// Because only area counts, 400x300 and 300x400 compare as 0 even though equals is false.
		if (width*height > sz.width*sz.height)
			return 1;
		else if (width*height < sz.width*sz.height)
			return -1;
		else
			return 0;
	}
	
	public int compareTo(Object o) {
		return compareArea((Size)o);
	}

	
	public boolean equals(Object obj) {
		if (obj instanceof Size) {
			Size sz = (Size) obj;
			return (width == sz.width) && (height == sz.height);
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return width*32713 + height;
	}
	
	public String toString() {
		return width + "x" + height;
	}
}
