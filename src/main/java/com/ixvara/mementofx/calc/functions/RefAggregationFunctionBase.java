/*
 * Adapts an IRefAggregationFunction into a named expression function that aggregates whole columns
 * of reference values. A single argument is resolved to a column through the evaluator's
 * CalcVariableResolver and aggregated directly. With several arguments, each reference column is
 * resolved, and the columns are combined item by item with a pair operation chosen by an optional
 * last argument such as '@add'. The combined column is then aggregated using the first column's
 * template.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.calc.CalcVariableResolver;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.mutable.MutableDouble;

public class RefAggregationFunctionBase implements Function {

    private String name;
    /**
     * Performs the final reduction of the column to one string.
     */
    private CalcVariableResolver.IRefAggregationFunction function;

    public RefAggregationFunctionBase(String name, CalcVariableResolver.IRefAggregationFunction function) {
        this.name = name;
        this.function = function;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {

        // The evaluator must have been given a CalcVariableResolver, or this cast fails.
        CalcVariableResolver variableResolver = (CalcVariableResolver) evaluator.getVariableResolver();

        ArrayList arrayArgs = FunctionHelper.getStrings(arguments, ',');
        // No arguments give 0 without touching the resolver.
        if (arrayArgs.size() == 0) {
            return new FunctionResult("0", 0);
        } else if (arrayArgs.size() == 1) { //call simple
            List<String> array = new ArrayList<String>();
            // Quotes are stripped, so 'items.price' reaches the resolver as items.price.
            FieldTemplate template = variableResolver.resolveVariableArray(FunctionHelper.trimAndRemoveQuoteChars((String) arrayArgs.get(0), '\''), array);

            return new FunctionResult(function.aggregate(array, template), 0);
        }

        List<Pair<FieldTemplate, List<String>>> pairs = new ArrayList<Pair<FieldTemplate, List<String>>>();
        int length = createArgumentsPairs(variableResolver, arrayArgs, pairs);

        List<String> finalArray = aggregatePairs(pairs, length, getPairOperation(arrayArgs));
        // The first resolved column's template decides numeric versus text aggregation. Example:
        // items.price [2, 3] and items.qty [4, 5] with the default @mul give [8.0, 15.0], and a
        // sum then gives 23.0.
        return new FunctionResult(function.aggregate(finalArray, pairs.get(0).getKey()), 0);
    }

    // the last argument may name the pair operation, otherwise the default is used
    private IAggregationPairOperation getPairOperation(ArrayList arrayArgs) throws FunctionException {
        // Only an exact key such as '@sub' counts; any other last argument leaves the default
        // @mul.
        if (arrayArgs.size() > 0) {
            String lastArgKey = FunctionHelper.trimAndRemoveQuoteChars((String) arrayArgs.get(arrayArgs.size() - 1), '\'');
            if (pairOperations.containsKey(lastArgKey)) {
                return pairOperations.get(lastArgKey);
            }
        }
        return pairOperations.get(DEFAULT_PAIR_OPERATION);
    }

    protected int createArgumentsPairs(CalcVariableResolver variableResolver, ArrayList arrayArgs, List<Pair<FieldTemplate, List<String>>> pairs) throws FunctionException {
        int length = 0;
        for (Object arg : arrayArgs) {
            String strArg = FunctionHelper.trimAndRemoveQuoteChars((String) arg, '\'');
            if (strArg.contains(".") || strArg.contains("?") || strArg.contains(":")) {
                List<String> array = new ArrayList<String>();
                FieldTemplate template = variableResolver.resolveVariableArray(strArg, array);

                pairs.add( new Pair<FieldTemplate, List<String>>(template, array));
                if (length < array.size()) {
                    length = array.size();
                }
            }
        }
        return length;
    }

    // combines the i-th values of all arrays with the given operation
    protected List<String> aggregatePairs(List<Pair<FieldTemplate, List<String>>> pairs, int length, IAggregationPairOperation operation) {
        List<String> finalArray = new ArrayList<String>();
        for (int i = 0; i < length; ++i)
        {
            // Each index starts from NaN so the first usable value seeds it; values that do not
            // parse are skipped, and an index where no column has a usable value adds nothing, so
            // the result can be shorter than length.
            MutableDouble pairsDouble = new MutableDouble(Double.NaN);
            for (Pair<FieldTemplate, List<String>> pair : pairs)
            {
                if (pair.getValue().size() > i)
                {
                    double dv = NumberUtils.toDouble(pair.getValue().get(i), Double.NaN);
                    if (!Double.isNaN(dv)) {
                        operation.pairOperation(pairsDouble, dv);
                    }
                }
            }

            if (!pairsDouble.isNaN()) {
                finalArray.add(pairsDouble.toString());
            }
        }
        return finalArray;
    }

    /**
     * Used when the last argument is not an operation key.
     */
    private static final String DEFAULT_PAIR_OPERATION = "@mul";
    private static Map<String, IAggregationPairOperation> pairOperations = new HashMap<>();
    static {
        pairOperations.put("@mul", new MulAggregationPairOperation());
        pairOperations.put("@add", new AddAggregationPairOperation());
        pairOperations.put("@sub", new SubAggregationPairOperation());
        pairOperations.put("@div", new DivAggregationPairOperation());
    }

    interface IAggregationPairOperation {
        void pairOperation(MutableDouble pairsDouble, double dv);
    }

    /**
     * Each operation seeds with the first usable value and folds later ones in column order.
     */
    private static class MulAggregationPairOperation implements IAggregationPairOperation {
        @Override
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN()) {
                pairsDouble.setValue(dv);
            } else {
                pairsDouble.setValue(dv * pairsDouble.doubleValue() );
            }
        }
    }

    private static class AddAggregationPairOperation implements IAggregationPairOperation {
        @Override
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN()) {
                pairsDouble.setValue(dv);
            } else {
                pairsDouble.setValue(dv + pairsDouble.doubleValue() );
            }
        }
    }

    /**
     * Order matters: the first column's value minus later ones, so 10 and 3 give 7.0.
     */
    private static class SubAggregationPairOperation implements IAggregationPairOperation {
        @Override
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN()) {
                pairsDouble.setValue(dv);
            } else {
                pairsDouble.setValue(pairsDouble.doubleValue() - dv );
            }
        }
    }

    /**
     * Divides the first column's value by later ones, so 8 and 2 give 4.0.
     */
    private static class DivAggregationPairOperation implements IAggregationPairOperation {
        @Override
        public void pairOperation(MutableDouble pairsDouble, double dv) {
            if (pairsDouble.isNaN()) {
                pairsDouble.setValue(dv);
            } else {
                pairsDouble.setValue( pairsDouble.doubleValue() / dv );
            }
        }
    }


}
