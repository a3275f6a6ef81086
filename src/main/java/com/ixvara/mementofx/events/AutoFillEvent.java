/*
 * Bundles what one autofill step carries: the entry field being filled, the chosen source product,
 * the autofill rules and the source's execution context. All four are set once in the constructor
 * and are only read back through getters; the entryField argument is the one getField returns.
 */
package com.ixvara.mementofx.events;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.EntryField;

public class AutoFillEvent {
    private EntryField                   field;
    private SourceProduct                product;
    private AutofillRules                rules;
    private DesktopAutoFillSourceBase.SourceExecutionContext executionContext;

    public AutoFillEvent(EntryField entryField, SourceProduct product, AutofillRules rules, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
        this.field = entryField;
        this.product = product;
        this.rules = rules;
        this.executionContext = executionContext;
    }

    public SourceProduct getProduct() {
        return product;
    }

    public AutofillRules getRules() {
        return rules;
    }

    public EntryField getField() {
        return field;
    }

    public DesktopAutoFillSourceBase.SourceExecutionContext getExecutionContext() {
        return executionContext;
    }
}
