package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CalcVariableResolverTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
    }

    /**
     * Min and max of linked numbers start from the first value, not from zero; an unparsable
     * value is skipped and no value gives zero.
     */
    @Test
    void minAndMaxOfLinkedNumbers() {
        // An ft_real field formats results with a decimal point, as in "3.0".
        FieldTemplate number = MementoTestSupport.template("lib", "Number", "ft_real", 0);
        CalcVariableResolver.IRefAggregationFunction min = new CalcVariableResolver.MinRefAggregationFunction();
        CalcVariableResolver.IRefAggregationFunction max = new CalcVariableResolver.MaxRefAggregationFunction();

        // The "" is skipped, so min of 5 and 3 is 3. With all values negative, a start of zero
        // would wrongly make max 0, not -3.
        assertEquals("3.0", min.aggregate(List.of("5", "", "3"), number));
        assertEquals("-3.0", max.aggregate(List.of("-5", "", "-3"), number));
        // An empty list gives "0.0".
        assertEquals("0.0", min.aggregate(List.of(), number));
    }
}
