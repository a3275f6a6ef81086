package com.ixvara.droidbase.autofill;

import com.ixvara.droidbase.utils.ITitledObject;

import java.util.Arrays;
import java.util.List;

/**
 * A field a source can fill: its code (the key of the value in a product) and the field controller
 * types it may be mapped onto.
 */
public class AutoFillSourceField implements ITitledObject {
    private final String code;
    private final List<Class> types;

    public AutoFillSourceField(String code, Class... types) {
        this.code = code;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so types can't be
        // added later.
        this.types = Arrays.asList(types);
    }

    public String getCode() {
        return code;
    }

    /**
     * The code is shown as the title.
     */
    @Override
    public String getTitle() {
        return code;
    }

    /**
     * True when the controller is an instance of one of the listed types, so an abstract base
     * type admits all of its subclasses.
     */
    public boolean isAllowed(Object fieldController) {
        // An empty type list allows nothing; a null controller matches no type, since isInstance
        // is false for null.
        for (Class type : types) {
            if (type.isInstance(fieldController)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when the product has no value for this field.
     */
    public Object getValue(SourceProduct product) {
        return product.getValues().get(code);
    }
}
