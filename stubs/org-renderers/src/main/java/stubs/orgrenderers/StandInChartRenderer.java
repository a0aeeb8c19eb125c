/*
 * Stand-in renderer, not a real chart renderer: it draws the chart's box, its title and one
 * outline per series of the values it is given, no more. It lets the chart drawing jobs run
 * where no chart renderer is installed.
 */
package stubs.orgrenderers;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.model.chart.ChartData;
import org.docx4j.model.chart.ChartFonts;
import org.docx4j.model.chart.ChartGroup;
import org.docx4j.model.chart.ChartModel;
import org.docx4j.model.chart.ChartRenderCheck;
import org.docx4j.model.chart.ChartRenderer;
import org.docx4j.model.chart.ChartSeries;
import org.docx4j.model.color.ThemeColors;
import org.w3c.dom.Document;

public class StandInChartRenderer implements ChartRenderer {

	@Override
	public ChartRenderCheck check(ChartModel chart, ThemeColors theme) {
		return new ChartRenderCheck(null, null);
	}

	@Override
	public void draw(ChartModel chart, ThemeColors theme, ChartFonts fonts, double widthPt, double heightPt, Graphics2D g) {
		StandInSvg.draw(g, widthPt, heightPt, title(chart), series(chart));
	}

	@Override
	public Document toSvg(ChartModel chart, ThemeColors theme, ChartFonts fonts, double widthPt, double heightPt) {
		return StandInSvg.svg(widthPt, heightPt, title(chart), series(chart));
	}

	private static String title(ChartModel chart) {
		return chart.getTitle() == null ? null : chart.getTitle().getShownText();
	}

	private static List<double[]> series(ChartModel chart) {
		List<double[]> out = new ArrayList<>();
		for (ChartGroup g : chart.getGroups()) {
			for (ChartSeries s : g.getSeries()) {
				ChartData d = s.getValues() != null ? s.getValues() : s.getYValues();
				int n = d == null ? 0 : d.size();
				double[] v = new double[n];
				for (int i = 0; i < n; i++) {
					Double x = d.getNumber(i);
					v[i] = x == null ? 0 : x;
				}
				out.add(v);
			}
		}
		return out;
	}
}
