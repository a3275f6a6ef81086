/*
 * Builds the editable settings and the data for one kind of chart from a library's field
 * templates. Options live in a ChartOptions object that is stored as JSON. prepareChartProperties
 * fills a property sheet and writes user choices straight back into that object. loadDataForChart
 * parses the JSON, resolves the chosen fields, loads, filters, calculates and sorts entries, and
 * hands them to the chart engine's renderer for getChartType. Subclasses decide which fields may
 * serve as category, value and series, and whether the category axis may be continuous.
 */
package com.ixvara.mementofx.charts;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.functions.AvgAggrFunction;
import com.ixvara.mementofx.aggr.functions.DoubleAccumulator2;
import com.ixvara.mementofx.aggr.functions.DoubleAggrFunctionBase;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.aggr.functions.MaxAggrFunction;
import com.ixvara.mementofx.aggr.functions.MinAggrFunction;
import com.ixvara.mementofx.aggr.functions.SumAggrFunction;
import com.ixvara.mementofx.charts.engine.ChartEngineBase;
import com.ixvara.mementofx.charts.engine.IChartRenderer;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.CalcFieldController;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.groups.IFieldGroupEnumeratedBuilder;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public abstract class ChartOptionsBuilderBase<T extends ChartOptionsBuilderBase.ChartOptions> {
	private static final Logger log = Logger.getLogger(ChartOptionsBuilderBase.class.getName());


	/**
	 * Chart settings saved and read through Gson, so the public field names make up the stored
	 * JSON keys.
	 */
	public static class ChartOptions implements Serializable {
		public static final int LEGEND_POSITION_AUTO = 0;
		public static final int LEGEND_POSITION_LEFT = 1;
		public static final int LEGEND_POSITION_TOP = 2;
		public static final int LEGEND_POSITION_RIGHT = 3;
		public static final int LEGEND_POSITION_BOTTOM = 4;

		public static final int LEGEND_ALIGN_START = 0;
		public static final int LEGEND_ALIGN_CENTER = 1;
		public static final int LEGEND_ALIGN_END = 2;


		/**
		 * Cleared when the legend is set to NONE; while false the legend choice shows NONE
		 * whatever position is stored.
		 */
		public boolean _displayLegent = true;
		public String _catFieldId;
		public String _catFieldGroup;
		public boolean _catDiscrete;

		public String _valFieldId;
		public String _valFieldFunction; //IAggrFunction.code
		public String _valFieldGroup;

		public String _seriesFieldId;
		public String _seriesFieldGroup;

		/**
		 * Defaults to 0, LEGEND_POSITION_AUTO; -1 means the legend was set to NONE.
		 */
		public int _legendPosition;
		public int _legendAlign = LEGEND_ALIGN_CENTER;

		public String toJson() {
			return new Gson().toJson(this);
		}

		public static <P extends ChartOptions> P parse(String json, Class<P> clazz) {
			return new Gson().fromJson(json, clazz);
		}

		/**
		 * A series counts only when an id is set and it is not the name of CustomChartFields.NONE,
		 * which marks an explicit no-series choice.
		 */
		public boolean isHaveSeries() {
			return _seriesFieldId != null && !StringUtils.equals(CustomChartFields.NONE.name(), _seriesFieldId);
		}

		/**
		 * Inverse view of _catDiscrete, exposed to the property sheet as the bean property
		 * "catContinues".
		 */
		public boolean isCatContinues() {
			return !_catDiscrete;
		}

		public void setCatContinues(boolean v) {
			_catDiscrete = !v;
		}
	}


	private String _categoryFieldTitleId;
	private String _valueFieldTitleId;
	private Class<T> _optionClass;


	protected ChartOptionsBuilderBase(String categoryFieldTitleId, String valueFieldTitleId, Class<T> optionClass) {
		_categoryFieldTitleId = categoryFieldTitleId;
		_valueFieldTitleId = valueFieldTitleId;
		_optionClass = optionClass;
	}

	/**
	 * Requires the options class to have an accessible no-argument constructor; any reflection
	 * failure is rethrown unchecked.
	 */
	public T createChartOptionsInstance() {
		try {
			return _optionClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Subclasses return true when their chart can draw a continuous category axis. This gates both
	 * the catContinues checkbox and the discrete flag passed to the renderer.
	 */
	protected boolean isCanBeCategoryFieldContinues() {
		return false;
	}

	/**
	 * Offered value aggregations; the first, sum, is the default when no function code is stored.
	 */
	private static final List<IAggrFunction> chartValueFunctions = Arrays.asList(
		new SumAggrFunction(),
		new MaxAggrFunction(),
		new MinAggrFunction(),
		new AvgAggrFunction()
	);

	/**
	 * Appends rows in a fixed order: category, its group, continuous flag, value field, function,
	 * series and its group, then legend position and alignment. Missing ids are filled with the
	 * first available choice, so the options object changes even if the user edits nothing.
	 */
	public void prepareChartProperties(final SimplePropertySheet properties, final List<FieldTemplate> templates, final ChartOptions options, Runnable refresh) {
		/* category field */
		List<ChartFieldWrapper> catFields = getCategoryFields(templates);
		if (StringUtils.isEmpty(options._catFieldId)) {
			// With no category candidates this stays null and nothing is preselected.
			options._catFieldId = catFields.stream().map(ChartFieldWrapper::getUuid).findFirst().orElse(null);
		}
		// A stored id that is no longer offered leaves the selection null, which also hides the
		// dependent category rows below.
		ChartFieldWrapper catField = catFields.stream().filter(f -> f.getUuid().equals(options._catFieldId)).findFirst().orElse(null);
		// Changing the category runs refresh because the group and continuous rows below depend on
		// the chosen field.
		properties.getItems().add(new SingleChoiceFieldPropertyItem<>(_categoryFieldTitleId, ChartFieldWrapper.class, catField,
					t -> {options._catFieldId = t.getUuid(); refresh.run();}, FXCollections.observableArrayList(catFields),
					new TitledObjectStringConverter<ChartFieldWrapper>()));

		/* category values group */
		if (catField != null && catField.getTemplate().getController() instanceof DateBaseFieldController) {
			// Only date-based category fields get a group row; its choices include an empty entry
			// shown as "none".
			IFieldGroupEnumeratedBuilder groupBuilder = (IFieldGroupEnumeratedBuilder)catField.getTemplate().getController().getGroupBuilder();
			if (groupBuilder != null) {
				// A stored code is shown lower-cased and a picked one is stored upper-cased; an
				// empty stored group displays as "none".
				properties.getItems().add(new SingleChoiceFieldPropertyItem<>(null, String.class,
						StringUtils.isEmpty(options._catFieldGroup) ? "none" : options._catFieldGroup.toLowerCase(), s -> options._catFieldGroup = s.toUpperCase(),
						FXCollections.observableArrayList(groupBuilder.getGroupTypesWithEmpty()), groupBuilder.createGroupTypesStringConverter()));
			}
		}

		// The checkbox appears only when the builder supports a continuous category and the chosen
		// field's controller gives double values.
		if (catField != null && isCanBeCategoryFieldContinues() && catField.isCanBeContinuesType()) {
			properties.getItems().add(BeanUtils.createBeanProperty(options, "catContinues", CommonStrings.getString("charts.catContinues")));
		}

		/* values field */
		List<ChartFieldWrapper> valFields = getValueFields(templates);
		if (StringUtils.isEmpty(options._valFieldId)) {
			options._valFieldId = valFields.stream().map(ChartFieldWrapper::getUuid).findFirst().orElse(null);
		}
		// A stored id no longer offered leaves the value unselected; value changes do not run
		// refresh since no row below depends on them.
		ChartFieldWrapper valField = valFields.stream().filter(f -> f.getUuid().equals(options._valFieldId)).findFirst().orElse(null);
		// value field choice
		properties.getItems().add(new SingleChoiceFieldPropertyItem<>(_valueFieldTitleId, ChartFieldWrapper.class, valField,
					t -> options._valFieldId = t.getUuid(), FXCollections.observableArrayList(valFields),
					new TitledObjectStringConverter<ChartFieldWrapper>()));

		//function field
		if (StringUtils.isEmpty(options._valFieldFunction)) {
			options._valFieldFunction = chartValueFunctions.get(0).getCode();
		}
		// An unknown stored code still displays sum, but the options keep that code until the user
		// picks a function.
		properties.getItems().add(new SingleChoiceFieldPropertyItem<>("charts.values.function", IAggrFunction.class,
				chartValueFunctions.stream().filter(f -> f.getCode().equals(options._valFieldFunction)).findFirst().orElse(chartValueFunctions.get(0)),
				f -> options._valFieldFunction = f.getCode(), FXCollections.observableArrayList(chartValueFunctions),
				new TitledObjectStringConverter<IAggrFunction>()));


		/* series field */
		List<ChartFieldWrapper> series = getSeriesFields(templates);
		// Builders offering no series fields get no series rows, and _seriesFieldId is left
		// untouched.
		if (series.size() > 0) {
			if (StringUtils.isEmpty(options._seriesFieldId)) {
				options._seriesFieldId = series.stream().map(ChartFieldWrapper::getUuid).findFirst().orElse(null);
			}
			ChartFieldWrapper seriesField = series.stream().filter(f -> f.getUuid().equals(options._seriesFieldId)).findFirst().orElse(null);
			// Series changes run refresh so the series group row can appear or disappear.
			properties.getItems().add(new SingleChoiceFieldPropertyItem<>("charts.series", ChartFieldWrapper.class, seriesField,
					t -> {options._seriesFieldId = t.getUuid(); refresh.run();}, FXCollections.observableArrayList(series),
					new TitledObjectStringConverter<ChartFieldWrapper>()));

			//series values group
			if (seriesField != null && seriesField.isTemplate() && seriesField.getTemplate().getController() instanceof DateBaseFieldController) {
				IFieldGroupEnumeratedBuilder groupBuilder = (IFieldGroupEnumeratedBuilder)seriesField.getTemplate().getController().getGroupBuilder();
				if (groupBuilder != null) {
					properties.getItems().add(new SingleChoiceFieldPropertyItem<>(null, String.class,
							StringUtils.isEmpty(options._seriesFieldGroup) ? "none" : options._seriesFieldGroup.toLowerCase(), s -> options._seriesFieldGroup = s.toUpperCase(),
							FXCollections.observableArrayList(groupBuilder.getGroupTypesWithEmpty()), groupBuilder.createGroupTypesStringConverter()));
				}
			}
		}

		// The stored position plus one picks the enum: position 2 (TOP) selects values()[3], TOP,
		// and a hidden legend shows NONE. Picking NONE (ordinal 0) stores -1 and clears
		// _displayLegent; picking LEFT (ordinal 2) stores 1 and sets it. Refresh follows because
		// the alignment row depends on the position.
		properties.getItems().add(
				new SingleChoiceFieldPropertyItem<>("charts.legend", ChartLegendPosition.class,
						options._displayLegent && options._legendPosition >= 0 && options._legendPosition < ChartLegendPosition.values().length ? ChartLegendPosition.values()[options._legendPosition + 1] : ChartLegendPosition.NONE,
										l -> {options._legendPosition = l.ordinal() - 1; options._displayLegent = (options._legendPosition >= 0); refresh.run();},
										FXCollections.observableArrayList(ChartLegendPosition.values()),
										new TitledObjectStringConverter<>())
				);
		// Alignment is offered only for TOP, RIGHT and BOTTOM (2 to 4); NONE, AUTO and LEFT hide
		// it. It is stored as the enum ordinal, matching LEGEND_ALIGN_*.
		if (options._legendPosition > ChartOptions.LEGEND_POSITION_LEFT) {
			properties.getItems().add(
					new SingleChoiceFieldPropertyItem<>(null, ChartLegendAlignment.class,
							ChartLegendAlignment.values()[options._legendAlign],
							l -> {options._legendAlign = l.ordinal();},
							FXCollections.observableArrayList(ChartLegendAlignment.values()),
							new TitledObjectStringConverter<>())
			);
		}
	}

	/**
	 * Looks up the engine's renderer for this builder's chart type and lets it build the view from
	 * the templates, options and loaded data.
	 */
	public final Pane createChartView(ChartEngineBase chartEngine, String libraryUUID, List<FieldTemplate> templates, Object loadedData, ChartOptions options) {
		return chartEngine.getChartRenderer(this.getChartType()).createChartView(templates, options, loadedData);
	}

	protected abstract List<ChartFieldWrapper> getCategoryFields(List<FieldTemplate> templates);
	protected abstract List<ChartFieldWrapper> getValueFields(List<FieldTemplate> templates);
	protected abstract List<ChartFieldWrapper> getSeriesFields(List<FieldTemplate> templates);


	public Class<T> getChartOptionsClass() {
		return _optionClass;
	}

	/**
	 * Keeps template order. Calculated fields count only when their result is numeric. Other
	 * fields count when their controller gives double values, and date-based ones only if
	 * includeDateFields is true.
	 */
	protected List<FieldTemplate> listNumericFields(List<FieldTemplate> templates, boolean includeDateFields) {
		List<FieldTemplate> result = new ArrayList<>();
		for (FieldTemplate t : templates) {
			if (t.getController() instanceof CalcFieldController) {
				if (((CalcFieldController)t.getController()).isNumericResult(t)) {
					result.add(t);
				}
			} else if (t.getController() instanceof IFieldDoubleValue) {
				if (includeDateFields) {
					result.add(t);
				} else if (!(t.getController() instanceof DateBaseFieldController)) {
					result.add(t);
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the fields whose controller reports grouping, in template order.
	 */
	protected List<FieldTemplate> listGroupedFields(List<FieldTemplate> templates) {
		List<FieldTemplate> result = new ArrayList<>();
		for (FieldTemplate t : templates) {
			if (t.getController().isGrouped()) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * Any custom fields passed in are listed first, in argument order, followed by one wrapper per
	 * template.
	 */
	protected List<ChartFieldWrapper> toWrappers(List<FieldTemplate> templates, ChartFieldWrapper... customFields) {
		List<ChartFieldWrapper> result = new ArrayList<>(Arrays.asList(customFields));
		for (FieldTemplate t : templates) {
			result.add(new ChartFieldWrapper(t));
		}
		return result;
	}

	/**
	 * Turns a stored id back into a wrapper. An empty id gives null, and an enum constant name
	 * gives a new custom wrapper with its resolved title. Anything else must match a template
	 * uuid, or ChartConfigException is thrown.
	 */
	protected ChartFieldWrapper getFieldWrapperByUUID(String uuid, List<FieldTemplate> templates) throws ChartConfigException {
		if (StringUtils.isEmpty(uuid)) return null;
		//custom fields
		try {
			// valueOf throws IllegalArgumentException for names that are not constants, which here
			// just means the id belongs to a template.
			CustomChartFields customField = CustomChartFields.valueOf(uuid);
			return new ChartFieldWrapper(CommonStrings.getString(customField.getTitle()), customField);
		} catch (IllegalArgumentException e) {/*ok*/}


		FieldTemplate template = templates.stream().filter(t -> t.getUuid().equals(uuid)).findFirst().orElse(null);
		if (template == null) {
			throw new ChartConfigException(CommonStrings.getString("chart_field_missing"));
		}
		return new ChartFieldWrapper(template);
	}

	/**
	 * Loads every entry of the library with normal status, converted using the library's field
	 * map.
	 */
	protected List<Entry> loadItems(String libraryUUID) {
		Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(libraryUUID);
		List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(libraryUUID).values(), fields.values(), EntryModel3.STATUS_NORMAL, libraryUUID);
		return entries;
	}

	public static class ChartConfigException extends Exception {
		public ChartConfigException(String message) {
			super(message);
		}
	}

	/**
	 * Throws ChartConfigException when a chosen category, value or series id matches neither a
	 * custom field nor any template.
	 */
	public Object loadDataForChart(ChartEngineBase chartEngine, final List<FieldTemplate> templates,
								   String jsonOptions, String libraryUUID, LibraryFilter filter) throws ChartConfigException {
		final T options = ChartOptions.parse(jsonOptions, getChartOptionsClass());

		//category field
		final ChartCategoryField category = new ChartCategoryField(getFieldWrapperByUUID(options._catFieldId, templates), options._catFieldGroup, options._catDiscrete);

		final ChartValueField value = new ChartValueField(getFieldWrapperByUUID(options._valFieldId, templates), options._valFieldFunction, options._valFieldGroup);

		// Series wrappers are always built as discrete.
		final ChartCategoryField series = options.isHaveSeries() ? new ChartCategoryField(getFieldWrapperByUUID(options._seriesFieldId, templates), options._seriesFieldGroup, true) : null;

		List<Entry> items = loadItems(libraryUUID);
		if (filter != null) {
			items = filter.filter(items);
		}

		// When no entries remain after filtering, null is returned before any script calculation
		// or sorting runs.
		if (items.isEmpty()) return null;

		//calc fields
		new ScriptHelper().calc(items);

		//sort series & cat
		SortOptions sort = new SortOptions();
		// Sorting by series first and then by category, both ascending, keeps each series' entries
		// together, ordered by category within it.
		if (series != null) {
			sort.getSort().add(new Pair<String, Integer>(series._field.getTemplate().getUuid(), SortOptions.SORT_ASC));
		}
		sort.getSort().add(new Pair<String, Integer>(category._field.getTemplate().getUuid(), SortOptions.SORT_ASC));
		// The comparator is built from the first entry, which the empty check above guarantees
		// exists, plus a uuid-to-template map. Duplicate template uuids would make toMap throw
		// IllegalStateException.
		items.sort(sort.createComparator(items.get(0), templates.stream().collect(Collectors.toMap(FieldTemplate::getUuid, t -> t))));

		final IChartRenderer<?> chartRenderer = chartEngine.getChartRenderer(getChartType());
		try {
			// The last argument asks for discrete categories unless the builder allows a
			// continuous category, the field gives double values and the options do not mark it
			// discrete. A builder keeping the default isCanBeCategoryFieldContinues always passes
			// true.
			return chartRenderer.createChartData(items, category, value, series, !isCanBeCategoryFieldContinues() || !category._field.isCanBeContinuesType() || options._catDiscrete);
		} catch (Exception e) {
			// Failures are logged and then rethrown unchanged.
			log.log(Level.WARNING, "Can't create chart data", e);
			throw e;
		}
	}

	public abstract ChartTypes getChartType();


	/**
	 * Resolved category or series field, with its group code and whether its values are treated as
	 * discrete.
	 */
	public static class ChartCategoryField {
		public ChartFieldWrapper _field;
		public String _groupCode;
		public boolean _discrete;

		private ChartCategoryField(ChartFieldWrapper field, String groupCode, boolean discrete) {
			_groupCode = groupCode;
			_field = field;
			_discrete = discrete;
		}
	}

	public static class ChartValueField {
		public ChartFieldWrapper _field;
		public DoubleAggrFunctionBase _function;
		public String _groupCode;

		private ChartValueField(ChartFieldWrapper field, String functionCode, String groupCode) {
			_field = field;
			_groupCode = groupCode;
			// The looked-up function must be a DoubleAggrFunctionBase, or this cast throws
			// ClassCastException.
			_function = (DoubleAggrFunctionBase) AggrBuilder.getFunctionByCode(functionCode);
		}

		/**
		 * Template fields aggregate each entry's field value with the chosen function. Custom
		 * fields ignore that function and use their own calculation; COUNT, for example, returns
		 * the number of entries.
		 */
		public double function(final List<Entry> items) {
			return _field.isTemplate() ? functionByTemplate(items) : _field.getCustomField().getCalc().calc(items);
		}

		private double functionByTemplate(final List<Entry> items) {
			// A new accumulator is made on every call, so results from earlier calls never carry
			// over.
			DoubleAccumulator2 accumObject = _function.createAccumulateObject(null);
			items.forEach(e -> _function.accumulate(accumObject, e.getField(_field.getUuid())));
			return accumObject.doubleValue();
		}

		/**
		 * Uses the field's own double format when there is one, falling back to plain text if
		 * building it throws JSONException. COUNT prints as a whole number, so 3.0 becomes "3".
		 * Everything else uses String.valueOf, giving "3.0".
		 */
		public String format(double value) {
			if (_field.isTemplate() && (_field.getTemplate().getController() instanceof IFieldDoubleValue)) {
				try {
					Format formatter = ((IFieldDoubleValue) _field.getTemplate().getController()).getDoubleValueTextFormat(_field.getTemplate());
					return formatter.format(value);
				} catch (JSONException ignored) {
				}
			} else if (_field.getCustomField() == CustomChartFields.COUNT) {
				return String.valueOf((int)value);
			}

			return String.valueOf(value);
		}
	}

	/**
	 * No other chart types are compatible unless a subclass overrides this.
	 */
	public List<ChartTypes> listCompatibleTypes() {
		return Collections.emptyList();
	}

	/**
	 * Only the category and value ids are required; the series and the function may be empty.
	 */
	public boolean validate(ChartOptions options) {
		return !StringUtils.isEmpty(options._catFieldId) && !StringUtils.isEmpty(options._valFieldId);
	}
}
