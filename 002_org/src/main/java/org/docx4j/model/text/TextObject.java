package org.docx4j.model.text;

import org.docx4j.openpackaging.parts.Part;

/**
 * An OLE or ActiveX object reference.
 */
public final class TextObject {


	/** The object's kind. */
	public enum Kind {

		/** An embedded object. */
		EMBED,
		/** A linked object. */
		LINK,
		/** An ActiveX control. */
		CONTROL
	}


	/** The object's kind. */
	final Kind kind;

	/** The relationship id on the document part, if any. */
	final String relationshipId;

	/** The ProgID, when known. */
	final String progId;

	/** The related part, when one resolves. */
	final Part part;

	/** The program or package the object identifies itself with, e.g. Microsoft Excel Worksheet. */
	final String label;

	/** The embedded file's original name, e.g. budget.xlsx. */
	final String fileName;

	/** The package's command line. */
	final String command;

	/** The underlying live object, as a convenience. Not pure-data. */
	final Object source;


	TextObject(final Kind kind, final String relationshipId, final String progId,
			final Part part, final String[] packageNames, final Object source) {
		this.kind = kind;
		this.relationshipId = relationshipId;
		this.progId = progId;
		this.part = part;
		// A non-null packageNames must hold at least three entries in label, file name, command
		// order, or this throws ArrayIndexOutOfBoundsException; null leaves all three null.
		this.label = packageNames == null ? null : packageNames[0];
		this.fileName = packageNames == null ? null : packageNames[1];
		this.command = packageNames == null ? null : packageNames[2];
		this.source = source;
	}


	/**
	 * Returns the object's kind.
	 *
	 * @return the kind
	 */
	public Kind getKind() {
		return kind;
	}

	/**
	 * Returns the relationship id on the document part, if any.
	 *
	 * @return the relationship id
	 */
	public String getRelationshipId() {
		return relationshipId;
	}

	/**
	 * Returns the ProgID, when known.
	 *
	 * @return the ProgID, when known
	 */
	public String getProgId() {
		return progId;
	}

	/**
	 * Returns the related part, when one resolves.
	 *
	 * @return the related part
	 */
	public Part getPart() {
		return part;
	}

	/**
	 * Returns the related part's name, when one is bound.
	 *
	 * @return the part name or null
	 */
	public String getPartName() {
		// Checks both the part and its name, so an unnamed part gives null rather than throwing.
		return part == null || part.getPartName() == null ? null : part.getPartName().getName();
	}

	/**
	 * Returns the related part's content type, when one is bound.
	 *
	 * @return the content type or null
	 */
	public String getContentType() {
		return part == null ? null : part.getContentType();
	}

	/**
	 * Returns the program or package the object identifies itself with, e.g. Microsoft Excel Worksheet.
	 *
	 * @return the label
	 */
	public String getPackageLabel() {
		return label;
	}

	/**
	 * Returns the embedded file's original name, e.g. budget.xlsx.
	 *
	 * @return the original file name
	 */
	public String getPackageFileName() {
		return fileName;
	}

	/**
	 * Returns the package's command line.
	 *
	 * @return the command
	 */
	public String getPackageCommand() {
		return command;
	}

	/**
	 * Returns the underlying live object, as a convenience.
	 *
	 * @return the underlying live object, as a convenience
	 */
	public Object getSource() {
		return source;
	}


	@Override
	public String toString() {
		// Null progId and label are left out, but a part with no name prints as "null".
		return kind + (progId == null ? "" : " " + progId)
				+ (part == null ? "" : " " + getPartName())
				+ (label == null ? "" : " (" + label + ')');
	}

}
