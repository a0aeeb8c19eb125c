package org.docx4j.model.images;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;

/**
 * A conversion image handler that embeds images as encoded data
 * instead of storing them as files.
 */
public class DataUriConversionImageHandler extends AbstractConversionImageHandler {
	public DataUriConversionImageHandler( ) {
		// The empty path and false flag suit handlers that write no image files.
		super("", false);
	}
	@Override
	protected String createStoredImage(BinaryPart binaryPart, byte[] resultbytes) throws Docx4JException {
		// Every image is returned as encoded data, with no file written.
		return createEncodedImage(binaryPart, resultbytes);
	}
}
