/*
 * Stand-in renderer, not a real chartex renderer: it draws the chart's box, its title and one
 * outline per series of the numeric values it is given, no more.
 */
package stubs.orgrenderers;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.model.chart.ChartExModel;
import org.docx4j.model.chart.ChartExRenderer;
import org.docx4j.model.chart.ChartFonts;
import org.docx4j.model.chart.ChartRenderCheck;
import org.docx4j.model.color.ThemeColors;
import org.w3c.dom.Document;

public class StandInChartExRenderer implements ChartExRenderer {

	@Override
	public ChartRenderCheck check(ChartExModel chart, ThemeColors theme) {
		return new ChartRenderCheck(null, null);
	}

	@Override
	public void draw(ChartExModel chart, ThemeColors theme, ChartFonts fonts, double width, double height, Graphics2D g) {
		StandInSvg.draw(g, width, height, chart.getShownTitle(), series(chart));
	}

	@Override
	public Document toSvg(ChartExModel chart, ThemeColors theme, ChartFonts fonts, double width, double height) {
		return StandInSvg.svg(width, height, chart.getShownTitle(), series(chart));
	}

	private static List<double[]> series(ChartExModel chart) {
		List<double[]> out = new ArrayList<>();
		for (ChartExModel.Series s : chart.getSeries()) {
			for (ChartExModel.Dimension d : s.getData()) {
				if (!d.isNumeric() || d.getLevels().isEmpty()) continue;
				Map<Integer, String> level = d.getLevels().get(0);
				int n = level.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
				double[] v = new double[n];
				for (Map.Entry<Integer, String> e : level.entrySet()) {
					try {
						v[e.getKey()] = Double.parseDouble(e.getValue());
					} catch (NumberFormatException x) {
						// not a number: drawn at zero
					}
				}
				out.add(v);
			}
		}
		return out;
	}
}
