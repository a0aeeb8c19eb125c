package org.docx4j.model.chart;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;

/**
 * The live package of an embedded workbook. docx4j's {@link EmbeddedPackagePart#extractPackage()}
 * loads a fresh copy on each call, so the copy being edited is kept here per part and written back
 * into the part's bytes when asked.
 */
final class EmbeddedWorkbooks {

	private static final Map<EmbeddedPackagePart, OpcPackage> OPEN =
			Collections.synchronizedMap(new WeakHashMap<EmbeddedPackagePart, OpcPackage>());

	private EmbeddedWorkbooks() {
	}

	/** The part's package, loaded once and then kept until {@link #release}. */
	static OpcPackage open(EmbeddedPackagePart part) throws Docx4JException {
		OpcPackage pkg = OPEN.get(part);
		if (pkg == null) {
			pkg = part.extractPackage();
			OPEN.put(part, pkg);
		}
		return pkg;
	}

	/** Saves the kept package into the part; nothing happens when none is kept. */
	static void write(EmbeddedPackagePart part) throws Docx4JException {
		OpcPackage pkg = OPEN.get(part);
		if (pkg == null) return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		part.setBinaryData(out.toByteArray());
	}

	/** Saves the package into whichever part it was opened from. */
	static void write(OpcPackage pkg) throws Docx4JException {
		EmbeddedPackagePart found = null;
		synchronized (OPEN) {
			for (Map.Entry<EmbeddedPackagePart, OpcPackage> e : OPEN.entrySet()) {
				if (e.getValue() == pkg) found = e.getKey();
			}
		}
		if (found != null) write(found);
	}

	/** Forgets the kept package, after writing it back when asked. */
	static void release(EmbeddedPackagePart part, boolean write) throws Docx4JException {
		if (write) write(part);
		OPEN.remove(part);
	}
}
