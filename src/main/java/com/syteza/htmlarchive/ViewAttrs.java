package com.syteza.htmlarchive;

/** The styleable attribute arrays of the project's custom views. */
final class ViewAttrs {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
