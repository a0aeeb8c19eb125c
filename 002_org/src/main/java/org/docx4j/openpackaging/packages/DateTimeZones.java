/*
 * The zone in which dates written without one (w:date, field dates) are read for a package: a
 * zone set for that package, else the zone named by the docx4j property
 * docx4j.openpackaging.dateTimeZone, else the system zone.
 */
package org.docx4j.openpackaging.packages;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.docx4j.Docx4jProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DateTimeZones {

	private static final Logger log = LoggerFactory.getLogger(DateTimeZones.class);

	public static final String PROPERTY = "docx4j.openpackaging.dateTimeZone";

	private static final Map<OpcPackage, ZoneId> ZONES = Collections.synchronizedMap(new WeakHashMap<OpcPackage, ZoneId>());

	private DateTimeZones() {
	}

	/** The zone named by the property, or null when it is unset or not a zone. */
	public static ZoneId property() {
		String id = Docx4jProperties.getProperty(PROPERTY);
		if (id == null || id.trim().isEmpty()) {
			return null;
		}
		try {
			return ZoneId.of(id.trim());
		} catch (DateTimeException e) {
			log.warn(PROPERTY + " is not a zone: " + id);
			return null;
		}
	}

	/** Sets (or, with null, clears) the zone of one package. */
	public static void set(OpcPackage pkg, ZoneId zone) {
		if (zone == null) {
			ZONES.remove(pkg);
		} else {
			ZONES.put(pkg, zone);
		}
	}

	/** The package's zone, else the property's, else the system zone. */
	public static ZoneId effective(OpcPackage pkg) {
		ZoneId zone = pkg == null ? null : ZONES.get(pkg);
		if (zone == null) {
			zone = property();
		}
		return zone != null ? zone : ZoneId.systemDefault();
	}
}
