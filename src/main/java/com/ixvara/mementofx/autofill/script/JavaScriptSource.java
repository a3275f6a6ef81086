/*
 * Turns a user-written script trigger into an autofill source. createExecutionContext reads the
 * trigger from the rule's options JSON and gives it a fresh DataSourceScriptScope. executeRequest
 * runs that trigger with the query and converts whatever the script passed to result() into
 * products. If the script also passed a function, executeExtraRequest later calls it with a
 * product's id to fill in details. Both runs go through one shared single-thread executor and
 * block until done, so script executions never overlap.
 */
package com.ixvara.mementofx.autofill.script;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;

import javax.annotation.Nullable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class JavaScriptSource extends DesktopAutoFillSourceBase {
  /**
   * A single worker thread serialises every script run from every JavaScriptSource instance;
   * callers block on get(), so a slow script delays all others.
   */
  public static ExecutorService executorService = Executors.newSingleThreadExecutor();
  private final static Logger log = Logger.getLogger(JavaScriptSource.class.getName());

  @Override
  public String getObjectTitleId() {
    return CommonStrings.getString("autofill.script.source.hint");
  }

  @Override
  public String getTitle() {
    return CommonStrings.getString("autofill.script.source.title");
  }

  @Override
  public String getIconId() {
    return null;
  }

  public static final String CODE = "java_script";

  @Override
  public List<SourceProduct> executeRequest(String query, String format,
                                            @Nullable DesktopAutoFillSourceBase.SourceExecutionContext executionContext) throws AutoFillSourceBase.ProductSearchException, IOException {
    JavaScriptExecutionContext jsExecutionContext = (JavaScriptExecutionContext)executionContext;


    // Without a context or a parsed trigger there is nothing to run, and the result is an empty
    // list rather than null.
    if (jsExecutionContext != null && jsExecutionContext.trigger != null) {
      HashMap<String, Object> globalVars = new HashMap<>();
      // The script sees the search text as the global variable query.
      globalVars.put("query", query);

      try {
        List<SourceProduct> result = executorService.submit(() -> {

          TriggersManager.INSTANCE.run(jsExecutionContext.scriptScope,
              jsExecutionContext.trigger, globalVars, null);

          // The scope's result is read on the same worker thread right after the run, before
          // another submitted task can reuse anything.
          return parse(jsExecutionContext.scriptScope.getResult());
        }).get();
        return result;
      } catch (Exception e) {
      }
    }

    // Reached when the context or trigger is missing, and also when the run or the parse throws
    // inside the try.
    return Collections.emptyList();
  }

  /**
   * Accepts either one script object or a script array of them. For example, [{id: 1, title: "A"},
   * 5] yields one product, because create returns null for the non-object 5. Null or any other
   * value gives an empty list.
   */
  public static List<SourceProduct> parse(Object nativeObject) {
    List<SourceProduct> result = new ArrayList<>();

    if (nativeObject instanceof NativeArray) {
      for (Object object : ((NativeArray)nativeObject)) {
        SourceProduct sp = JavaScriptSourceProduct.create(object);
        if (sp != null)
          result.add(sp);

      }

    } else {
      SourceProduct sp = JavaScriptSourceProduct.create(nativeObject);
      if (sp != null)
        result.add(sp);
    }

    return result;
  }

  @Override
  protected List<SourceProduct> parseResult(String string) {
    return null;
  }

  @Override
  protected String getQueryURL(String query, String format, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
    return null;
  }

  @Override
  public String getCode() {
    return CODE;
  }

  /**
   * Holds the per-rule state: the trigger to run and the scope whose result and extra function
   * persist between the search and the detail request.
   */
  public static class JavaScriptExecutionContext extends DesktopAutoFillSourceBase.SourceExecutionContext {
    private Trigger trigger;
    private DataSourceScriptScope scriptScope;
  }

  @Override
  public AutoFillSourceField findFieldByFullCode(List<AutoFillSourceField> lines, String code) {
    if (isThisSourceFieldCode(code)) {
      return new AutoFillSourceField(extractFieldCode(code));
    }
    return null;
  }

  @Override
  public DesktopAutoFillSourceBase.SourceExecutionContext createExecutionContext(AutofillRules autofillRules,
                                                                                 LocalLibrary localLibrary) {
    JavaScriptExecutionContext executionContext = new JavaScriptExecutionContext();
    // The options JSON is the one produced by getDataSourceConfigBuilder below, or a later edited
    // form of it.
    executionContext.trigger = new Gson().fromJson(autofillRules.getOptionsJson(), Trigger.class);
    executionContext.scriptScope = new DataSourceScriptScope(localLibrary);
    return executionContext;
  }


  @Override
  public void executeExtraRequest(SourceProduct product, DesktopAutoFillSourceBase.SourceExecutionContext executionContext) throws IOException {
    // Assumes the context came from createExecutionContext and the product from parse, since both
    // casts are unchecked.
    final JavaScriptExecutionContext jsExecutionContext = (JavaScriptExecutionContext)executionContext;
    final JavaScriptSourceProduct jsProduct = (JavaScriptSourceProduct)product;

    try {
      long startTime = System.currentTimeMillis();
      executorService.submit(() -> {
        // The extra function is called with the product id as its only argument, using the scope
        // as Rhino's scope and the function's parent scope as this. It reuses the scope of the
        // earlier search run.
        Object result = jsExecutionContext.scriptScope.getExtraFunction()
            .call(Context.getCurrentContext(),
                jsExecutionContext.scriptScope,
                jsExecutionContext.scriptScope.getExtraFunction().getParentScope(),  new String[] {jsProduct.getId()});
        if (result != null) {
          // A non-null return is merged into the same product, so the search values stay and the
          // detail values are added.
          jsProduct.parse(result);
        }
        return jsProduct;
      }).get();

      // The elapsed time includes any wait for the shared executor, not only the script itself.
      TriggerScriptScope.log.info("Successfully executed extra data source request for " + (System.currentTimeMillis() - startTime) + " ms");
    } catch (Exception e) {
      // Failures are logged and not rethrown, so the product keeps whatever it had from the
      // search.
      TriggerScriptScope.log.log(Level.SEVERE, "Can't execute extra data source request: " + e.getMessage(), e);
    }
  }

  @Override
  public boolean isHaveExtraRequest(Object executionContext) {
    JavaScriptExecutionContext jsExecutionContext = (JavaScriptExecutionContext)executionContext;
    // Becomes true only after a search run in which the script passed a function as result's
    // second argument; a fresh scope has none.
    return jsExecutionContext != null && jsExecutionContext.scriptScope.getExtraFunction() != null;
  }

  @Override
  public IAddAutofillDataSourceConfig getDataSourceConfigBuilder() {
    return new IAddAutofillDataSourceConfig() {
      @Override
      public String getOptionsJson(Node container) {
        // The container is ignored; every new rule starts with the same default trigger bound to
        // the DATA_SOURCE event, and that trigger's JSON is what createExecutionContext parses.
        Trigger trigger = new Trigger();
        trigger.setName("Data Source");
        trigger.setEvent(TriggerEvents.DATA_SOURCE.name());
        return new Gson().toJson(trigger);
      }
    };
  }
}
