/*
 * Converts Office Math trees to LaTeX strings by recursive descent. convertOMathPara and
 * convertOMath are the entry points; list walks a content list, element dispatches on each node's
 * class, and arg, group and base convert child arguments. The keep predicate, set beforehand
 * through keep, is tested on each paragraph equation, list item and run content item, so rejected
 * nodes contribute nothing. Pieces are joined through append, which adds a space only where a
 * command name would run into a following letter. An unhandled element from the math package
 * throws OmmlMathException, which aborts the whole conversion.
 */
package org.docx4j.model.math;

import jakarta.xml.bind.JAXBElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.docx4j.math.CTAcc;
import org.docx4j.math.CTBar;
import org.docx4j.math.CTBorderBox;
import org.docx4j.math.CTBox;
import org.docx4j.math.CTChar;
import org.docx4j.math.CTCtrlPr;
import org.docx4j.math.CTD;
import org.docx4j.math.CTEqArr;
import org.docx4j.math.CTF;
import org.docx4j.math.CTFunc;
import org.docx4j.math.CTGroupChr;
import org.docx4j.math.CTLimLow;
import org.docx4j.math.CTLimUpp;
import org.docx4j.math.CTM;
import org.docx4j.math.CTMR;
import org.docx4j.math.CTNary;
import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathArg;
import org.docx4j.math.CTOMathPara;
import org.docx4j.math.CTOnOff;
import org.docx4j.math.CTPhant;
import org.docx4j.math.CTR;
import org.docx4j.math.CTRad;
import org.docx4j.math.CTSPre;
import org.docx4j.math.CTSSub;
import org.docx4j.math.CTSSubSup;
import org.docx4j.math.CTSSup;
import org.docx4j.math.CTText;
import org.docx4j.math.STFType;
import org.docx4j.math.STTopBot;
import org.docx4j.sharedtypes.STOnOff;

/**
 * Office Math (OMML) to LaTeX: runs, fractions, scripts, radicals, n-ary operators, delimiters,
 * functions, accents, bars, boxes, limits, group characters, equation arrays and matrices.
 * Letters and operators that have a LaTeX command are written as that command. Any other
 * element throws {@link OmmlMathException}, so the caller can fall back to the equation's text.
 */
public class OmmlToLatex {

	/**
	 * Maps single characters to LaTeX commands; run looks up each character here and escapes any
	 * character that is absent.
	 */
	private static final Map<Character, String> SYMBOLS = new HashMap<>();
	static {
		String[][] s = {
			{ "α", "\\alpha" }, { "β", "\\beta" }, { "γ", "\\gamma" }, { "δ", "\\delta" },
			{ "ε", "\\epsilon" }, { "ζ", "\\zeta" }, { "η", "\\eta" }, { "θ", "\\theta" },
			{ "ι", "\\iota" }, { "κ", "\\kappa" }, { "λ", "\\lambda" }, { "μ", "\\mu" },
			{ "ν", "\\nu" }, { "ξ", "\\xi" }, { "π", "\\pi" }, { "ρ", "\\rho" }, { "σ", "\\sigma" },
			{ "τ", "\\tau" }, { "υ", "\\upsilon" }, { "φ", "\\phi" }, { "χ", "\\chi" },
			{ "ψ", "\\psi" }, { "ω", "\\omega" }, { "Γ", "\\Gamma" }, { "Δ", "\\Delta" },
			{ "Θ", "\\Theta" }, { "Λ", "\\Lambda" }, { "Ξ", "\\Xi" }, { "Π", "\\Pi" },
			{ "Σ", "\\Sigma" }, { "Φ", "\\Phi" }, { "Ψ", "\\Psi" }, { "Ω", "\\Omega" },
			{ "∞", "\\infty" }, { "±", "\\pm" }, { "∓", "\\mp" }, { "×", "\\times" },
			{ "÷", "\\div" }, { "·", "\\cdot" }, { "⋅", "\\cdot" }, { "≤", "\\leq" }, { "≥", "\\geq" },
			{ "≠", "\\neq" }, { "≈", "\\approx" }, { "≡", "\\equiv" }, { "∝", "\\propto" },
			{ "∈", "\\in" }, { "∉", "\\notin" }, { "⊂", "\\subset" }, { "⊆", "\\subseteq" },
			{ "∪", "\\cup" }, { "∩", "\\cap" }, { "∅", "\\emptyset" }, { "∀", "\\forall" },
			{ "∃", "\\exists" }, { "∂", "\\partial" }, { "∇", "\\nabla" }, { "→", "\\rightarrow" },
			{ "←", "\\leftarrow" }, { "⇒", "\\Rightarrow" }, { "⇔", "\\Leftrightarrow" },
			{ "…", "\\ldots" }, { "⋯", "\\cdots" }, { "¬", "\\neg" }, { "∧", "\\wedge" },
			{ "∨", "\\vee" }, { "°", "^{\\circ}" }, { "′", "'" }, { "−", "-" },
		};
		for (String[] e : s) {
			// Only the first char of each key string is used, so each key in the table above must
			// be a single char.
			SYMBOLS.put(e[0].charAt(0), e[1]);
		}
	}

	/**
	 * NARY is keyed by an n-ary operator's whole chr value, and an unlisted character is written
	 * as it stands; ACCENTS maps an accent's chr value to a command, and an unlisted accent
	 * throws.
	 */
	private static final Map<String, String> NARY = new HashMap<>();
	private static final Map<String, String> ACCENTS = new HashMap<>();
	static {
		String[][] n = { { "∑", "\\sum" }, { "∏", "\\prod" }, { "∐", "\\coprod" }, { "∫", "\\int" },
			{ "∬", "\\iint" }, { "∭", "\\iiint" }, { "∮", "\\oint" }, { "⋃", "\\bigcup" },
			{ "⋂", "\\bigcap" }, { "⋁", "\\bigvee" }, { "⋀", "\\bigwedge" } };
		for (String[] e : n) {
			NARY.put(e[0], e[1]);
		}
		String[][] a = { { "\u0302", "\\hat" }, { "\u0303", "\\tilde" }, { "\u0304", "\\bar" },
			{ "\u0305", "\\overline" }, { "\u0307", "\\dot" }, { "\u0308", "\\ddot" },
			{ "\u030C", "\\check" }, { "\u0301", "\\acute" }, { "\u0300", "\\grave" },
			{ "\u0306", "\\breve" }, { "\u20D7", "\\vec" } };
		for (String[] e : a) {
			ACCENTS.put(e[0], e[1]);
		}
	}

	/**
	 * Accepts everything by default; it is read on every traversal, so it must be replaced before
	 * a convert call to take effect.
	 */
	private Predicate<Object> keep = o -> true;

	/** Content the predicate rejects is left out, as the view it is read in drops it. */
	public OmmlToLatex keep(Predicate<Object> keep) {
		this.keep = keep;
		// Returning this allows chaining, as in new OmmlToLatex().keep(p).convertOMath(m).
		return this;
	}

	/** A display equation: its equations one to a line. */
	public String convertOMathPara(CTOMathPara para) throws OmmlMathException {
		StringBuilder sb = new StringBuilder();
		for (CTOMath m : para.getOMath()) {
			if (!keep.test(m)) {
				continue;
			}
			// The row separator goes only between kept equations: two kept equations x and y give
			// x \\ y, and one gives no separator.
			if (sb.length() > 0) {
				sb.append(" \\\\ ");
			}
			sb.append(convertOMath(m));
		}
		return sb.toString();
	}

	public String convertOMath(CTOMath math) throws OmmlMathException {
		// Trimming drops outer spaces, such as the one an n-ary operator appends before an empty
		// body.
		return list(math.getEGOMathElements()).trim();
	}

	private String list(List<Object> items) throws OmmlMathException {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			// The predicate sees the raw item, before unwrap removes any JAXBElement wrapper.
			if (keep.test(o)) {
				append(sb, element(unwrap(o)));
			}
		}
		return sb.toString();
	}

	/** Appends, with a space where a command would otherwise run into a letter. */
	private static void append(StringBuilder sb, String s) {
		if (s.isEmpty()) {
			return;
		}
		// Walks back over the buffer's trailing letters; if a backslash precedes them they form a
		// command name, so a space is needed. A buffer ending in \alpha plus x gives \alpha x
		// rather than \alphax, while ab plus c stays abc.
		if (sb.length() > 0 && Character.isLetter(s.charAt(0))) {
			int i = sb.length() - 1;
			while (i >= 0 && Character.isLetter(sb.charAt(i))) {
				i--;
			}
			// The i < length - 1 test requires at least one letter after the backslash, so a
			// control symbol such as \{ gets no space.
			if (i >= 0 && sb.charAt(i) == '\\' && i < sb.length() - 1) {
				sb.append(' ');
			}
		}
		sb.append(s);
	}

	private String arg(CTOMathArg a) throws OmmlMathException {
		return a == null ? "" : list(a.getEGOMathElements());
	}

	private String group(CTOMathArg a) throws OmmlMathException {
		// An absent argument still yields {}, so commands keep their required argument.
		return "{" + arg(a) + "}";
	}

	private String element(Object v) throws OmmlMathException {
		// Control properties carry formatting only and produce no output.
		if (v == null || v instanceof CTCtrlPr) {
			return "";
		}
		if (v instanceof CTR) {
			return run((CTR) v);
		}
		if (v instanceof CTOMath) {
			return convertOMath((CTOMath) v);
		}
		if (v instanceof CTF) {
			CTF f = (CTF) v;
			// A missing fPr or type counts as an ordinary bar fraction.
			STFType type = f.getFPr() == null || f.getFPr().getType() == null ? null : f.getFPr().getType().getVal();
			if (type == STFType.LIN || type == STFType.SKW) {
				return arg(f.getNum()) + "/" + arg(f.getDen());
			}
			// noBar writes \genfrac with a zero-thickness rule; every other type writes \frac.
			return (type == STFType.NO_BAR ? "\\genfrac{}{}{0pt}{}" : "\\frac") + group(f.getNum()) + group(f.getDen());
		}
		if (v instanceof CTSSup) {
			return base(((CTSSup) v).getE()) + "^" + group(((CTSSup) v).getSup());
		}
		if (v instanceof CTSSub) {
			return base(((CTSSub) v).getE()) + "_" + group(((CTSSub) v).getSub());
		}
		if (v instanceof CTSSubSup) {
			CTSSubSup s = (CTSSubSup) v;
			return base(s.getE()) + "_" + group(s.getSub()) + "^" + group(s.getSup());
		}
		if (v instanceof CTSPre) {
			CTSPre s = (CTSPre) v;
			// Pre-scripts attach to an empty group before the base: sub 1 and sup 2 on A give
			// {}_{1}^{2}A.
			return "{}_" + group(s.getSub()) + "^" + group(s.getSup()) + base(s.getE());
		}
		if (v instanceof CTRad) {
			CTRad r = (CTRad) v;
			// degHide suppresses any degree; an empty degree also leaves out the optional [..]
			// argument, giving a square root.
			String deg = r.getRadPr() != null && on(r.getRadPr().getDegHide()) ? "" : arg(r.getDeg());
			return "\\sqrt" + (deg.isEmpty() ? "" : "[" + deg + "]") + group(r.getE());
		}
		if (v instanceof CTNary) {
			CTNary n = (CTNary) v;
			String chr = n.getNaryPr() == null || n.getNaryPr().getChr() == null ? null : chr(n.getNaryPr().getChr());
			// Without a chr the operator is an integral; a chr whose value is missing yields an
			// empty operator.
			String op = chr == null ? "\\int" : NARY.getOrDefault(chr, chr);
			StringBuilder sb = new StringBuilder(op);
			boolean subHide = n.getNaryPr() != null && on(n.getNaryPr().getSubHide());
			boolean supHide = n.getNaryPr() != null && on(n.getNaryPr().getSupHide());
			String sub = subHide ? "" : arg(n.getSub());
			String sup = supHide ? "" : arg(n.getSup());
			// Limits are written only when non-empty: a sum with sub i=1 and sup n gives
			// \sum_{i=1}^{n} followed by a space and the body.
			if (!sub.isEmpty()) {
				sb.append("_{").append(sub).append('}');
			}
			if (!sup.isEmpty()) {
				sb.append("^{").append(sup).append('}');
			}
			return sb.append(' ').append(arg(n.getE())).toString();
		}
		if (v instanceof CTD) {
			CTD d = (CTD) v;
			// Missing properties default to parentheses and a bar separator; an empty begChr or
			// endChr becomes the invisible fence through fence.
			String beg = d.getDPr() == null || d.getDPr().getBegChr() == null ? "(" : chr(d.getDPr().getBegChr());
			String end = d.getDPr() == null || d.getDPr().getEndChr() == null ? ")" : chr(d.getDPr().getEndChr());
			String sep = d.getDPr() == null || d.getDPr().getSepChr() == null ? "|" : chr(d.getDPr().getSepChr());
			StringBuilder sb = new StringBuilder("\\left").append(fence(beg));
			for (int i = 0; i < d.getE().size(); i++) {
				if (i > 0) {
					// The bar becomes \middle| so it scales with the fences; any other separator
					// is escaped as text.
					sb.append(sep.equals("|") ? "\\middle|" : escape(sep));
				}
				sb.append(arg(d.getE().get(i)));
			}
			return sb.append("\\right").append(fence(end)).toString();
		}
		if (v instanceof CTFunc) {
			String name = arg(((CTFunc) v).getFName()).trim();
			String known = "sin cos tan cot sec csc sinh cosh tanh coth arcsin arccos arctan ln log lg exp "
					+ "lim max min det dim gcd sup inf arg deg ker Pr";
			// Padding both sides with spaces matches whole words only, so sin gives \sin while
			// sinx gives \operatorname{sinx}.
			String f = (" " + known + " ").contains(" " + name + " ") ? "\\" + name : "\\operatorname{" + name + "}";
			return f + group(((CTFunc) v).getE());
		}
		if (v instanceof CTAcc) {
			CTAcc a = (CTAcc) v;
			// Without accPr or chr the accent defaults to the character that ACCENTS maps to \hat.
			String chr = a.getAccPr() == null || a.getAccPr().getChr() == null ? "\u0302" : chr(a.getAccPr().getChr());
			String cmd = ACCENTS.get(chr);
			if (cmd == null) {
				throw new OmmlMathException("accent " + chr);
			}
			return cmd + group(a.getE());
		}
		if (v instanceof CTBar) {
			CTBar b = (CTBar) v;
			// Only an explicit top position gives an overline; an absent position gives an
			// underline, and the group character below follows the same rule.
			boolean top = b.getBarPr() != null && b.getBarPr().getPos() != null && b.getBarPr().getPos().getVal() == STTopBot.TOP;
			return (top ? "\\overline" : "\\underline") + group(b.getE());
		}
		if (v instanceof CTBox) {
			return arg(((CTBox) v).getE());
		}
		if (v instanceof CTBorderBox) {
			return "\\boxed" + group(((CTBorderBox) v).getE());
		}
		if (v instanceof CTPhant) {
			return "\\phantom" + group(((CTPhant) v).getE());
		}
		if (v instanceof CTLimLow) {
			CTLimLow l = (CTLimLow) v;
			String e = arg(l.getE()).trim();
			return "lim".equals(e) ? "\\lim_" + group(l.getLim()) : "\\underset" + group(l.getLim()) + "{" + e + "}";
		}
		if (v instanceof CTLimUpp) {
			CTLimUpp l = (CTLimUpp) v;
			return "\\overset" + group(l.getLim()) + group(l.getE());
		}
		if (v instanceof CTGroupChr) {
			CTGroupChr g = (CTGroupChr) v;
			boolean top = g.getGroupChrPr() != null && g.getGroupChrPr().getPos() != null
					&& g.getGroupChrPr().getPos().getVal() == STTopBot.TOP;
			return (top ? "\\overbrace" : "\\underbrace") + group(g.getE());
		}
		if (v instanceof CTEqArr) {
			// Equation rows become a one-column left-aligned array separated by \\.
			StringBuilder sb = new StringBuilder("\\begin{array}{l}");
			List<CTOMathArg> rows = ((CTEqArr) v).getE();
			for (int i = 0; i < rows.size(); i++) {
				sb.append(i > 0 ? " \\\\ " : "").append(arg(rows.get(i)));
			}
			return sb.append("\\end{array}").toString();
		}
		if (v instanceof CTM) {
			StringBuilder sb = new StringBuilder("\\begin{matrix}");
			List<CTMR> rows = ((CTM) v).getMr();
			for (int i = 0; i < rows.size(); i++) {
				sb.append(i > 0 ? " \\\\ " : "");
				for (int j = 0; j < rows.get(i).getE().size(); j++) {
					// Cells in a row are joined by &, rows by \\.
					sb.append(j > 0 ? " & " : "").append(arg(rows.get(i).getE().get(j)));
				}
			}
			return sb.append("\\end{matrix}").toString();
		}
		if (v instanceof CTOMathArg) {
			return arg((CTOMathArg) v);
		}
		// Classes outside the math package are skipped; an unhandled math class, or a class with
		// no package, falls through to the exception.
		if (v.getClass().getPackage() != null && !v.getClass().getPackage().getName().equals("org.docx4j.math")) {
			// Word markup between math elements (bookmarks, proofing marks) writes nothing.
			return "";
		}
		throw new OmmlMathException("element " + v.getClass().getSimpleName());
	}

	/** A script's base, braced when it is more than one symbol. */
	private String base(CTOMathArg e) throws OmmlMathException {
		String s = arg(e);
		// One char or a single command such as \alpha stays bare; anything longer is braced, so x
		// stays x while xy becomes {xy}.
		return s.length() == 1 || s.matches("\\\\[A-Za-z]+") ? s : "{" + s + "}";
	}

	private String run(CTR r) throws OmmlMathException {
		StringBuilder sb = new StringBuilder();
		for (Object o : r.getContent()) {
			if (!keep.test(o)) {
				continue;
			}
			Object v = unwrap(o);
			// Both math text and WordprocessingML text are read; other run content is skipped.
			String s = v instanceof CTText ? ((CTText) v).getValue()
					: v instanceof org.docx4j.wml.Text ? ((org.docx4j.wml.Text) v).getValue() : null;
			if (s == null) {
				continue;
			}
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				String cmd = SYMBOLS.get(c);
				// Each character goes through append, so a letter after a command such as \pi gets
				// a separating space.
				append(sb, cmd != null ? cmd : escape(String.valueOf(c)));
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		switch (s) {
			case "{": return "\\{";
			case "}": return "\\}";
			case "%": return "\\%";
			case "#": return "\\#";
			case "&": return "\\&";
			case "$": return "\\$";
			case "_": return "\\_";
			// The trailing space ends the command word so that a following letter cannot extend
			// it.
			case "\\": return "\\backslash ";
			case "~": return "\\sim ";
			case "^": return "\\hat{}";
			default: return s;
		}
	}

	private static String fence(String c) {
		switch (c) {
			// An empty fence becomes the dot, LaTeX's invisible delimiter for \left and \right.
			case "": return ".";
			case "{": return "\\{";
			case "}": return "\\}";
			case "⟨": case "〈": return "\\langle ";
			case "⟩": case "〉": return "\\rangle ";
			case "‖": return "\\|";
			case "⌊": return "\\lfloor ";
			case "⌋": return "\\rfloor ";
			case "⌈": return "\\lceil ";
			case "⌉": return "\\rceil ";
			default: return c;
		}
	}

	private static String chr(CTChar c) {
		// A missing char or value gives an empty string, which callers treat as no character.
		return c == null || c.getVal() == null ? "" : c.getVal();
	}

	private static boolean on(CTOnOff o) {
		// An element present without val counts as on; any value other than on, true or one counts
		// as off.
		return o != null && (o.getVal() == null || o.getVal() == STOnOff.ON || o.getVal() == STOnOff.TRUE
				|| o.getVal() == STOnOff.ONE);
	}

	private static Object unwrap(Object o) {
		// Content lists wrap many nodes in JAXBElement; unwrapping lets the instanceof dispatch
		// see the real type.
		return o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
	}
}
