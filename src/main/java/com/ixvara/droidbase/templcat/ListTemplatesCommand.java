/*
 * Describes a GET "list_templates" request for one category, with optional paging, sort order and
 * language. Setters fill optional fields, and getCommandParams turns them into the server
 * parameter map. Only fields that were set are sent, and the category is always included.
 * MementoCommandBase uses createResultInstance to obtain the object that receives the response.
 */
package com.ixvara.droidbase.templcat;

import com.ixvara.memento.client.commands.MementoCommandBase;

import java.util.HashMap;
import java.util.Map;

public class ListTemplatesCommand extends MementoCommandBase<ListTemplatesResult> {

    private String _category;

    public ListTemplatesCommand(String category) {
        _category = category;
    }

    private String cursor;
    private Integer limit;

    /**
     * Sets cursor and limit together. Because limit is stored as an Integer, it stays null, and is
     * left out of the parameters, until this is called.
     */
    public void setCursor(String cursor, int limit){
        this.cursor = cursor;
        this.limit = limit;
    }

    private String sort;
    public void setSort(String sort) {
        this.sort = sort;
    }

    private String lang;
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * create result object representation
     *
     * @return result object
     */
    @Override
    protected ListTemplatesResult createResultInstance() {
        return new ListTemplatesResult();
    }

    /**
     * return command name
     *
     * @return command name
     */
    @Override
    public String getCommandName() {
        return "list_templates";
    }

    /**
     * return parameters for server
     *
     * @return map of parameters for server
     */
    @Override
    public Map<String, String> getCommandParams() {
        // Example: category "work" with setCursor(null, 20) and nothing else set gives
        // {category2=work, limit=20}. The cursor is omitted because it is null.
        Map<String,String> params = new HashMap<String, String>();
        // Put without a null check, so a null category still appears as a key whose value is null.
        params.put("category2",_category);
        if (limit != null){
            params.put("limit",String.valueOf(limit));
        }
        if (cursor != null){
            params.put("cursor",cursor);
        }
        if (sort != null){
            params.put("sort",sort);
        }
        if (lang != null){
            params.put("lang",lang);
        }
        return params;
    }

    /**
     * Http request method
     *
     * @return return GET or POST
     */
    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
