/*
 * Wraps one selectable chart field: either a library field template, or a built-in custom field
 * such as the entry count with its display title. Each accessor checks whether a template is held
 * and answers from it, otherwise from the custom field. So a custom field's uuid is its enum
 * constant name, which the options builder later turns back into a constant with
 * CustomChartFields.valueOf.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;

public class ChartFieldWrapper implements ITitledObject {
	private static final long serialVersionUID = -5973927933502601807L;

	private FieldTemplate _template;
	private CustomChartFields _customField;
	private String _customTitle;


	public ChartFieldWrapper(FieldTemplate template) {
		_template = template;
	}

	public ChartFieldWrapper(String customTitle, CustomChartFields customField) {
		_customTitle = customTitle;
		_customField = customField;
	}

	@Override
	public String getTitle() {
		return _template != null ? _template.getTitle() : _customTitle;
	}

	public String getUuid() {
		return _template != null ? _template.getUuid() : _customField.name();
	}

	public boolean isTemplate() {
		return _template != null;
	}

	public FieldTemplate getTemplate() {
		return _template;
	}

	public CustomChartFields getCustomField() {
		return _customField;
	}

	/**
	 * True only for template fields whose controller yields double values; custom fields never
	 * qualify for a continuous axis.
	 */
	public boolean isCanBeContinuesType() {
		return _template != null && _template.getController() instanceof IFieldDoubleValue;
	}

	public Object getWrappedObject() {
		return isTemplate() ? _template : _customField;
	}

	/**
	 * Custom fields have no controller, so they return null instead of a group builder.
	 */
	public IFieldGroupBuilder getFieldGroupBuilder() {
		return isTemplate() ? getTemplate().getController().getGroupBuilder() : null;
	}
}
