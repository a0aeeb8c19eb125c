package org.docx4j.org.apache.poi.sl.draw;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.common.usermodel.fonts.FontInfo;
import org.apache.poi.sl.draw.DrawFontManager;
import org.docx4j.fonts.Mapper;
import org.docx4j.fonts.PhysicalFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A POI font manager that finds faces through a docx4j {@link Mapper}: a face is mapped to a
 * physical font (its bold and italic forms where the mapper has them), and the AWT font is made
 * from that font's file. A face the mapper can't place becomes an AWT font of that name, which
 * AWT resolves to an installed font or its default.
 */
public class Docx4jDrawFontManager implements DrawFontManager {

	private static final Logger log = LoggerFactory.getLogger(Docx4jDrawFontManager.class);

	/** Fonts read from files, by URI; empty for a file that couldn't be read. */
	private static final Map<String, Optional<Font>> FILES = new ConcurrentHashMap<>();

	private final Mapper mapper;

	public Docx4jDrawFontManager(Mapper mapper) {
		this.mapper = mapper;
	}

	/** The file of the face in the asked weight and slant, or null when the mapper has none. */
	public URI fontFile(String face, boolean bold, boolean italic) {
		PhysicalFont pf = physical(face, bold, italic);
		return pf == null ? null : pf.getEmbeddedURI();
	}

	private PhysicalFont physical(String face, boolean bold, boolean italic) {
		if (mapper == null || face == null) return null;
		PhysicalFont regular = mapper.get(face);
		if (regular == null) return null;
		PhysicalFont styled = bold && italic ? mapper.getBoldItalicForm(face, regular)
				: bold ? mapper.getBoldForm(face, regular)
				: italic ? mapper.getItalicForm(face, regular) : null;
		return styled != null ? styled : regular;
	}

	@Override
	public Font createAWTFont(Graphics2D graphics, FontInfo fontInfo, double size, boolean bold, boolean italic) {
		String face = fontInfo.getTypeface();
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		PhysicalFont pf = physical(face, bold, italic);
		URI uri = pf == null ? null : pf.getEmbeddedURI();
		Font file = uri == null ? null : FILES.computeIfAbsent(uri.toString(), k -> read(uri)).orElse(null);
		if (file == null) {
			return new Font(face, style, 1).deriveFont((float) size);
		}
		// The regular form stands in for a missing bold or italic one, which AWT then draws.
		boolean regular = pf == mapper.get(face);
		return (regular && style != 0 ? file.deriveFont(style) : file).deriveFont((float) size);
	}

	private static Optional<Font> read(URI uri) {
		try (InputStream in = uri.toURL().openStream()) {
			return Optional.of(Font.createFont(Font.TRUETYPE_FONT, in));
		} catch (Exception e) {
			log.debug("Couldn't read the font " + uri + ": " + e.getMessage());
			return Optional.empty();
		}
	}

	@Override
	public FontInfo getMappedFont(Graphics2D graphics, FontInfo fontInfo) {
		return fontInfo;
	}

	@Override
	public FontInfo getFallbackFont(Graphics2D graphics, FontInfo fontInfo) {
		return fontInfo;
	}

	@Override
	public String mapFontCharset(Graphics2D graphics, FontInfo fontInfo, String text) {
		return text;
	}
}
