/*
 * Builds one styled string from parallel arrays. Each source piece is appended in order with its
 * own colour and absolute-size span, and a 0 entry means no span.
 */
package com.talbetra;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

public class TextUtils {

	public SpannableStringBuilder formatString(String[] source,
			int[] color, int[] size) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		for (int i = 0; i < source.length; i++) {

			String str = source[i];

			SpannableString ss = new SpannableString(str);

			// When color or size is non-null, it must be at least as long as source, or indexing
			// it throws.
			if (color != null && color[i] != 0) {
				ss.setSpan(new ForegroundColorSpan(color[i]), 0, str.length(),
						32);
			}

			if (size != null && size[i] != 0) {
				ss.setSpan(new AbsoluteSizeSpan(size[i]), 0, str.length(),
						32);
			}

			ssb.append(ss);
		}
		return ssb;
	}
}
