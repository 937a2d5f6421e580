/*
 * Loads the category tree once from a JSON classpath resource and answers lookups over it. The
 * private constructor tries the custom resource first and falls back to the default one. Jackson
 * parses the list into Category objects, which in turn build their Application objects. The list
 * is then checked for duplicate category ids and kept read-only. getInstance creates that single
 * instance lazily on its first call, and every lookup after that walks the same list in order.
 */
package org.talend.ipaas.model.metadata.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Categorization implements Serializable {

    private static final long serialVersionUID = 7648769819252431755L;

    private static final String CATEGORIZATION_DEFAULT = "/categorization_default.json";

    private static final String CATEGORIZATION_CUSTOM = "/categorization.json";

    private static Categorization instance;

    private final List<Category> categories;

    /**
     * remark: custom categorization is checked before default categorization
     */
    private Categorization() {
        List<Category> categories = null;
        InputStream jsonStream = Categorization.class.getResourceAsStream(CATEGORIZATION_CUSTOM);
        // A missing custom resource is not an error. Any failure while reading or checking it,
        // including a duplicate id, is printed and leaves categories null, so the default resource
        // is used.
        if (null != jsonStream)
            try {
                categories = checkIds(initFromJson(jsonStream));
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("cannot load custom categorization from resource - " + CATEGORIZATION_CUSTOM
                        + " - default categorization will be used");
            }

        if (null == categories) {
            jsonStream = Categorization.class.getResourceAsStream(CATEGORIZATION_DEFAULT);
            try {
                // Only IOException is wrapped here, so a duplicate-id IllegalArgumentException
                // from the default resource leaves the constructor unchanged.
                categories = checkIds(initFromJson(jsonStream));
            } catch (IOException e) {
                throw new RuntimeException("cannot load default categorization from resource - " + CATEGORIZATION_DEFAULT, e);
            }
        }

        this.categories = Collections.unmodifiableList(categories);
    }

    public Collection<Category> getCategories() {
        return categories;
    }

    public Category getCategory(String categoryId) {
        for (Category category : categories)
            if (category.getId().equals(categoryId))
                return category;
        return null;
    }

    public Category getCategoryByName(String categoryName) {
        for (Category category : categories)
            if (category.getName().equals(categoryName))
                return category;
        return null;
    }


    /**
     * Application ids are checked for uniqueness only within one category. When two categories
     * hold the same id, the application from the earlier category in the list is returned.
     */
    public Application getApplication(String applicationId) {
        for (Category category : categories)
            for (Application application : category.getApplications())
                if (application.getId().equals(applicationId))
                    return application;
        return null;
    }

    public Application getApplicationByName(String applicationName) {
        for (Category category : categories)
            for (Application application : category.getApplications())
                if (application.getName().equals(applicationName))
                    return application;
        return null;
    }

    public static Categorization getInstance() {
        if (instance == null)
            instance = new Categorization();
        return instance;
    }


    private static List<Category> initFromJson(InputStream jsonStream) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(jsonStream, mapper.getTypeFactory().constructCollectionType(List.class, Category.class));
    }

    private static List<Category> checkIds(List<Category> categories) {
        // Ids were already trimmed by Category, so " crm" and "crm" count as the same id and the
        // second one fails.
        Set<String> idCheck = new HashSet<String>(categories.size());
        for (Category category : categories) {
            String categoryId = category.getId();
            if (idCheck.contains(categoryId)) {
                throw new IllegalArgumentException("duplicate category with id - " + categoryId);
            }
            idCheck.add(categoryId);
        }
        return categories;
    }
}
