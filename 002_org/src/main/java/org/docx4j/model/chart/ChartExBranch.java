package org.docx4j.model.chart;

import java.util.List;
import java.util.Locale;

import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Drawing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The AlternateContent branching of modern charts: the Choice carries the {@code cx:chart},
 * the Fallback the classic chart. This decides which of the two is taken, and notices when
 * the Fallback is drawn ({@link ChartExNotice.Situation#FALLBACK_DRAWN}).
 *
 * <p>The choice: {@code docx4j.chart.chartex.branch=fallback|choice|auto}. Auto (the
 * default) takes the {@code cx:} branch when a {@link ChartExRenderer} is present and
 * draws it — without one it is exactly fallback, and fallback carries a notice.
 */
public final class ChartExBranch {

	private static final Logger log = LoggerFactory.getLogger(ChartExBranch.class);

	/** Which branch is taken: fallback, choice, or auto. */
	public static final String PROPERTY = "docx4j.chart.chartex.branch";

	private enum Mode { AUTO, FALLBACK, CHOICE }

	private ChartExBranch() {}

	private static Mode mode() {
		// Case and surrounding space are ignored, so " Fallback " selects fallback.
		String v = Docx4jProperties.getProperty(PROPERTY, "auto").trim().toLowerCase(Locale.ROOT);
		if ("fallback".equals(v)) return Mode.FALLBACK;
		if ("choice".equals(v)) return Mode.CHOICE;
		// An empty value quietly means auto; any other unknown value warns and then means auto.
		if (!"auto".equals(v) && !v.isEmpty()) {
			log.warn(PROPERTY + "=" + v + " isn't auto, fallback or choice: auto");
		}
		return Mode.AUTO;
	}

	/** Whether the Choice may be taken at all: in {@code auto} only when a
	 *  {@link ChartExRenderer} is actually present. */
	private static boolean undecided(Part host) {
		// With no host part the Fallback is always taken.
		if (host == null) return false;
		Mode m = mode();
		return m == Mode.CHOICE || (m == Mode.AUTO && ChartExRenderer.getRenderer() != null);
	}

	/**
	 * Whether the {@code cx:chart} Choice is taken instead of its Fallback. When it is not,
	 * the Fallback being drawn is noticed.
	 */
	public static boolean takesChoice(Part host, AlternateContent.Choice choice) {
		if (choice == null || host == null) return false;
		// When the Choice cannot be taken, the content is only walked for a chart-ex reference
		// while a notice is still due, so at most the first fallback is noticed.
		if (!undecided(host)) {
			if (noticing()) {
				ChartRef ref = chartEx(host, choice.getAny());
				if (ref != null) ChartExNotice.fallbackDrawn(ref);
			}
			return false;
		}
		return takes(chartEx(host, choice.getAny()));
	}

	/**
	 * Whether a drawn Fallback is still to be noticed: {@code auto} with no renderer present
	 * and no such notice already given.
	 */
	private static boolean noticing() {
		return mode() == Mode.AUTO && ChartExRenderer.getRenderer() == null
				&& ChartExNotice.count(ChartExNotice.Situation.FALLBACK_DRAWN) == 0;
	}

	/** The DOM form of the Choice. */
	public static boolean takesChoice(Part host, Element choice) {
		if (choice == null || host == null) return false;
		boolean undecided = undecided(host);
		// When the Choice cannot be taken and no notice is due, this returns before copying the
		// DOM.
		if (!undecided && !noticing()) return false; // cheap: no chart walk on a plain document
		// The Choice is imported into its own document so ChartRef reads it with that document as
		// its root.
		Document d = XmlUtils.getNewDocumentBuilder().newDocument();
		Element copy = (Element) d.importNode(choice, true);
		d.appendChild(copy);
		ChartRef ref = ChartRef.of(host, copy, true);
		// A Choice that holds no chart-ex chart never takes precedence over its Fallback.
		if (ref == null || !ref.isChartEx()) return false;
		if (!undecided) {
			ChartExNotice.fallbackDrawn(ref);
			return false;
		}
		return takes(ref);
	}

	private static boolean takes(ChartRef ref) {
		if (ref == null) return false;
		// Choice mode takes the branch without checking whether a renderer can draw it.
		if (mode() == Mode.CHOICE) return true;
		try {
			// Only reached in auto mode with a renderer present, since undecided has already
			// checked that.
			ChartRenderCheck check = ChartExRenderer.getRenderer().check(ref.readChartEx(), ref.getHostTheme());
			if (!check.isDrawn()) {
				log.info("The chart " + ref.getName() + " is drawn as its Fallback: " + check);
			}
			return check.isDrawn();
		} catch (Exception e) {
			// Drawing the Fallback beats failing on a cx part the check chokes on.
			log.warn("The chart " + ref.getName() + " is drawn as its Fallback: " + e.getMessage(), e);
			return false;
		}
	}

	/** The first cx:chart in a Choice's content, searched through drawings and nested content. */
	private static ChartRef chartEx(Part host, List<Object> content) {
		for (Object o : content) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof Drawing) {
				for (Object a : ((Drawing) u).getAnchorOrInline()) {
					ChartRef ref = ChartRef.of(host, a, true);
					// The first chart-ex reference found wins; later ones in the same Choice are
					// not looked at.
					if (ref != null && ref.isChartEx()) return ref;
				}
			} else if (u instanceof ContentAccessor) {
				ChartRef ref = chartEx(host, ((ContentAccessor) u).getContent());
				if (ref != null) return ref;
			} else {
				ChartRef ref = ChartRef.of(host, u, true);
				if (ref != null && ref.isChartEx()) return ref;
			}
		}
		return null;
	}
}
