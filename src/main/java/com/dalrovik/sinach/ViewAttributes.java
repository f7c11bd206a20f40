package com.dalrovik.sinach;

// The XML attributes of the app's own views.
final class ViewAttributes {

	private ViewAttributes() {
	}

	static final class Styleable {
		// adjust, heightRatio, referenceView, widthRatio: the indices AspectRatioImageView reads
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
