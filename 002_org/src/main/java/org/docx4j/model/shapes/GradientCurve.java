/*
 * Supplies a fixed table of 17 weights for laying a two-stop gradient across a run, and blends
 * colours in linear light. Call applies first to check that a fill has exactly two stops, one at
 * each end. argb then pairs each table entry b, placed at b / STEPS of the run, with the blend of
 * the endpoint colours at that weight.
 */
package org.docx4j.model.shapes;

import java.util.List;

import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTGradientStop;

/**
 * A two-stop gradient laid along a curve: weights sampled across the run,
 * and the colours between its endpoints blended with gamma.
 */
public final class GradientCurve {

	/**
	 * The weight of the second colour at each sixteenth of the run.
	 */
	private static final double[] SIGMA= { 0, 0.018, 0.0443, 0.0854, 0.1422, 0.2147, 0.2996, 0.3976,
			0.5, 0.6024, 0.7004, 0.7853, 0.8578, 0.9146, 0.9557, 0.982, 1 };

	/**
	 * The gamma colour channels are blended under.
	 */
	private static final double GAMMA= 2.2;

	/**
	 * The number of intervals between the samples.
	 */
	public static final int STEPS= SIGMA.length - 1;

	private GradientCurve() {
	}

	/**
	 * The weight standing at {@code x = b / STEPS}.
	 */
	public static double weight(int b) {
		// b must lie in 0..STEPS, or the array index throws; the weight is 0 at b = 0, 0.5 at b =
		// 8 and 1 at b = 16.
		return SIGMA[b];
	}

	/**
	 * Two RGB colours blended at weight {@code r}, each channel in linear
	 * light.
	 */
	public static int blend(int color1, int color2, double r) {
		int rgb= 0;
		// The shifts 16, 8 and 0 select red, green and blue; bits above the low 24 of either
		// colour are ignored, and the result has no alpha.
		for (int shift= 16; shift >= 0; shift-= 8) {
			double c1= ((color1 >> shift) & 0xFF) / 255.0;
			double c2= ((color2 >> shift) & 0xFF) / 255.0;
			// Each channel is raised to GAMMA, mixed and raised back to 1 / GAMMA. Black and white
			// at r = 0.5 give l = 0.5, v ≈ 0.7297 and a channel of 186, so the midpoint is
			// 0xBABABA rather than 0x808080.
			double l= (1 - r) * Math.pow(c1, GAMMA) + r * Math.pow(c2, GAMMA);
			double v= Math.pow(l, 1 / GAMMA);
			// The clamp keeps each channel within 0..255, so it cannot spill into the neighbouring
			// channel's bits.
			rgb|= ((int) Math.round(Math.max(0, Math.min(1, v)) * 255)) << shift;
		}
		return rgb;
	}

	/**
	 * The curve laid across the run between two endpoint colours, as
	 * packed ARGB; alpha is interpolated linearly.
	 */
	public static int[] argb(int color1, int color2) {
		int[] out= new int[SIGMA.length];
		// Alpha is read with an unsigned shift and blended linearly, not under gamma: from 255 to
		// 0 at b = 8, 255 - 255 × 0.5 = 127.5, which rounds to 128.
		int a1= (color1 >>> 24) & 0xFF;
		int a2= (color2 >>> 24) & 0xFF;
		for (int b= 0; b < SIGMA.length; b++) {
			double s= SIGMA[b];
			int a= (int) Math.round(a1 + (a2 - a1) * s);
			// Alpha is masked off before blending, so it never enters the gamma mix.
			out[b]= (a << 24) | blend(color1 & 0xFFFFFF, color2 & 0xFFFFFF, s);
		}
		return out;
	}

	/**
	 * Whether {@code gradFill} has exactly two stops, one at each end of the
	 * run.
	 */
	public static boolean applies(CTGradientFillProperties gradFill) {
		if (gradFill == null || gradFill.getGsLst() == null) {
			return false;
		}
		List<CTGradientStop> gs= gradFill.getGsLst().getGs();
		if (gs.size() != 2) {
			return false;
		}
		int pos1= gs.get(0).getPos();
		int pos2= gs.get(1).getPos();
		// The stops may come in either order; both must be present, so two stops at 0 fail.
		return Math.min(pos1, pos2) == 0 && Math.max(pos1, pos2) == 100000;
	}

	/** The {@code w14} form of the same test. */
	public static boolean applies(org.docx4j.w14.CTGradientFillProperties gradFill) {
		// The same test for the w14 types, which don't share a type with the DrawingML ones.
		if (gradFill == null || gradFill.getGsLst() == null) {
			return false;
		}
		List<org.docx4j.w14.CTGradientStop> gs= gradFill.getGsLst().getGs();
		if (gs.size() != 2) {
			return false;
		}
		int pos1= gs.get(0).getPos();
		int pos2= gs.get(1).getPos();
		return Math.min(pos1, pos2) == 0 && Math.max(pos1, pos2) == 100000;
	}
}
