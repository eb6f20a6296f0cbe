/*
 * Brings the stored categories and topics in line with a list of categories. Each category's
 * topic, if it has one, is written with the category's id as its link, then the category itself,
 * and the ids of both are gathered. Afterwards every stored category and topic whose id was not
 * gathered is deleted. An empty list therefore deletes all of them.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Topic;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stores the categories of the profile with their topics. Categories and topics the profile no
 * longer has are deleted, a category together with its links to covers.
 */
public class PersistCategoriesCallable implements Callable<Void> {

    private List<Category> mCategories;

    public PersistCategoriesCallable(List<Category> categories) {
        mCategories = categories;
    }

    @Override
    public Void call() throws Exception {
        Set<Long> categoryIds = new HashSet<>();
        Set<Long> topicIds = new HashSet<>();
        for (Category category : mCategories) {
            persistTopicOfCategory(category, topicIds);
            DatabaseHelper.createOrUpdateCategory(category);
            categoryIds.add(category.mId);
        }
        // Deletion runs only after all writes. For example, stored categories 1, 2 and 3 with
        // incoming 1 and 3 delete only category 2.
        deleteRemovedCategories(categoryIds);
        deleteRemovedTopics(topicIds);
        return null;
    }

    private void persistTopicOfCategory(Category category, Set<Long> topicIds) {
        try {
            Topic topic = category.getTopic();
            // Set before writing so the stored topic points at the category that carries it.
            topic.mCategoryId = category.mId;
            DatabaseHelper.createOrUpdateTopic(topic);
            topicIds.add(topic.mId);
        } catch (DataNotInJsonException e) {
            // a category without a topic
        }
    }

    private void deleteRemovedCategories(Set<Long> categoryIds) throws Exception {
        for (Category category : DatabaseHelper.getCategories()) {
            if (!categoryIds.contains(category.mId)) {
                // Links to covers are removed before the category row itself.
                DatabaseHelper.deleteCategoryCoverRelation(category);
                DatabaseAdapter.getInstance().getCategoriesDao().delete(category);
            }
        }
    }

    private void deleteRemovedTopics(Set<Long> topicIds) {
        for (Topic topic : DatabaseHelper.getTopics()) {
            if (!topicIds.contains(topic.mId)) {
                DatabaseHelper.deleteTopic(topic);
            }
        }
    }
}
