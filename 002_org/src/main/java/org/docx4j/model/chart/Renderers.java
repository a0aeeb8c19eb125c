package org.docx4j.model.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Shared by the renderers.
 */
final class Renderers {

	private Renderers() {
	}


	/**
	 * The first provider of {@code service} on the classpath - looked up with the
	 * context class loader, then with the service's own class loader.
	 *
	 * @param service the service
	 * @param log     where to say what was not found
	 * @param <T>     the service
	 * @return the first, or null
	 */
	static <T> T first(Class<T> service, Logger log) {
		try {
			T found = first(ServiceLoader.load(service), service, log);
			// The service's own loader is tried only when the context loader found nothing.
			if (found == null) found = first(
					ServiceLoader.load(service, service.getClassLoader()), service, log);
			return found;
		} catch (Throwable t) {
			// A classpath that cannot load it is as good as one without it
			log.warn("No " + service.getSimpleName() + ": " + t);
			return null;
		}
	}


	private static <T> T first(ServiceLoader<T> loader, Class<T> service, Logger log) {
		List<ServiceLoader.Provider<T>> providers = loader.stream().collect(Collectors.toList());
		if (providers.isEmpty()) return null;
		if (providers.size() > 1) {
			// More than one provider: say so, and take the first
			log.warn("More than one " + service.getSimpleName() + " on the classpath: "
					+ providers.stream().map(p -> p.type().getName()).collect(Collectors.joining(", "))
					+ "; using the first");
		}
		// Only the chosen provider is instantiated; the others are just listed by type.
		return providers.get(0).get();
	}


	/**
	 * A white picture {@code width} by {@code height} points, at {@code dpi} dots an
	 * inch, drawn in points by {@code draw}.
	 *
	 * @param width  the width in points
	 * @param height the height in points
	 * @param dpi    the resolution
	 * @param draw   the drawing
	 * @return the picture
	 */
	static BufferedImage picture(double width, double height, double dpi, Consumer<Graphics2D> draw) {

		// Points are 1/72 inch, so at 144 dpi the scale is 2 and a 100-point width is 200 pixels.
		double scale = dpi / 72.0;
		BufferedImage image = new BufferedImage(
				(int) Math.max(1.0, Math.ceil(width * scale)),
				(int) Math.max(1.0, Math.ceil(height * scale)),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			// Ask for the quality
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			// The white fill is done before scaling, in pixels, so it covers the whole image.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.scale(scale, scale);
			draw.accept(g);
		} finally {
			g.dispose();
		}
		return image;
	}

}
