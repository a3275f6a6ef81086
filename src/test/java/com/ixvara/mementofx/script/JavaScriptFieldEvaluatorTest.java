package com.ixvara.mementofx.script;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaScriptFieldEvaluatorTest {

    @BeforeAll
    static void setUp() {
        MementoApp.app = new MementoApp();
        CommonStrings.GET.init(new CommonStringResourcesProvider());
    }

    private static FieldTemplate template(String title, String type, int number, String libUUID) {
        FieldTemplate template = new FieldTemplate(UUID.randomUUID().toString(), title,
                FieldControllerBase.getController(type), libUUID);
        template.setNumber(number);
        return template;
    }

    @Test
    void javaScriptFieldComputesItsValue() {
        String libUUID = UUID.randomUUID().toString();
        FieldTemplate name = template("Name", "ft_string", 0, libUUID);
        FieldTemplate greeting = template("Greeting", "ft_script", 1, libUUID);
        greeting.getContent().setStringContent(ModelUtils.gson.toJson(new CalcOptions()
                .setExpression("'Hello ' + field('Name') + ' ' + entry().field('Name').length")));
        Entry entry = Entry.createEmpty(Arrays.asList(name, greeting), libUUID);
        entry.getFieldByName("Name").getContent().setStringContent("Ann");

        entry.calc();

        assertEquals("Hello Ann 3", entry.getFieldByName("Greeting").getStringValue());
    }
}
