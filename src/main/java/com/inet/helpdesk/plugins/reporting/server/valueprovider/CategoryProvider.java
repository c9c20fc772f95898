/*
 * Supplies the choices for the {?Kategorie} prompt: every category that getAll(true) returns is
 * offered, ordered by path without regard to case. The path serves as both the value and the
 * label.
 */
package com.inet.helpdesk.plugins.reporting.server.valueprovider;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.report.DefaultValue;

import java.util.List;
import java.util.function.Function;

public class CategoryProvider extends HelpdeskValueProvider {

    private static final String PROMPT_FIELD_NAME = "{?Kategorie}";

    @Override
    public String getPromptName() {
        return PROMPT_FIELD_NAME;
    }

    @Override
    public void getDefaultValues(Function<DefaultValue, Boolean> func) {
        List<CategoryVO> all = CategoryManager.getInstance().getAll(true);
        // Sorting only orders the stream and leaves the returned list unchanged, and func's
        // Boolean result is ignored, so every category is passed.
        all.stream().sorted((a, b) -> a.getPath().compareToIgnoreCase(b.getPath()))
                .forEach(cat -> func.apply(new DefaultValue(cat.getPath(), cat.getPath(), 11)));
    }


}
