/*
 * Turns simple HTML into styled text: Html.fromHtml parses it, then FontStyler swaps the platform
 * spans for its own. Bold, italic and bold-italic style spans become typeface spans, and
 * overlapping bold and italic ranges get the bold-italic face. Each link becomes a clickable span
 * that calls an optional listener and draws in the link colour and face. Trailing whitespace is
 * trimmed. convertHtmlNewlines prepares plain text whose line breaks the parser would otherwise
 * fold.
 */
package com.brisalio.component;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Simple HTML (b, i, a, br, p...) turned into styled text in the app's own fonts.
 */
public class RichTextUtil {
	/**
	 * Told when a link in the text is tapped.
	 */
	public interface HyperlinkClickListener {
		void onHyperlinkClicked(View widget, String url);
	}

	/**
	 * Plain line breaks become &lt;br/&gt;, which HTML would otherwise fold into spaces.
	 */
	public static String convertHtmlNewlines(String text) {
		// CRLF becomes LF first, so a Windows line end gives one break. For example, "a\r\nb"
		// becomes "a<br/>b".
		return text.replace("\r\n", "\n").replace("\n", "<br/>");
	}

	/**
	 * Draws text in a typeface of its own.
	 */
	private static class FontSpan extends MetricAffectingSpan {
		private final Typeface typeface;

		FontSpan(Typeface typeface) {
			this.typeface = typeface;
		}

		/**
		 * Both the draw state and the measure state get the face, so widths are measured with the
		 * same glyphs that are drawn.
		 */
		@Override
		public void updateDrawState(TextPaint paint) {
			paint.setTypeface(typeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			paint.setTypeface(typeface);
		}
	}

	/**
	 * Renders HTML with the given faces for bold, italic and bold italic text, and links in the link
	 * colour and face.
	 */
	public static class FontStyler {
		private final Typeface bold;
		private final Typeface italic;
		private final Typeface boldItalic;
		/**
		 * Null until set. An unset face or colour leaves the platform's link drawing for that
		 * attribute.
		 */
		@Nullable private Typeface typefaceLink;
		@Nullable private Integer hyperlinkColor;

		public FontStyler(Typeface bold, Typeface italic, Typeface boldItalic) {
			this.bold = bold;
			this.italic = italic;
			this.boldItalic = boldItalic;
		}

		/**
		 * The setters return this, so they can be chained after the constructor.
		 */
		public FontStyler setTypefaceLink(Typeface typefaceLink) {
			this.typefaceLink = typefaceLink;
			return this;
		}

		public FontStyler setHyperlinkColor(int hyperlinkColor) {
			this.hyperlinkColor = hyperlinkColor;
			return this;
		}

		public CharSequence fromHTML(String html) {
			return fromHTML(html, null);
		}

		/**
		 * With a listener, tapping a link tells it instead of opening the link.
		 */
		@SuppressWarnings("deprecation")
		public CharSequence fromHTML(String html, @Nullable final HyperlinkClickListener listener) {
			// The one-argument Html.fromHtml is deprecated, hence the suppression on this method.
			SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));

			// Bold text inside italic text (or the reverse) takes the bold italic face.
			List<int[]> boldItalicRanges = new ArrayList<>();
			for (StyleSpan boldSpan : text.getSpans(0, text.length(), StyleSpan.class)) {
				if (boldSpan.getStyle() != Typeface.BOLD) {
					continue;
				}
				// This finds every style span overlapping the bold range, the bold span itself
				// included; its BOLD style fails the ITALIC test. The overlap runs from the later
				// start to the earlier end. For example, bold 0-10 and italic 5-15 give 5-10.
				// Spans that only touch give start == end and are dropped.
				for (StyleSpan italicSpan : text.getSpans(text.getSpanStart(boldSpan), text.getSpanEnd(boldSpan), StyleSpan.class)) {
					int start = Math.max(text.getSpanStart(boldSpan), text.getSpanStart(italicSpan));
					int end = Math.min(text.getSpanEnd(boldSpan), text.getSpanEnd(italicSpan));
					if (italicSpan.getStyle() == Typeface.ITALIC && start < end) {
						boldItalicRanges.add(new int[]{start, end});
					}
				}
			}
			// The overlap ranges were collected before this loop because it removes the StyleSpans
			// they came from. Style spans that are neither bold, italic nor bold italic keep their
			// platform span.
			for (StyleSpan style : text.getSpans(0, text.length(), StyleSpan.class)) {
				Typeface face = style.getStyle() == Typeface.BOLD ? bold
						: style.getStyle() == Typeface.ITALIC ? italic
						: style.getStyle() == Typeface.BOLD_ITALIC ? boldItalic : null;
				if (face != null) {
					replace(text, style, new FontSpan(face));
				}
			}
			// Added last, these are drawn over the bold and italic faces.
			for (int[] range : boldItalicRanges) {
				// Exclusive at both ends, so text inserted at either edge does not take the bold
				// italic face.
				text.setSpan(new FontSpan(boldItalic), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// The closure keeps the original URLSpan, so with no listener its onClick opens the
			// URL as before.
			for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
				replace(text, link, new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (listener != null) {
							listener.onHyperlinkClicked(widget, link.getURL());
						} else {
							link.onClick(widget);
						}
					}

					@Override
					public void updateDrawState(TextPaint paint) {
						// super applies the platform link colour and underline first; the
						// configured colour and face then override them.
						super.updateDrawState(paint);
						if (hyperlinkColor != null) {
							paint.setColor(hyperlinkColor);
						}
						if (typefaceLink != null) {
							paint.setTypeface(typefaceLink);
						}
					}
				});
			}

			// Paragraphs leave line breaks at the end, which would show as empty lines.
			int end = text.length();
			// For example, "Hi\n\n" stops at 2 and both newlines are deleted; text that is all
			// whitespace becomes empty.
			while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
				end--;
			}
			return text.delete(end, text.length());
		}

		/**
		 * The new span gets the old span's start, end and flags, so it covers exactly the same
		 * range.
		 */
		private static void replace(SpannableStringBuilder text, Object span, Object replacement) {
			text.setSpan(replacement, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
			text.removeSpan(span);
		}
	}
}
