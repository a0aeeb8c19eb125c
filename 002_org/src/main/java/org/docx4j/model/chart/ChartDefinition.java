package org.docx4j.model.chart;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * What to draw: one or more chart groups that share a category axis — e.g. the
 * columns and the overlaid line of a dashboard.
 */
public final class ChartDefinition
{
	/** The default format of a date axis (m/d/yyyy). */
	public static final String DEFAULT_DATE_FORMAT = "m/d/yyyy";

	private final List<Group>  groups      = new ArrayList<>();
	private final List<Object> categories  = new ArrayList<>();
	private       String       dateFormat  = DEFAULT_DATE_FORMAT;
	private       String       categoriesHeader = " ";
	private       String       title;
	private       boolean      titleDeleted;
	private       LegendPosition legend;
	private       boolean      legendDeleted;
	private       boolean      dataLabels;

	private ChartDefinition(ChartType type)
	{
		// Group 0 is the main group: the single-group methods such as series(), categoryAxis() and
		// getType() all act on it.
		groups.add(new Group(type));
	}


	/** A blank chart of the given type.*/
	public static ChartDefinition of(ChartType type)
	{
		if (type == null) throw new IllegalArgumentException("no chart type");
		return new ChartDefinition(type);
	}

	/**
	 * A chart built directly from data.
	 *
	 * @param type e.g. LINE, BAR or PIE
	 * @param categories one entry per category (rendered on the category axis)
	 * @param seriesNames one name per series
	 * @param values values[series][category]; a missing series gets no values
	 */
	public static ChartDefinition fromData(ChartType type, List<?> categories, List<String> seriesNames, Double[][] values)
	{
		// The categories are validated first, so bad categories throw before any series is added.
		ChartDefinition d = of(type).categories(categories);
		for (int s = 0; s < seriesNames.size(); s++)
		{
			// A missing or null row gives that series an empty value list rather than an error.
			Double[] v = (values != null && s < values.length && values[s] != null) ? values[s] : new Double[0];
			d.series(seriesNames.get(s), Arrays.asList(v));
		}
		return d;
	}


	//---------- building, fluently.----------

	/** The category axis: one label per point of every series.*/
	public ChartDefinition categories(String... labels)
	{
		return categories(Arrays.asList(labels));
	}

	/** The categories as numbers (an XY chart: each category is an x value).*/
	public ChartDefinition categories(double... values)
	{
		List<Object> l = new ArrayList<>();
		for (double v : values) l.add(Double.valueOf(v));
		return categories(l);
	}

	/**
	 * The categories as values of one type — a date axis wants dates rather
	 * than labels. Mixing types is rejected.
	 */
	public ChartDefinition categories(List<?> values)
	{
		// Validate the whole list before committing to any of it.
		Class<?> kind = null;
		List<Object> l = new ArrayList<>();
		for (Object o : values)
		{
			if (o == null) throw new IllegalArgumentException("a category is null");

			// Every Number type becomes a Double, so an Integer list and a Double list count as
			// one kind.
			Object v = (o instanceof Number) ? Double.valueOf(((Number) o).doubleValue()) : o;
			if (!(v instanceof String) && !(v instanceof Double) && !(v instanceof LocalDate))
				throw new IllegalArgumentException("a category is text, a number or a LocalDate: " + o.getClass().getName());

			// The type is compared on the converted value, so text, number and date categories can
			// never be mixed.
			if (kind != null && kind != v.getClass())
				throw new IllegalArgumentException("the categories are all text, all numbers, or all dates");

			kind = v.getClass();
			l.add(v);
		}
		// Clearing only after the loop means a rejected list leaves the earlier categories in
		// place.
		categories.clear();
		categories.addAll(l);
		return this;
	}

	/**
	 * The categories as dates on a date axis, shown in the given format
	 * (the default is {@value #DEFAULT_DATE_FORMAT}).
	 */
	public ChartDefinition dates(String formatCode, LocalDate... days)
	{
		// The format is set before the dates are checked, so it stays changed even when the dates
		// are rejected.
		dateFormat(formatCode);
		return categories(Arrays.asList(days));
	}

	/**
	 * The format of a date axis ({@link #dates(String, LocalDate...)}).
	 */
	public ChartDefinition dateFormat(String formatCode)
	{
		if (formatCode == null || formatCode.isEmpty())
		{
			throw new IllegalArgumentException("no date format");
		}
		this.dateFormat = formatCode;
		return this;
	}

	/** The x values of an XY chart: each category is an x value.*/
	public ChartDefinition xValues(double... x)
	{
		return categories(x);
	}

	/**
	 * The header of the categories column.
	 */
	public ChartDefinition categoriesHeader(String text)
	{
		this.categoriesHeader = text;
		return this;
	}

	/** Adds a series to the main group.*/
	public ChartDefinition series(String name, double... values)
	{
		groups.get(0).series(name, values);
		return this;
	}

	/** Adds a series to the main group.*/
	public ChartDefinition series(String name, List<Double> values)
	{
		groups.get(0).series(name, values);
		return this;
	}

	/** Adds a group of another type, e.g. a line over columns.*/
	public ChartDefinition group(ChartType type, Consumer<Group> g)
	{
		Group n = new Group(type);
		// The consumer fills the group before it is added, so an exception thrown there leaves the
		// group out of the chart.
		g.accept(n);
		groups.add(n);
		return this;
	}

	/**
	 * The chart title.
	 *
	 * @see #noTitle()
	 */
	public ChartDefinition title(String text)
	{
		// Null is rejected here; noTitle() is the only way to clear the title and mark it deleted.
		if (text == null) throw new IllegalArgumentException("no title text: noTitle() removes the title");

		this.title        = text;
		// Setting a title undoes any earlier noTitle().
		this.titleDeleted = false;
		return this;
	}

	/**
	 * No title is shown; the title is marked as deleted.
	 */
	public ChartDefinition noTitle()
	{
		this.title        = null;
		this.titleDeleted = true;
		return this;
	}

	/**
	 * The legend position.
	 *
	 * @see #noLegend()
	 */
	public ChartDefinition legend(LegendPosition position)
	{
		if (position == null) throw new IllegalArgumentException("no legend position: noLegend() removes the legend");

		this.legend        = position;
		// Setting a position undoes any earlier noLegend().
		this.legendDeleted = false;
		return this;
	}

	/** No legend; the legend is marked as deleted.*/
	public ChartDefinition noLegend()
	{
		this.legend        = null;
		this.legendDeleted = true;
		return this;
	}

	/** The main group's category axis.*/
	public ChartDefinition categoryAxis(Consumer<Axis> a)
	{
		groups.get(0).categoryAxis(a);
		return this;
	}

	/** The main group's value axis.*/
	public ChartDefinition valueAxis(Consumer<Axis> a)
	{
		groups.get(0).valueAxis(a);
		return this;
	}

	/** Whether each point shows its value as a label.*/
	public ChartDefinition dataLabels(boolean shown)
	{
		this.dataLabels = shown;
		return this;
	}

	//---------- reading.----------

	/** The main group's kind.*/
	public ChartType getType()
	{
		return groups.get(0).getType();
	}

	public List<Group> getGroups()
	{
		return Collections.unmodifiableList(groups);
	}

	public List<Object> getCategories()
	{
		return Collections.unmodifiableList(categories);
	}

	public String getDateFormat()
	{
		return dateFormat;
	}

	public String getCategoriesHeader()
	{
		return categoriesHeader;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isTitleDeleted()
	{
		return titleDeleted;
	}

	public LegendPosition getLegend()
	{
		return legend;
	}

	public boolean isLegendDeleted()
	{
		return legendDeleted;
	}

	public boolean isDataLabels()
	{
		return dataLabels;
	}


	/** One chart group: a kind, its series, and its two axes.*/
	public static final class Group
	{
		private final ChartType  type;
		private final List<Series> series = new ArrayList<>();
		private final Axis       categoryAxis = new Axis();
		private final Axis       valueAxis    = new Axis();

		Group(ChartType type)
		{
			// Every group, the main one included, must have a type.
			if (type == null) throw new IllegalArgumentException("no chart type");
			this.type = type;
		}

		public Group series(String name, double... values)
		{
			List<Double> l = new ArrayList<>();
			for (double v : values) l.add(Double.valueOf(v));
			return series(name, l);
		}

		public Group series(String name, List<Double> values)
		{
			if (name == null) throw new IllegalArgumentException("a series needs a name");
			series.add(new Series(name, values));
			return this;
		}

		public Group categoryAxis(Consumer<Axis> a)
		{
			a.accept(categoryAxis);
			return this;
		}

		public Group valueAxis(Consumer<Axis> a)
		{
			a.accept(valueAxis);
			return this;
		}

		public ChartType getType()
		{
			return type;
		}

		public List<Series> getSeries()
		{
			return Collections.unmodifiableList(series);
		}

		public Axis getCategoryAxis()
		{
			return categoryAxis;
		}

		public Axis getValueAxis()
		{
			return valueAxis;
		}
	}


	/** A series of a built chart: a name and one value per category.*/
	public static final class Series
	{
		private final String       name;
		private final List<Double> values;

		Series(String name, List<Double> values)
		{
			this.name   = name;
			// The values are copied, so later changes to the caller's list do not reach the
			// series.
			this.values = Collections.unmodifiableList(new ArrayList<>(values));
		}

		public String getName()
		{
			return name;
		}

		public List<Double> getValues()
		{
			return values;
		}
	}


	/** A chart axis: a title and a number format.*/
	public static final class Axis
	{
		private String title;
		private String numberFormat;

		public Axis title(String text)
		{
			this.title = text;
			return this;
		}

		public Axis numberFormat(String formatCode)
		{
			this.numberFormat = formatCode;
			return this;
		}

		public String getTitle()
		{
			return title;
		}

		public String getNumberFormat()
		{
			return numberFormat;
		}
	}
}
