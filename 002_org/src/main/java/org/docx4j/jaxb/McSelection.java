/*
 * Which branch of an mc:AlternateContent a reader picks: the first Choice with a non-empty
 * Requires all of whose prefixes resolve to an understood namespace, else the Fallback. A prefix
 * resolves through the bindings McSourceBindings recorded for the Choice, else through docx4j's
 * table of well-known prefixes.
 */
package org.docx4j.jaxb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.mce.AlternateContent;

public final class McSelection {

	/** Prefixes whose namespaces docx4j binds and a reader shows. */
	private static final String[] UNDERSTOOD_PREFIXES = {
		"w", "w14", "w15", "w16se", "w16cid", "wp", "wp14", "wps", "wpg", "wpc",
		"a", "a14", "pic", "m", "v", "o", "w10", "wne", "c", "c14", "dgm"
	};

	private static final Set<String> UNDERSTOOD;
	static {
		NamespacePrefixMappings mappings = new NamespacePrefixMappings();
		Set<String> s = new LinkedHashSet<>();
		for (String p : UNDERSTOOD_PREFIXES) {
			String uri = mappings.getNamespaceURI(p);
			if (uri != null && !uri.isEmpty()) {
				s.add(uri);
			}
		}
		UNDERSTOOD = Collections.unmodifiableSet(s);
	}

	private McSelection() {
	}

	/** The namespace URIs a reader understands. */
	public static Set<String> understoodNamespaces() {
		return UNDERSTOOD;
	}

	/** The URI of each Requires prefix of the Choice, by position (null where none is known). */
	public static List<String> requiresNamespaces(AlternateContent.Choice choice) {
		List<String> out = new ArrayList<>();
		Map<String, String> recorded = McSourceBindings.of(choice);
		NamespacePrefixMappings mappings = null;
		for (String p : McSourceBindings.prefixes(choice.getRequires())) {
			String uri = recorded == null ? null : recorded.get(p);
			if (uri == null || uri.isEmpty()) {
				if (mappings == null) {
					mappings = new NamespacePrefixMappings();
				}
				uri = mappings.getNamespaceURI(p);
			}
			out.add(uri == null || uri.isEmpty() ? null : uri);
		}
		return out;
	}

	/** The branch chosen for the purpose: a Choice, the Fallback, or null when there is neither. */
	public static Object selectedBranch(McPurpose purpose, AlternateContent ac) {
		for (AlternateContent.Choice c : ac.getChoice()) {
			List<String> uris = requiresNamespaces(c);
			if (uris.isEmpty()) {
				continue;
			}
			boolean all = true;
			for (String uri : uris) {
				all &= uri != null && UNDERSTOOD.contains(uri);
			}
			if (all) {
				return c;
			}
		}
		return ac.getFallback();
	}

	/** The content of the branch chosen for the purpose (empty when none). */
	public static List<Object> select(McPurpose purpose, AlternateContent ac) {
		Object b = selectedBranch(purpose, ac);
		return b == null ? Collections.emptyList() : contentOf(b);
	}

	/** ALL: every Choice and the Fallback; READ: the branch a reader picks (0 or 1 items). */
	public static List<Object> branches(AlternateContent ac, McMode mode) {
		List<Object> out = new ArrayList<>();
		if (mode == McMode.READ) {
			Object b = selectedBranch(McPurpose.TEXT, ac);
			if (b != null) {
				out.add(b);
			}
			return out;
		}
		out.addAll(ac.getChoice());
		if (ac.getFallback() != null) {
			out.add(ac.getFallback());
		}
		return out;
	}

	static List<Object> contentOf(Object branch) {
		return branch instanceof AlternateContent.Choice ? ((AlternateContent.Choice) branch).getAny()
				: ((AlternateContent.Fallback) branch).getAny();
	}
}
